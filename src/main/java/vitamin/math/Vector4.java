/*
 * Four public float components, given in x, y, z, w order to the constructor.
 */
package vitamin.math;

public class Vector4
{
	public float x, y, z, w;

	public Vector4(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
}
