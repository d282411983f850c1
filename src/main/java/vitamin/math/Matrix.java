package vitamin.math;

import java.nio.FloatBuffer;

// 4x4 matrix, row-major
public class Matrix
{
	/**
	 * Index row * 4 + column; row 1, column 2 is index 6.
	 */
	public float[] _M = new float[16];

	// a view over _M: what is put into it lands in _M
	public FloatBuffer getFloatBuffer()
	{
		return FloatBuffer.wrap(_M);
	}
}
