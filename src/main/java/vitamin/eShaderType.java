package vitamin;

// the pipeline stage a Cg program is loaded for
public enum eShaderType
{
	/**
	 * Each stage gets the latest profile of its own profile class.
	 */
	VERTEX_SHADER, FRAGMENT_SHADER, GEOMETRY_SHADER
}
