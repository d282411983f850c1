package vitamin;

// the shading language a CG object is using
public enum eShaderLanguageType
{
	/**
	 * type() gives CG after loadCgShader and GLSL after loadGLSLShader.
	 */
	NONE, CG, GLSL, CGFX
}
