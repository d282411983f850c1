/*
 * Three public float components, no constructor or methods; callers set each field.
 */
package vitamin.math;

public class Vector3
{
	public float x, y, z;
}
