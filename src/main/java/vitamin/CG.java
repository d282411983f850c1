/*
 * Wraps one Cg context and uses it to load, bind and feed shaders written in one of three ways:
 * separate Cg programs per stage, a CgFX effect file, or a GLSL program built from vertex,
 * fragment and geometry source files. The shared field _shaderType records which loader ran last,
 * and it picks the branch taken by bindProgram, unbindProgram, most parameter setters and release.
 * So a loader must run before anything is bound or set. For Cg the usual order is loadCgShader for
 * each stage, then bindProgram, the setters and unbindProgram. For GLSL it is loadGLSLShader, then
 * bindProgram around the uniform setters. For CgFX it is loadFXFromFile, getTechniqueFirstPass,
 * then startPass and endPass around drawing. Failures are printed to the console rather than
 * thrown.
 */
package vitamin;

import com.sun.opengl.cg.CGcontext;
import com.sun.opengl.cg.CGeffect;
import com.sun.opengl.cg.CGparameter;
import com.sun.opengl.cg.CGpass;
import com.sun.opengl.cg.CGprogram;
import com.sun.opengl.cg.CGtechnique;
import com.sun.opengl.cg.CgGL;
import com.sun.opengl.util.BufferUtil;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;

import processing.core.PApplet;

import vitamin.math.Matrix;
import vitamin.math.Vector3;
import vitamin.math.Vector4;

/**
 * One instance owns one Cg context for its whole life. The field groups below hold handles for
 * each shading language, and only the group that matches _shaderType is filled in by the loaders.
 */
public class CG {
	
    // general
    String _name;
    /**
     * Created in the constructor and used to compile Cg programs and effects and to fetch compiler
     * listings. It is destroyed at the end of release, after the programs or effect made in it.
     */
    CGcontext _context;
    /**
     * Starts as NONE, and every loader overwrites it. Loading GLSL after Cg therefore switches
     * every later setter, bind and release call to the GLSL path.
     */
    public eShaderLanguageType _shaderType;
	
	// common
	boolean vertexShaderEnabled;
    /**
     * These three flags are true only when a stage's program compiled and its profile is known.
     * They gate loading into GL, binding, profile disabling and destruction for that stage.
     */
    boolean fragmentShaderEnabled;
    boolean geometryShaderEnabled;
        
	// cg
    CGprogram vertexProgram;
    CGprogram fragmentProgram;
    CGprogram geometryProgram;
    
    /**
     * Filled either by checkProfiles or by the load*Program methods, and whichever runs last wins.
     * createProgramFromEffect reads them as they stand.
     */
    int vertexProfile;
    int fragmentProfile;
    int geometryProfile;
    
    // glsl
    int _vertexShaderId;
    /**
     * GLSL shader object handles stay at -1 until the load*Shader methods create them.
     */
    int _fragmentShaderId;
    int _geometryShaderId;
    /**
     * Holds -1 until compile creates the program object. bindProgram and every GLSL uniform setter
     * use it.
     */
    public int _glslProgram;
    
    
    // cgfx
    CGeffect effect;
    /**
     * loadFXFromFile uses technique as a loop cursor, while getTechnique and getTechniqueFirstPass
     * set it. pass is set only by getTechniqueFirstPass and is consumed by startPass and endPass.
     */
    CGtechnique technique;
    CGpass pass;
    
	
    /**
     * Supplied by the caller. Its context must be current whenever a GLSL method or glUseProgram
     * runs.
     */
    GL _gl;
    
    /**
     * Creates the Cg context and registers the OpenGL state callbacks, which CgFX state
     * assignments in passes need. It also lets Cg manage the textures of sampler parameters when
     * programs are bound. Every handle starts empty and the type starts as NONE.
     */
    public CG(GL gl)
    {
    	_gl=gl;
        // general
        _name = null;
        _context = CgGL.cgCreateContext();
        CgGL.cgGLRegisterStates(_context);
        CgGL.cgGLSetManageTextureParameters(_context, true);
        
        // cg
        vertexProgram = null;
        fragmentProgram = null;
        geometryProgram = null;
      
        // glsl
        _vertexShaderId = -1;
        _fragmentShaderId = -1;
        _geometryShaderId = -1;
        _glslProgram= -1;
        
        // cgfx
        effect = null;
        technique = null;
        pass = null;
        
        // common
		_shaderType=eShaderLanguageType.NONE;
    }
     
    /**
     * cgGetLastErrorString writes the last error code into error[0] and returns its text. Nothing
     * is printed when the code is CG_NO_ERROR. A compiler error also prints the full listing from
     * the context. _name is set only by loadFXFromFile, so in other modes the prefix reads "null".
     */
    public void checkErrors(String situation) 
    {
        int[] error =new int[1];
        String errorString = CgGL.cgGetLastErrorString(error,0);

        if (error[0] != CgGL.CG_NO_ERROR) 
        {
            System.out.println(_name+", "+situation+", "+errorString);
            if (error[0] == CgGL.CG_COMPILER_ERROR) 
            {
                System.out.println(CgGL.cgGetLastListing(_context));
            }
        }
    }
        
    /**
     * Chooses vertex and fragment profiles by trying the ARB profiles first and then the older
     * ones from newest to oldest. For example, with ARBVP1 unsupported but VP40 supported,
     * vertexProfile becomes CG_PROFILE_VP40. When none match, the field keeps its previous value.
     * The load*Program methods overwrite these choices, so this mainly matters before
     * createProgramFromEffect.
     */
    public void checkProfiles() 
    {
        if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_ARBVP1)) 
        {
            vertexProfile = CgGL.CG_PROFILE_ARBVP1;
            System.out.println("CG_PROFILE_ARBVP1 supported");
        } else if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_VP40)) 
        {
            vertexProfile = CgGL.CG_PROFILE_VP40;
            System.out.println("CG_PROFILE_VP40 supported");
        } else if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_VP30)) 
        {
            vertexProfile = CgGL.CG_PROFILE_VP30;
            System.out.println("CG_PROFILE_VP30 supported");
        } else if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_VP20)) 
        {
            vertexProfile = CgGL.CG_PROFILE_VP20;
            System.out.println("CG_PROFILE_VP20 supported");
        }

        if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_ARBFP1)) 
        {
            fragmentProfile = CgGL.CG_PROFILE_ARBFP1;
            System.out.println("CG_PROFILE_ARBFP1 supported");
        } else if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_FP40)) 
        {
            fragmentProfile = CgGL.CG_PROFILE_FP40;
            System.out.println("CG_PROFILE_FP40 supported");
        } else if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_FP30)) 
        {
            fragmentProfile = CgGL.CG_PROFILE_FP30;
            System.out.println("CG_PROFILE_FP30 supported");
        } else if (CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_FP20)) 
        {
            fragmentProfile = CgGL.CG_PROFILE_FP20;
            System.out.println("CG_PROFILE_FP20 supported");
        }

        geometryProfile = CgGL.cgGLGetLatestProfile(10);  // CG_GL_GEOMETRY
    }
    
    //-------------------------------------------
    // CGFX
    //-------------------------------------------
    
    //load for cgfx
    public void loadFXFromFile(String file) 
    {
    	// Switches to CgFX mode, records the file as _name, and compiles the effect with
    	// cgCreateEffectFromFile. The error string and compiler listing are printed whether or not
    	// the effect was created. The method then lists every technique with its validation
    	// result.
    	int error=0;
    	
    	_shaderType=eShaderLanguageType.CGFX;

        // Save filename to use as a unique name for this object.
        _name = file;
        
        // Compile the effect file.
        System.out.println("\nLoading FX: " + file);
        // The null argument passes no extra compiler arguments.
        effect = CgGL.cgCreateEffectFromFile(_context, file, null);
        error = CgGL.cgGetError();
        System.out.println(CgGL.cgGetErrorString(error));
        System.out.println(CgGL.cgGetLastListing(_context));
        if (effect == null) 
        {
            System.out.println("Cg error(s) in " + file);
            error = CgGL.cgGetError();
            System.out.println(CgGL.cgGetErrorString(error));
            System.out.println(CgGL.cgGetLastListing(_context));

            System.out.println("fx file not loaded correctly");
        }

        // Walks the technique list to its end, so technique is null afterwards. Call getTechnique
        // or getTechniqueFirstPass before using a technique or pass.
        technique = CgGL.cgGetFirstTechnique(effect);
        // Print out all techniques and whether they validate.
        
        while (technique != null) 
        {
        	// cgValidateTechnique reports whether the technique's passes can run on the current GL
        	// implementation.
        	System.out.println("technique '" + CgGL.cgGetTechniqueName(technique) + "' "+ "validate: " + CgGL.cgValidateTechnique(technique));
        	technique = CgGL.cgGetNextTechnique(technique);
        }
    }
    
    // profile: 0 = vertex, 1 = fragment, 2 = geometry
    public void createProgramFromEffect(int profile, String entry) 
    {
        // The profile code picks both the program slot and the profile field, for example 1 gives
        // fragmentProgram compiled with fragmentProfile. Codes outside 0 to 2 do nothing. The
        // profiles must already be set, typically by checkProfiles. The enabled flags and
        // _shaderType are left unchanged here.
        if (profile == 0) 
        {
            vertexProgram = CgGL.cgCreateProgramFromEffect(effect, vertexProfile, entry, null);
            if (vertexProgram == null) 
            {
                System.out.println("vertexprogram is null");
            }
        } else if (profile == 1) 
        {
            fragmentProgram = CgGL.cgCreateProgramFromEffect(effect, fragmentProfile, entry, null);
            if (fragmentProgram == null) 
            {
                System.out.println("fragmentprogram is null");
            }
        } else if (profile == 2) 
        {
            geometryProgram = CgGL.cgCreateProgramFromEffect(effect, geometryProfile, entry, null);
            if (geometryProgram == null) 
            {
                System.out.println("geometryprogram is null");
            }
        }

    }
    
    void updateProgramParameters()
    {
    	
    }
    
    public void enableFragmentProfile() 
    {
        // Turns on the fragment profile in GL without binding any program.
        CgGL.cgGLEnableProfile(fragmentProfile);
    }
    
    public void getTechnique(String name) 
    {
        // Looks the technique up by name; the result is null when the effect has none with that
        // name. pass is not updated.
        technique = CgGL.cgGetNamedTechnique(effect, name);
    }
    
    //----------------------------------
    //Cg
    //----------------------------------
    
    //load shaders for cg
    public void loadCgShader(String filename, eShaderType type) 
    {
    	
    	// Cg shading language
    	_shaderType=eShaderLanguageType.CG;
    	
    	// Compiles the stage chosen by type, then calls activatePrograms. activatePrograms loads
    	// every enabled stage, including stages loaded by earlier calls. Loading vertex and then
    	// fragment therefore loads the vertex program into GL twice.
    	switch (type)
		{
			case VERTEX_SHADER:
			{
				loadVertexProgram(filename);
				break;
			}
			case FRAGMENT_SHADER:
			{
				loadFragmentProgram(filename);
				break;
			}
			case GEOMETRY_SHADER:
			{
				loadGeometryProgram(filename);
				break;
			}
			default:
				// Reached only for an eShaderType value outside the three stages handled above.
				System.out.println("Error! Shader type is not supported!");
		}
    	
    	activatePrograms();
    }
    
    /**
     * Takes the latest vertex profile the GL driver supports, which replaces any choice made by
     * checkProfiles. Optimal compiler options are applied only when that profile is known.
     */
    boolean loadVertexProgram(String file) 
    {
    	_shaderType=eShaderLanguageType.CG;
    	
        vertexProfile = CgGL.cgGLGetLatestProfile(CgGL.CG_GL_VERTEX);
                
        if (vertexProfile== CgGL.CG_PROFILE_UNKNOWN) 
        {
            System.out.println("Vertex profile could not be created");
        } else 
        {
            CgGL.cgGLSetOptimalOptions(vertexProfile);
        }
        // CG_SOURCE means the file holds source text. A null entry makes Cg compile the function
        // named main, and a null argument list passes no extra compiler arguments.
        vertexProgram = CgGL.cgCreateProgramFromFile(_context, CgGL.CG_SOURCE, file, vertexProfile, null, null);

        checkErrorInfo(file,vertexProgram);

        // Both conditions must hold. A compiled program under an unknown profile still leaves the
        // stage disabled, so later bind and release calls skip it.
        vertexShaderEnabled = (vertexProgram != null) && (vertexProfile != CgGL.CG_PROFILE_UNKNOWN);

        if (vertexShaderEnabled) 
        {
            System.out.println("Loaded vertex program: " + file);
        } else 
        {
            System.out.println("Failed to loaded vertex program: " + file);
        }

        return vertexShaderEnabled;
    }

    boolean loadFragmentProgram(String file) 
    {
    	
    	_shaderType=eShaderLanguageType.CG;
    			
        // Mirrors loadVertexProgram but uses the fragment profile class, the fragmentProgram slot
        // and the fragmentShaderEnabled flag.
        fragmentProfile = CgGL.cgGLGetLatestProfile(CgGL.CG_GL_FRAGMENT);
                
        if (fragmentProfile== CgGL.CG_PROFILE_UNKNOWN) 
        {
            System.out.println("Fragment profile could not be created");
        } else 
        {
            CgGL.cgGLSetOptimalOptions(fragmentProfile);
        }

        fragmentProgram = CgGL.cgCreateProgramFromFile(_context, CgGL.CG_SOURCE, file, fragmentProfile, null, null);
        
        checkErrorInfo(file,fragmentProgram);

        fragmentShaderEnabled = (fragmentProgram != null) && (fragmentProfile != CgGL.CG_PROFILE_UNKNOWN);

        if (fragmentShaderEnabled) 
        {
            System.out.println("Loaded fragment program: " + file);
        } 
        else 
        {
            System.out.println("Failed to loaded fragment program: " + file);
        }
        return fragmentShaderEnabled;
    }
    
    boolean loadGeometryProgram(String file) 
    {
    	_shaderType=eShaderLanguageType.CG;
    	
        // Unlike the vertex and fragment paths, no optimal options are applied here. An unknown
        // profile is caught only by the enabled check below.
        geometryProfile = CgGL.cgGLGetLatestProfile(10);  // CG_GL_GEOMETRY
        geometryProgram = CgGL.cgCreateProgramFromFile(_context, CgGL.CG_SOURCE, file, geometryProfile, null, null);

        checkErrorInfo(file,geometryProgram);

        geometryShaderEnabled = (geometryProgram != null) && (geometryProfile != CgGL.CG_PROFILE_UNKNOWN);

        if (geometryShaderEnabled) 
        {
            System.out.println("Loaded geometry program: " + file);
        } 
        else 
        {
            System.out.println("Failed to loaded geometry program: " + file);
        }
        return geometryShaderEnabled;
    }

    /**
     * cgGLLoadProgram hands each compiled program to GL, which must happen before cgGLBindProgram
     * can use it. Disabled stages are skipped.
     */
    public void activatePrograms() 
    {
        if (vertexShaderEnabled) 
        {
            CgGL.cgGLLoadProgram(vertexProgram);
        }
        if (fragmentShaderEnabled) 
        {
            CgGL.cgGLLoadProgram(fragmentProgram);
        }

        if (geometryShaderEnabled) 
        {
            CgGL.cgGLLoadProgram(geometryProgram);
        }
    }
    
    public void bindProgram()
    {
    	// For Cg, each enabled stage is bound and its profile enabled. Both steps are needed for
    	// the stage to replace fixed-function processing. GLSL makes _glslProgram current. CgFX
    	// and NONE do nothing here, because CgFX programs are applied by startPass.
    	if(_shaderType==eShaderLanguageType.CG)
    	{
	    	if(vertexShaderEnabled)
	    	{
	    		CgGL.cgGLBindProgram(vertexProgram);
	    		CgGL.cgGLEnableProfile(vertexProfile);
	    	}
	    	if(fragmentShaderEnabled)
	    	{
	    		CgGL.cgGLBindProgram(fragmentProgram);
	    		CgGL.cgGLEnableProfile(fragmentProfile);
	    	}
	    	if(geometryShaderEnabled)
	    	{
	    		CgGL.cgGLBindProgram(geometryProgram);
	    		CgGL.cgGLEnableProfile(geometryProfile);
	    	}
    	}
    	else if(_shaderType==eShaderLanguageType.GLSL)
    	{
    		_gl.glUseProgram(_glslProgram);
    	}
    }

    /**
     * Cg stages are turned off by disabling their profiles, and the programs stay bound. For GLSL,
     * program 0 returns GL to fixed-function processing.
     */
    public void unbindProgram()
    {
    	if(_shaderType==eShaderLanguageType.CG)
    	{
	    	if(vertexShaderEnabled)
	    	{
	    		CgGL.cgGLDisableProfile(vertexProfile);
	    	}
	    	if(fragmentShaderEnabled)
	    	{
	    		CgGL.cgGLDisableProfile(fragmentProfile);
	    	}
	    	if(geometryShaderEnabled)
	    	{
	    		CgGL.cgGLDisableProfile(geometryProfile);
	    	}
    	}
    	else if(_shaderType==eShaderLanguageType.GLSL)
    	{
    		_gl.glUseProgram(0);
    	}
    	
    }
    //---------------------------------------
    //GLSL
    //---------------------------------------

    //load for glsl
    public void loadGLSLShader(PApplet p,String vfile, String ffile, String gfile) 
    {
    	// All three files are needed, because compile compiles and attaches the vertex, fragment
    	// and geometry objects unconditionally.
    	loadVertexShader(p,vfile);
    	loadFragmentShader(p,ffile);
    	loadGeometryShader(p,gfile);
    	compile();
    }
    

    public void loadVertexShader(PApplet applet, String filename) 
    {
    	_shaderType=eShaderLanguageType.GLSL;
    	
        // Creates an ARB shader object and uploads the whole file as a single source string.
        _vertexShaderId = _gl.glCreateShaderObjectARB(GL.GL_VERTEX_SHADER);
        // loadStrings splits the file into lines, so they are joined back with newlines. For
        // example, lines "a" and "b" become "a\nb".
        String source = PApplet.join(applet.loadStrings(filename), "\n");
        _gl.glShaderSourceARB(_vertexShaderId, 1,new String[] { source }, null, 0);
    }

    public void loadFragmentShader(PApplet applet, String filename) 
    {
    	_shaderType=eShaderLanguageType.GLSL;
    	
        _fragmentShaderId = _gl.glCreateShaderObjectARB(GL.GL_FRAGMENT_SHADER);
        String source = PApplet.join(applet.loadStrings(filename), "\n");
        _gl.glShaderSourceARB (_fragmentShaderId, 1, new String[] { source }, null,0);
    }

    public void loadGeometryShader(PApplet applet, String filename) 
    {
    	_shaderType=eShaderLanguageType.GLSL;
    	
        // The geometry stage uses the core glCreateShader entry point with the EXT geometry shader
        // type.
        _geometryShaderId = _gl.glCreateShader(GL.GL_GEOMETRY_SHADER_EXT);
        String source = PApplet.join(applet.loadStrings(filename), "\n");
        _gl.glShaderSourceARB(_geometryShaderId, 1, new String[] { source }, null,0);
    }
    
    
    public void compile()
    {  	
    	// Each shader is compiled and attached, and its info log is printed before the next one.
    	// The program is then linked and validated, and the final log is printed. Validation
    	// depends on the GL state current at this moment.
    	_glslProgram = _gl.glCreateProgramObjectARB();
		
        // vertex shader
		_gl.glCompileShaderARB(_vertexShaderId);
		_gl.glAttachObjectARB(_glslProgram, _vertexShaderId);
		checkLogInfo("vshader:",_vertexShaderId);
		
		// fragment shader
		_gl.glCompileShaderARB(_fragmentShaderId);
		_gl.glAttachObjectARB(_glslProgram, _fragmentShaderId);
		checkLogInfo("fshader:",_fragmentShaderId);
		
		// geometry shader
		_gl.glCompileShaderARB(_geometryShaderId);
		_gl.glAttachObjectARB(_glslProgram, _geometryShaderId);
		checkLogInfo("gshader:",_geometryShaderId);

		 // link program
		_gl.glLinkProgramARB(_glslProgram);
		
		_gl.glValidateProgramARB(_glslProgram);
		checkLogInfo("GLSL program validation: ",_glslProgram);
    }

    // for GLSL only
    protected void checkLogInfo(String title, int obj) 
    {
        // Asks for the info log length, which counts the terminating null. A length of 0 or 1
        // means there is no text, and the method takes the early return.
        IntBuffer iVal = BufferUtil.newIntBuffer(1);
        _gl.glGetObjectParameterivARB(obj, GL.GL_OBJECT_INFO_LOG_LENGTH_ARB, iVal);

        int length = iVal.get();
        if (length <= 1) 
        {
        	System.err.println("checkloginfo: ERROR!");
            return;
        }

        ByteBuffer infoLog = BufferUtil.newByteBuffer(length);
        // get() moved the position to 1. flip resets it to 0 so glGetInfoLogARB can write the
        // returned length into the same one-int buffer.
        iVal.flip();

        _gl.glGetInfoLogARB(obj, length, iVal, infoLog);

        // Copies the bytes out of the direct buffer, which has no backing array, so they can be
        // turned into a String.
        byte[] infoBytes = new byte[length];
        infoLog.get(infoBytes);

        System.err.println(title);
        System.err.println(new String(infoBytes));
    }

    //------------------------------
    //general
    //------------------------------
    
    //vertex parameter 1f
    public void setVertexParameter1f( String paramName, float val ) 
    {
        // For Cg, the name is looked up in the vertex program. For GLSL, the uniform location in
        // _glslProgram is used. glUniform writes to the program currently in use, so the GLSL path
        // belongs between bindProgram and unbindProgram. An unknown name gives location -1, which
        // GL ignores.
        switch(_shaderType)
        {
        	case CG:
        	{
        		CGparameter param=null;
            	param = CgGL.cgGetNamedParameter(vertexProgram, paramName);

            	if (param != null) 
            	{
            		CgGL.cgGLSetParameter1f(param, val);
            	}
            	else
            	{
            		System.out.println("param1f is null");
            	}
            	break;
        	}
        	case GLSL:
        	{
        		int location = _gl.glGetUniformLocation(_glslProgram, paramName);
        		_gl.glUniform1f(location, val);
        		break;
        	}
        	default:
        			System.out.println("this shader type is not supported!");
        			break;
        }
    }
    
    //vertex parameter 1i
    public void setVertexParameter1i( String paramName, int val ) 
    {
        // Follows the same lookup pattern as setVertexParameter1f. The GLSL path uses glUniform1i,
        // which int and sampler uniforms need.
        switch(_shaderType)
        {
        	case CG:
        	{
        		CGparameter param=null;
            	param = CgGL.cgGetNamedParameter(vertexProgram, paramName);

            	if (param != null) 
            	{
            		CgGL.cgGLSetParameter1f(param, val);
            	}
            	else
            	{
            		System.out.println("param1i is null");
            	}
            	break;
        	}
        	case GLSL:
        	{
        		int location = _gl.glGetUniformLocation(_glslProgram, paramName);
        		_gl.glUniform1i(location, val);
        		break;
        	}
        	default:
        			System.out.println("this shader type is not supported!");
        			break;
        }
    }

    //fragment parameter 1f
    public void setFragmentParameter1f( String paramName, float val ) 
    {
    	// Same as the vertex version, but the Cg name is looked up in fragmentProgram, so it must
    	// be a fragment program parameter.
    	switch(_shaderType)
        {
        	case CG:
        	{
        		CGparameter param=null;
        		param = CgGL.cgGetNamedParameter(fragmentProgram, paramName);

            	if (param != null) 
            	{
            		CgGL.cgGLSetParameter1f(param, val);
            	}
            	else
            	{
            		System.out.println("param1f is null");
            	}
            	break;
        	}
        	case GLSL:
        	{
        		int location = _gl.glGetUniformLocation(_glslProgram, paramName);
        		_gl.glUniform1f(location, val);
        		break;
        	}
        	default:
        			System.out.println("this shader type is not supported!");
        			break;
        }
    }
    
    public void setFragmentParameter1i( String paramName, int val ) 
    {
    	// The Cg branch uses cgSetParameter1i, which sets an integer value on the fragment program
    	// parameter.
    	switch(_shaderType)
        {
        	case CG:
        	{
        		CGparameter param=null;
        		param = CgGL.cgGetNamedParameter(fragmentProgram, paramName);

            	if (param != null) 
            	{
            		CgGL.cgSetParameter1i(param, val);
            	}
            	else
            	{
            		System.out.println("param1f is null");
            	}
            	break;
        	}
        	case GLSL:
        	{
        		int location = _gl.glGetUniformLocation(_glslProgram, paramName);
        		_gl.glUniform1i(location, val);
        		break;
        	}
        	default:
        			System.out.println("this shader type is not supported!");
        			break;
        }
    }
    
    //vertex parameter 2f
    public void setVertexParameter2f( String paramName, float x, float y ) 
    {
    	// A two-component version of the vertex setter. The Cg parameter comes from vertexProgram,
    	// and GLSL sets a vec2 uniform.
    	switch(_shaderType)
        {
        	case CG:
        	{
        		CGparameter param=null;
        		param = CgGL.cgGetNamedParameter(vertexProgram, paramName);
            	if (param != null) 
            	{
            		CgGL.cgGLSetParameter2f(param, x, y);
            	}
            	else
            	{
            		System.out.println("param2f is null");
            	}
            	break;
        	}
        	case GLSL:
        	{
        		int location = _gl.glGetUniformLocation(_glslProgram, paramName);
        		_gl.glUniform2f(location, x, y);
        		break;
        	}
        	default:
        	{
        		System.out.println("this shader type is not supported!");
        		break;
        	}
        }
    }

    //fragment parameter 2f
    public void setFragmentParameter2f( String paramName, float x, float y ) 
    {
    	// A two-component version for the fragment stage. Under GLSL the vertex and fragment
    	// variants behave the same, because both address the single linked program.
    	switch(_shaderType)
        {
        	case CG:
        	{
        		CGparameter param=null;
        		param = CgGL.cgGetNamedParameter(fragmentProgram, paramName);
        		if (param != null) 
        		{
        			CgGL.cgGLSetParameter2f(param, x, y);
        		}
        		else
        		{
        			System.out.println("param2f is null");
        		}
        		break;
        	}
        	case GLSL:
        	{
        		int location = _gl.glGetUniformLocation(_glslProgram, paramName);
        		_gl.glUniform2f(location, x, y);
        		break;
        	}
        	default:
        		System.out.println("this shader type is not supported!");
        		break;
        }
    }

    //vertex parameter 3f
    public void setVertexParameter3f( String paramName, float x, float y, float z ) 
    {
    	// Sets a three-component vertex parameter from x, y and z. For GLSL it becomes a vec3
    	// uniform.
    	switch(_shaderType)
        {
        	case CG:
        	{
        		CGparameter param=null;
        		param = CgGL.cgGetNamedParameter(vertexProgram, paramName);

            	if (param != null) 
            	{
            		CgGL.cgGLSetParameter3f(param, x, y, z);
            	}
            	else
            	{
            		System.out.println("param3f is null");
            	}
            	break;
        	}
        	case GLSL:
        	{
        		int location = _gl.glGetUniformLocation(_glslProgram, paramName);
        		_gl.glUniform3f(location, x, y, z);
        		break;
        	}
        	default:
        		System.out.println("this shader type is not supported!");
        		break;
        }
    }
    
    //fragment parameter 3f
    public void setFragmentParameter3f( String paramName, float x, float y, float z ) 
    {
    	// Sets a three-component fragment parameter. The Cg lookup uses fragmentProgram.
    	switch(_shaderType)
        {
        	case CG:
        	{
        		CGparameter param=null;
        		param = CgGL.cgGetNamedParameter(fragmentProgram, paramName);

        		if (param != null) 
        		{
        			CgGL.cgGLSetParameter3f(param, x, y, z);
        		}
        		else
        		{
        			System.out.println("param3f is null");
        		}
        		break;
        	}
        	case GLSL:
        	{
        		int location = _gl.glGetUniformLocation(_glslProgram, paramName);
        		_gl.glUniform3f(location, x, y,z);
        		break;
        	}
        	default:
        		System.out.println("this shader type is not supported!");
        		break;
        }
    }

    //vertex parameter 4f
    public void setVertexParameter4f( String paramName, float x, float y, float z, float w ) 
    {
    	// Sets a four-component vertex parameter from separate floats. For GLSL it becomes a vec4
    	// uniform.
    	switch(_shaderType)
        {
        	case CG:
        	{
        		CGparameter param=null;
        		param = CgGL.cgGetNamedParameter(vertexProgram, paramName);
        		if (param != null) 
        		{
        			CgGL.cgGLSetParameter4f(param, x, y, z, w);
        		}
        		else
        		{
        			System.out.println("param4f is null");
        		}
        		break;
        	}
        	case GLSL:
        	{
        		int location = _gl.glGetUniformLocation(_glslProgram, paramName);
        		_gl.glUniform4f(location, x, y, z, w);
        		break;
        	}
        	default:
        		System.out.println("this shader type is not supported!");
        		break;
        }
    }

    //fragment parameter 4f
    public void setFragmentParameter4f( String paramName, float x, float y, float z, float w ) 
    {
    	// Sets a four-component fragment parameter. The Cg lookup uses fragmentProgram.
    	switch(_shaderType)
        {
        	case CG:
        	{
        		CGparameter param=null;
        		param= CgGL.cgGetNamedParameter(fragmentProgram, paramName);

        		if (param != null) 
        		{
        			CgGL.cgGLSetParameter4f(param, x, y, z, w);
        		}
        		else
        		{
        			System.out.println("param4f is null");
        		}
        		break;
        	}
        	case GLSL:
        	{
        		int location = _gl.glGetUniformLocation(_glslProgram, paramName);
        		_gl.glUniform4f(location, x, y, z, w);
        		break;
        	}
        	default:
        	{
        		System.out.println("this shader type is not supported!");
        		break;
        	}
        }
    }

    //vertex parameter 4fv
    public void setVertexParameter4fv( String paramName, float buffer[]) 
    {
    	// buffer must hold at least four floats starting at index 0. For GLSL, the count of 1
    	// uploads exactly one vec4, for example {1,0,0,1} sets the uniform to (1,0,0,1).
    	switch(_shaderType)
        {
        	case CG:
        	{
        		CGparameter param=null;
        		param= CgGL.cgGetNamedParameter(vertexProgram, paramName);
        		if (param != null) 
        		{
        			 CgGL.cgSetParameter4fv(param, buffer, 0);
        		}
        		else
        		{
        			System.out.println("param4f is null");
        		}
        		break;
        	}
        	case GLSL:
        	{
        		int location = _gl.glGetUniformLocation(_glslProgram, paramName);
        		_gl.glUniform4fv(location, 1, buffer, 0);
        		break;
        	}
        	default:
        		System.out.println("this shader type is not supported!");
        		break;
        }
    }

    public void enableTextureParameter(String paramName) 
    {
        // Looks the name up among the effect's parameters, so it needs a loaded effect. Under GLSL
        // nothing happens. Enabling a sampler parameter turns on texturing for its unit.
        if (_shaderType != eShaderLanguageType.GLSL) 
        {
            CGparameter param = CgGL.cgGetNamedEffectParameter(effect, paramName);

            if (param != null) 
            {
            	CgGL.cgGLEnableTextureParameter(param);
            } 
            else 
            {
                System.out.println("Cant find texture parameter");
            }
        }
    }

    public void disableTextureParameter(String paramName) 
    {
        // The counterpart of enableTextureParameter, looked up in the same effect.
        if (_shaderType != eShaderLanguageType.GLSL) 
        {
            CGparameter param = CgGL.cgGetNamedEffectParameter(effect, paramName);

            if (param != null) 
            {
                CgGL.cgGLDisableTextureParameter(param);
            } 
            else 
            {
                System.out.println("Cant find texture parameter");
            }
        }
    }
    
    public void setTextureParameter(String paramName, int val) 
    {
    	CGparameter param=null;

        // For Cg and CgFX, val is a GL texture object name, and cgSetSamplerState then applies the
        // sampler_state settings written in the shader. For GLSL, val is the texture unit index
        // written into the sampler uniform.
        switch(_shaderType)
        {
	        case CG:
	        {
	        	param = CgGL.cgGetNamedParameter(fragmentProgram, paramName);

	            if (param != null) 
	            {
	                CgGL.cgGLSetTextureParameter(param, val);
	            }
	            else
	            {
	            	System.out.println("Cant find texture parameter");
	            }
	            CgGL.cgSetSamplerState(param);
	            break;
	        }
	        case GLSL:
	        {
	        	int location = _gl.glGetUniformLocationARB(_glslProgram, paramName);
	        	_gl.glUniform1i(location, val);
	        	break;
	        }
	        case CGFX:
	        {
	        	param= CgGL.cgGetNamedEffectParameter(effect, paramName);
	            if (param != null) 
	            {
	                CgGL.cgGLSetTextureParameter(param, val);
	            } 
	            else 
	            {
	            	System.out.println("Cant find texture parameter");
	            }
	            CgGL.cgSetSamplerState(param);
	            break;
	        }
	        default:
	        {
	        	System.out.println("this function does not support this shader type!");
	        	break;
        	}
	    }
    }

    // for glsl and cgfx
    public void setParameter1f( String paramName, float val ) 
    {
    	CGparameter param=null;
    	// Handles only GLSL and CgFX. Cg programs go to the default branch and need the
    	// stage-specific setters. In the CgFX case the break sits after the closing brace but
    	// still ends the case.
    	switch(_shaderType)
        {
        	case GLSL:
        	{
        		int location = _gl.glGetUniformLocation(_glslProgram, paramName);
        		_gl.glUniform1f(location, val);
        		break;
        	}
        	case CGFX:
        	{
        		param= CgGL.cgGetNamedEffectParameter(effect, paramName);
        		if (param != null) 
        		{
        			CgGL.cgGLSetParameter1f(param, val);
        		}
        		else
        		{
        			System.out.println("param1f is null");
        		}
        	}
        		break;	
        	default:
        	{
        		System.out.println("this function does not support this shader type!");
        		break;	
        	}
        }	
    }
    
    // for glsl and cgfx
    public void setParameter1i( String paramName, int val ) 
    {
    	CGparameter param=null;
    	// For CgFX, cgSetParameter1i sets the effect parameter as an integer. GLSL uses
    	// glUniform1i on _glslProgram.
    	switch(_shaderType)
        {
    		case GLSL:
    		{
    			int location = _gl.glGetUniformLocation(_glslProgram, paramName);
    			_gl.glUniform1i(location, val);
    			break;
    		}
    		case CGFX:
    			param= CgGL.cgGetNamedEffectParameter(effect, paramName);
    			if (param != null) 
    			{
    				CgGL.cgSetParameter1i(param, val);
    			}
    			else
    			{
    				System.out.println("param1i is null");
    			}
    			break;	
    		default:
        	{
        		System.out.println("this function does not support this shader type!");
        		break;	
        	}
        }
    }

    // for glsl and cgfx
    public void setParameter2f( String paramName, float x, float y ) 
    {
    	CGparameter param=null;
    	// Sets a vec2 on the GLSL program or a two-component effect parameter. Cg mode is not
    	// handled.
    	switch(_shaderType)
        {
        	case GLSL:
        	{
        		int location = _gl.glGetUniformLocation(_glslProgram, paramName);
        		_gl.glUniform2f(location, x, y);
        		break;
        	}
        	case CGFX:
        	{
        		param= CgGL.cgGetNamedEffectParameter(effect, paramName);
        		if (param != null) 
        		{
        			CgGL.cgGLSetParameter2f(param, x, y);
        		}
        		else
        		{
        			System.out.println("param2f is null");
        		}
        	}
        		break;	
        	default:
        	{
        		System.out.println("this function does not support this shader type!");
        		break;	
        	}
        }	
    }
    
    // for glsl and cgfx
    public void setParameter3f( String paramName, float x, float y, float z ) 
    {
    	CGparameter param=null;

    	// Sets a three-component value on the GLSL program or a CgFX effect parameter.
    	switch(_shaderType)
        {
    		case GLSL:
    		{
    			int location = _gl.glGetUniformLocation(_glslProgram, paramName);
    			_gl.glUniform3f(location, x, y, z);
    			break;
    		}
    		case CGFX:
    			param= CgGL.cgGetNamedEffectParameter(effect, paramName);
    			if (param != null) 
    			{
    				CgGL.cgGLSetParameter3f(param, x, y, z);
    			}
    			else
    			{
    				System.out.println("param3f is null");
    			}
    			break;	
    		default:
        	{
        		System.out.println("this function does not support this shader type!");
        		break;	
        	}
        }	
    }
    
    // for glsl and cgfx
    public void setParameter3f( String paramName, Vector3 v ) 
    {
    	CGparameter param=null;

    	// Same as the float overload, taking x, y and z from the Vector3 fields.
    	switch(_shaderType)
        {
    		case GLSL:
    		{
    			int location = _gl.glGetUniformLocation(_glslProgram, paramName);
    			_gl.glUniform3f(location, v.x,v.y, v.z);
    			break;
    		}
    		case CGFX:
    			param= CgGL.cgGetNamedEffectParameter(effect, paramName);
    			if (param != null) 
    			{
    				CgGL.cgGLSetParameter3f(param, v.x, v.y, v.z);
    			}
    			else
    			{
    				System.out.println("param3f is null");
    			}
    			break;	
    		default:
        	{
        		System.out.println("this function does not support this shader type!");
        		break;	
        	}
        }	
    }

    // for glsl and cgfx
    public void setParameter4f( String paramName, float x, float y, float z, float w ) 
    {
    	CGparameter param=null;
        
    	// Sets a four-component value on the GLSL program or a CgFX effect parameter.
    	switch(_shaderType)
        {
        	case GLSL:
        	{
        		int location = _gl.glGetUniformLocation(_glslProgram, paramName);
        		_gl.glUniform4f(location, x, y, z, w);
        		break;
        	}
        	case CGFX:
        		param= CgGL.cgGetNamedEffectParameter(effect, paramName);
        		if (param != null) 
        		{
        			CgGL.cgGLSetParameter4f(param, x, y, z, w);
        		}
        		else
        		{
        			System.out.println("param4f is null");
        		}
        		break;	
        	default:
        	{
        		System.out.println("this function does not support this shader type!");
        		break;	
        	}
        }	
    }
    
    // for glsl and cgfx
    public void setParameter4f( String paramName, Vector4 v) 
    {
    	CGparameter param=null;
        
    	// Same as the float overload, with the components taken from the Vector4 fields in x, y,
    	// z, w order.
    	switch(_shaderType)
        {
        	case GLSL:
        	{
        		int location = _gl.glGetUniformLocation(_glslProgram, paramName);
        		_gl.glUniform4f(location, v.x, v.y, v.z, v.w);
        		break;
        	}
        	case CGFX:
        		param= CgGL.cgGetNamedEffectParameter(effect, paramName);
        		if (param != null) 
        		{
        			CgGL.cgGLSetParameter4f(param, v.x, v.y, v.z, v.w);
        		}
        		else
        		{
        			System.out.println("param4f is null");
        		}
        		break;	
        	default:
        	{
        		System.out.println("this function does not support this shader type!");
        		break;	
        	}
        }	
    }
    
    public void setParameter4fv( String paramName, float[] buffer) 
    {
    	CGparameter param=null;
        
    	// Unlike the other generic setters, this one handles Cg, using the vertex program, and
    	// CgFX, but not GLSL. buffer must hold four floats from index 0.
    	switch(_shaderType)
        {
    		case CG:
    			param= CgGL.cgGetNamedParameter(vertexProgram, paramName);
    			if (param != null) 
    			{
    				CgGL.cgSetParameter4fv(param, buffer, 0);
    			}
    			else
    			{
    				System.out.println("param4f is null");
    			}
    			break;
    		case CGFX:
    			param= CgGL.cgGetNamedEffectParameter(effect, paramName);
    			if (param != null) 
    			{
    				CgGL.cgSetParameter4fv(param, buffer, 0);
    			}
    			else
    			{
    				System.out.println("param4f is null");
    			}
    			break;	
    		default:
        	{
        		System.out.println("this function does not support this shader type!");
        		break;	
        	}
        }	
    }
    
    // for matrix
    public void setParameter4x4fBySemantic( String semanticName , int matrix, int matrixType) 
    {
    	// Finds the effect parameter by its semantic rather than its name. matrix and matrixType
    	// are Cg GL state-matrix selectors, for example the modelview-projection matrix and an
    	// identity or inverse-transpose transform. The GL matrix is copied when the call runs, so
    	// call it after the GL matrices are set up.
    	if(_shaderType==eShaderLanguageType.CGFX)
    	{	
    		CGparameter param = CgGL.cgGetEffectParameterBySemantic(effect, semanticName);
    		if (param != null) 
    		{
    			CgGL.cgGLSetStateMatrixParameter(param, matrix, matrixType);
    		}
    		else
    		{
    			System.out.println("matrix semantic param is null");
    		}
    	}
    	else
    	{
    		System.out.println("setParameter4x4fBySemantic cant be used except for cgfx ");
    	}
    }
    
    //---------------------
    // also for cgfx matrix
    //---------------------
    public void setParameter4x4f( String paramName , int matrix, int matrixType) 
    {
    	CGparameter param=null;
        
    	// Resolves the name in the vertex program for Cg or in the effect for CgFX. The matrix is
    	// then filled from the current GL state matrix chosen by matrix and matrixType.
    	switch(_shaderType)
        {
    		case CG:
    			param= CgGL.cgGetNamedParameter(vertexProgram, paramName);
    			break;
    		case CGFX:
    			param= CgGL.cgGetNamedEffectParameter(effect, paramName);
    			break;
    		default:
        	{
        		System.out.println("this shader type is not supported!");
        		break;	
        	}
        }	

    	if (param != null) 
    	{
    		CgGL.cgGLSetStateMatrixParameter(param, matrix, matrixType);
    	}
    	else
    	{
    		System.out.println("matrix param is null");
    	}
    }
   
    
    public void setParameter4x4f( String paramName , Matrix m) 
    {
    	CGparameter param=null;
    	
    	// Treats m's storage as row-major in every branch. GLSL uploads it with transpose set to
    	// true, and the Cg paths use cgGLSetMatrixParameterfr, the row-major setter, on m._M from
    	// index 0.
    	switch(_shaderType)
        {
    		case CG:
    			param= CgGL.cgGetNamedParameter(vertexProgram, paramName);
    			break;
    		case GLSL:
    		{
    			int location = _gl.glGetUniformLocation(_glslProgram, paramName);
    			_gl.glUniformMatrix4fv(location,1, true,m.getFloatBuffer());
    			break;
    		}
    		case CGFX:
    			param= CgGL.cgGetNamedEffectParameter(effect, paramName);
    			break;
    		default:
        	{
        		System.out.println("this shader type is not supported!");
        		break;	
        	}
        }	

    	if (param != null)
    	{
    		CgGL.cgGLSetMatrixParameterfr(param,m._M,0);
    	}
    	else
    	{
    		System.out.println("matrix param is null");
    	}
    }
    
    public Matrix getParameter4x4f( String paramName ) 
    {
    	// Returns a new Matrix filled through its float buffer in row-major order. The Cg name is
    	// looked up in the vertex program and the CgFX name in the effect. When the name is
    	// missing, the Matrix is returned as constructed. GLSL and NONE return null.
    	if(_shaderType==eShaderLanguageType.CG || _shaderType==eShaderLanguageType.CGFX)
    	{
    		Matrix m=new Matrix();
    		
	    	CGparameter param=null;
	    	
	    	if(_shaderType == eShaderLanguageType.CGFX)
	    	{
	    			param= CgGL.cgGetNamedEffectParameter(effect, paramName);
	    	}
	    	else
	    	{
	    			param= CgGL.cgGetNamedParameter(vertexProgram, paramName);
	    	}
	
	    	if (param != null)
	    	{
	    		CgGL.cgGLGetMatrixParameterfr(param,m.getFloatBuffer());
	    	}
	    	else
	    	{
	    		System.out.println("matrix param is null");
	    	}
	    	
	    	return m;
    	}
    	
    	return null;
    }
    
    public Vector4 getParameter4f( String paramName ) 
    {
    	// Works only in CgFX mode and returns null otherwise. Java zero-fills the array, so a
    	// missing parameter yields (0,0,0,0).
    	if(_shaderType!=eShaderLanguageType.CGFX)
    	{
    		return null;
        }
    	
    	float [] values = new float[4];
	    CGparameter param = CgGL.cgGetNamedEffectParameter(effect, paramName);
	    if (param != null)
	    {
	    	CgGL.cgGLGetParameter4f(param,values,0);
	    }
	    else
	    {
	    	System.out.println("matrix param is null");
	    }
	    	
    	return new Vector4(values[0],values[1],values[2],values[3]);
    }
    
    //-----------------------------
    /// CG Effect Functions
    //-----------------------------
    public void getFirstTechnique() 
    {
        // Resets technique to the effect's first technique.
        technique = CgGL.cgGetFirstTechnique(effect);
    }
    
    public CGpass getTechniqueFirstPass(String name) 
    {
        // Selects the named technique and its first pass, and keeps both in fields for startPass
        // and endPass.
        technique = CgGL.cgGetNamedTechnique(effect, name);
        if (technique == null) 
        {
            System.out.println("technique '" + name + "' is null");
        }
        pass = CgGL.cgGetFirstPass(technique);
        return pass;
    }
    
    public void startPass() 
    {
        // cgSetPassState applies every state assignment in the pass, including its programs and
        // render states. It must be paired with endPass around the draw calls.
        CgGL.cgSetPassState(pass);
    }
    
    public void endPass() 
    {
        // Restores the state that startPass changed for the same pass.
        CgGL.cgResetPassState(pass);
    }
    
    //--------------------------------
    // etc
    //--------------------------------
    
    public eShaderLanguageType type() 
    {
        // Reports the language that the most recent loader selected, or NONE if no loader has run.
        return _shaderType;
    }
    
    public void checkErrorInfo(String fn,CGprogram program)
    { 	
        // Acts only when compilation returned null. It prints the file name, the text of the
        // current Cg error and the compiler listing kept in the context.
        if (program == null) 
        {
            int error = CgGL.cgGetError();
            System.out.println("Cg error(s) in " + fn);
            System.out.println(CgGL.cgGetErrorString(error));
            System.out.println(CgGL.cgGetLastListing(_context));
        }
    }
    
    public void release() 
    {
    	
    	// cg
    	if(_shaderType==eShaderLanguageType.CG)
    	{
    		// Frees only the resources of the current _shaderType. For Cg, only stages whose flag
    		// is set are destroyed, because a disabled stage may hold no program. The context is
    		// destroyed last, after the objects made in it, and the instance cannot be used
    		// afterwards.
    		if (vertexShaderEnabled) 
    		{
    			CgGL.cgDestroyProgram(vertexProgram);
    		}
    		if (fragmentShaderEnabled) 
    		{
    			CgGL.cgDestroyProgram(fragmentProgram);
    		}
    		if (geometryShaderEnabled) 
    		{
    			CgGL.cgDestroyProgram(geometryProgram);
    		}
    	}
    	
    	// cgfx
        if(_shaderType==eShaderLanguageType.CGFX)
        {
        	CgGL.cgDestroyEffect(effect);
        }

        // glsl
        if(_shaderType==eShaderLanguageType.GLSL)
        {
        	
        	// Shaders are detached from the program before they are deleted, so the delete calls
        	// act on objects no longer in use by a program.
        	_gl.glDetachObjectARB(_glslProgram, _vertexShaderId);
			_gl.glDetachObjectARB(_glslProgram, _fragmentShaderId);
			_gl.glDetachObjectARB(_glslProgram, _geometryShaderId);
			
			_gl.glDeleteObjectARB(_vertexShaderId);
			_gl.glDeleteObjectARB(_fragmentShaderId);
			_gl.glDeleteObjectARB(_geometryShaderId);
        }

        // general
        CgGL.cgDestroyContext(_context);
    }
}
