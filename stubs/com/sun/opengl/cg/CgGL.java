// Stand-in for NVIDIA's Cg runtime behind JOGL 1.1's com.sun.opengl.cg.CgGL, whose natives (jogl_cg and
// the Cg library) no registry serves. It sits on the test and example classpath only, ahead of the jogl jar.
// It holds just the members that vitamin.CG calls, with the jar's signatures and constant values. It does
// not compile Cg: a program or effect is its source text, its parameters are the names that the source
// declares, and all that is loaded, bound, enabled, set or destroyed is recorded on the handles.
package com.sun.opengl.cg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CgGL
{
	public static final int CG_SOURCE = 4112;
	public static final int CG_PROFILE_UNKNOWN = 6145;
	public static final int CG_PROFILE_VP20 = 6146;
	public static final int CG_PROFILE_FP20 = 6147;
	public static final int CG_PROFILE_VP30 = 6148;
	public static final int CG_PROFILE_FP30 = 6149;
	public static final int CG_PROFILE_ARBVP1 = 6150;
	public static final int CG_PROFILE_FP40 = 6151;
	public static final int CG_PROFILE_ARBFP1 = 7000;
	public static final int CG_PROFILE_VP40 = 7001;
	public static final int CG_NO_ERROR = 0;
	public static final int CG_COMPILER_ERROR = 1;
	public static final int CG_INVALID_ENUMERANT_ERROR = 10;
	public static final int CG_FILE_READ_ERROR = 12;
	public static final int CG_INVALID_PROGRAM_HANDLE_ERROR = 17;
	public static final int CG_INVALID_PARAM_HANDLE_ERROR = 18;
	public static final int CG_INVALID_EFFECT_HANDLE_ERROR = 40;
	public static final int CG_INVALID_PASS_HANDLE_ERROR = 43;
	public static final int CG_INVALID_TECHNIQUE_HANDLE_ERROR = 45;
	public static final int CG_GL_VERTEX = 8;
	public static final int CG_GL_FRAGMENT = 9;
	// the geometry class and gp4gp profile of Cg 2, which JOGL 1.1's binding does not name
	public static final int CG_GL_GEOMETRY = 10;
	public static final int CG_PROFILE_GPU_GP = 7012;

	static final ByteBuffer NO_STRUCT = ByteBuffer.allocate(0);

	public static class Context extends CGcontext
	{
		public boolean statesRegistered, managesTextures, destroyed;
		public String listing;
		Context() { super(NO_STRUCT); }
	}

	public static class Program extends CGprogram
	{
		public final int profile;
		public final Map<String, Parameter> parameters;
		public boolean loaded, bound, destroyed;
		Program(int profile, Map<String, Parameter> parameters) { super(NO_STRUCT); this.profile = profile; this.parameters = parameters; }
	}

	public static class Effect extends CGeffect
	{
		final Context context;
		final String file, source;
		public final List<Technique> techniques = new ArrayList<Technique>();
		public final Map<String, Parameter> parameters = new LinkedHashMap<String, Parameter>();
		public boolean destroyed;
		Effect(Context context, String file, String source) { super(NO_STRUCT); this.context = context; this.file = file; this.source = source; }
	}

	public static class Technique extends CGtechnique
	{
		public final String name;
		public final List<Pass> passes = new ArrayList<Pass>();
		Technique next;
		Technique(String name) { super(NO_STRUCT); this.name = name; }
	}

	public static class Pass extends CGpass
	{
		public int sets, resets;
		Pass() { super(NO_STRUCT); }
	}

	public static class Parameter extends CGparameter
	{
		public final String name, semantic;
		public final float[] values = new float[4];
		public float[] matrix = new float[16];
		public int stateMatrix, transform, texture;
		public boolean textureEnabled, samplerStateSet;
		Parameter(String name, String semantic) { super(NO_STRUCT); this.name = name; this.semantic = semantic; }
	}

	// the profiles that are enabled now
	public static final Set<Integer> enabledProfiles = new HashSet<Integer>();

	static int _error = CG_NO_ERROR;

	static final Pattern UNIFORM = Pattern.compile("\\buniform\\s+\\w+\\s+(\\w+)");
	static final Pattern TECHNIQUE_OR_PASS = Pattern.compile("\\b(technique|pass)\\b\\s*(\\w*)\\s*[{<]");
	static final Pattern DECLARATION = Pattern.compile("\\s*(?:uniform\\s+)?(\\w+)\\s+(\\w+)\\s*(?::\\s*(\\w+))?\\s*(?:=[\\s\\S]*)?");

	static String read(String file)
	{
		try
		{
			return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
		}
		catch (IOException e)
		{
			_error = CG_FILE_READ_ERROR;
			return null;
		}
	}

	static boolean hasEntry(Context context, String file, String source, String entry)
	{
		String name = (entry == null) ? "main" : entry;
		if (Pattern.compile("\\b" + name + "\\s*\\(").matcher(source).find())
		{
			return true;
		}
		_error = CG_COMPILER_ERROR;
		context.listing = file + ": error: entry function '" + name + "' not found";
		return false;
	}

	// a null handle sets the error and is passed over
	static boolean valid(Object handle, int error)
	{
		if (handle == null)
		{
			_error = error;
		}
		return handle != null;
	}

	static void set(CGparameter param, float... values)
	{
		// A null parameter throws NullPointerException here, where the Cg runtime raises
		// CG_INVALID_PARAM_HANDLE_ERROR and does nothing.
		System.arraycopy(values, 0, ((Parameter) param).values, 0, values.length);
	}

	// context

	public static CGcontext cgCreateContext()
	{
		return new Context();
	}

	public static void cgGLRegisterStates(CGcontext context)
	{
		((Context) context).statesRegistered = true;
	}

	public static void cgGLSetManageTextureParameters(CGcontext context, boolean manage)
	{
		((Context) context).managesTextures = manage;
	}

	/**
	 * Only flags the context, where the Cg runtime also destroys every program and effect made in
	 * it.
	 */
	public static void cgDestroyContext(CGcontext context)
	{
		((Context) context).destroyed = true;
	}

	// errors

	public static int cgGetError()
	{
		int error = _error;
		_error = CG_NO_ERROR;
		return error;
	}

	public static String cgGetErrorString(int error)
	{
		// These messages are this stub's own; the runtime's texts differ.
		switch (error)
		{
			case CG_NO_ERROR: return "CG_NO_ERROR: no error";
			case CG_COMPILER_ERROR: return "CG_COMPILER_ERROR: the program did not compile";
			case CG_INVALID_ENUMERANT_ERROR: return "CG_INVALID_ENUMERANT_ERROR: the enumerant is not valid here";
			case CG_FILE_READ_ERROR: return "CG_FILE_READ_ERROR: the file could not be read";
			default: return "error " + error + ": the handle is not valid";
		}
	}

	public static String cgGetLastErrorString(int[] error, int error_offset)
	{
		error[error_offset] = _error;
		return cgGetErrorString(_error);
	}

	public static String cgGetLastListing(CGcontext context)
	{
		return ((Context) context).listing;
	}

	// profiles

	public static boolean cgGLIsProfileSupported(int profile)
	{
		// A fixed answer, where the runtime asks the current GL whether it supports the profile.
		return profile == CG_PROFILE_ARBVP1 || profile == CG_PROFILE_ARBFP1;
	}

	public static int cgGLGetLatestProfile(int profileClass)
	{
		// Fixed profiles, where the runtime picks the best one the GL in use supports.
		if (profileClass == CG_GL_VERTEX)
		{
			return CG_PROFILE_ARBVP1;
		}
		if (profileClass == CG_GL_FRAGMENT)
		{
			return CG_PROFILE_ARBFP1;
		}
		if (profileClass == CG_GL_GEOMETRY)
		{
			return CG_PROFILE_GPU_GP;
		}
		_error = CG_INVALID_ENUMERANT_ERROR;
		return CG_PROFILE_UNKNOWN;
	}

	/**
	 * Empty, where the runtime sets the compiler options best suited to the GL for this profile.
	 */
	public static void cgGLSetOptimalOptions(int profile)
	{
	}

	public static void cgGLEnableProfile(int profile)
	{
		// Only recorded in the set, where the runtime enables the profile's GL state.
		enabledProfiles.add(profile);
	}

	public static void cgGLDisableProfile(int profile)
	{
		enabledProfiles.remove(profile);
	}

	// programs

	public static CGprogram cgCreateProgramFromFile(CGcontext context, int program_type, String program, int profile, String entry, String[] args)
	{
		// Nothing is compiled: any readable file whose text has the entry name followed by (
		// counts as a program, where the runtime compiles the source and fails on any compile
		// error.
		String source = read(program);
		if (source == null || !hasEntry((Context) context, program, source, entry))
		{
			return null;
		}
		Map<String, Parameter> parameters = new LinkedHashMap<String, Parameter>();
		for (Matcher m = UNIFORM.matcher(source); m.find();)
		{
			parameters.put(m.group(1), new Parameter(m.group(1), null));
		}
		return new Program(profile, parameters);
	}

	public static void cgGLLoadProgram(CGprogram program)
	{
		((Program) program).loaded = true;
	}

	public static void cgGLBindProgram(CGprogram program)
	{
		((Program) program).bound = true;
	}

	public static void cgDestroyProgram(CGprogram program)
	{
		((Program) program).destroyed = true;
	}

	public static CGparameter cgGetNamedParameter(CGprogram program, String name)
	{
		return valid(program, CG_INVALID_PROGRAM_HANDLE_ERROR) ? ((Program) program).parameters.get(name) : null;
	}

	// effects

	public static CGeffect cgCreateEffectFromFile(CGcontext context, String filename, String[] args)
	{
		String source = read(filename);
		if (source == null)
		{
			return null;
		}
		Effect effect = new Effect((Context) context, filename, source);
		String code = source.replaceAll("//.*|/\\*[\\s\\S]*?\\*/", "");
		Technique last = null;
		for (Matcher m = TECHNIQUE_OR_PASS.matcher(code); m.find();)
		{
			if (m.group(1).equals("pass"))
			{
				last.passes.add(new Pass());
				continue;
			}
			Technique technique = new Technique(m.group(2));
			if (last != null)
			{
				last.next = technique;
			}
			effect.techniques.add(technique);
			last = technique;
		}
		// the file-scope declarations: what stands outside every {} block, up to ';' or a block
		StringBuilder top = new StringBuilder();
		int depth = 0;
		for (char c : code.toCharArray())
		{
			if (c == '{' && depth++ == 0)
			{
				top.append(';');
			}
			else if (c == '}')
			{
				depth--;
			}
			else if (depth == 0)
			{
				top.append(c);
			}
		}
		for (String declaration : top.toString().split(";"))
		{
			Matcher m = DECLARATION.matcher(declaration);
			if (m.matches() && !m.group(1).matches("technique|struct"))
			{
				effect.parameters.put(m.group(2), new Parameter(m.group(2), m.group(3)));
			}
		}
		return effect;
	}

	public static CGprogram cgCreateProgramFromEffect(CGeffect effect, int profile, String entry, String[] args)
	{
		Effect e = (Effect) effect;
		if (!valid(effect, CG_INVALID_EFFECT_HANDLE_ERROR) || !hasEntry(e.context, e.file, e.source, entry))
		{
			return null;
		}
		return new Program(profile, e.parameters);
	}

	public static void cgDestroyEffect(CGeffect effect)
	{
		if (valid(effect, CG_INVALID_EFFECT_HANDLE_ERROR))
		{
			((Effect) effect).destroyed = true;
		}
	}

	public static CGtechnique cgGetFirstTechnique(CGeffect effect)
	{
		return (valid(effect, CG_INVALID_EFFECT_HANDLE_ERROR) && !((Effect) effect).techniques.isEmpty()) ? ((Effect) effect).techniques.get(0) : null;
	}

	public static CGtechnique cgGetNextTechnique(CGtechnique technique)
	{
		return ((Technique) technique).next;
	}

	public static CGtechnique cgGetNamedTechnique(CGeffect effect, String name)
	{
		if (valid(effect, CG_INVALID_EFFECT_HANDLE_ERROR))
		{
			for (Technique technique : ((Effect) effect).techniques)
			{
				if (technique.name.equals(name))
				{
					return technique;
				}
			}
		}
		return null;
	}

	public static String cgGetTechniqueName(CGtechnique technique)
	{
		return ((Technique) technique).name;
	}

	public static boolean cgValidateTechnique(CGtechnique technique)
	{
		// True exactly when the technique has a pass, where the runtime checks each pass's state
		// assignments against the current GL.
		return !((Technique) technique).passes.isEmpty();
	}

	public static CGpass cgGetFirstPass(CGtechnique technique)
	{
		return (valid(technique, CG_INVALID_TECHNIQUE_HANDLE_ERROR) && !((Technique) technique).passes.isEmpty()) ? ((Technique) technique).passes.get(0) : null;
	}

	public static void cgSetPassState(CGpass pass)
	{
		if (valid(pass, CG_INVALID_PASS_HANDLE_ERROR))
		{
			((Pass) pass).sets++;
		}
	}

	public static void cgResetPassState(CGpass pass)
	{
		if (valid(pass, CG_INVALID_PASS_HANDLE_ERROR))
		{
			((Pass) pass).resets++;
		}
	}

	public static CGparameter cgGetNamedEffectParameter(CGeffect effect, String name)
	{
		return valid(effect, CG_INVALID_EFFECT_HANDLE_ERROR) ? ((Effect) effect).parameters.get(name) : null;
	}

	public static CGparameter cgGetEffectParameterBySemantic(CGeffect effect, String semantic)
	{
		if (valid(effect, CG_INVALID_EFFECT_HANDLE_ERROR))
		{
			for (Parameter param : ((Effect) effect).parameters.values())
			{
				if (semantic.equalsIgnoreCase(param.semantic))
				{
					return param;
				}
			}
		}
		return null;
	}

	// parameters

	public static void cgGLSetParameter1f(CGparameter param, float x)
	{
		set(param, x);
	}

	public static void cgSetParameter1i(CGparameter param, int x)
	{
		set(param, x);
	}

	public static void cgGLSetParameter2f(CGparameter param, float x, float y)
	{
		set(param, x, y);
	}

	public static void cgGLSetParameter3f(CGparameter param, float x, float y, float z)
	{
		set(param, x, y, z);
	}

	public static void cgGLSetParameter4f(CGparameter param, float x, float y, float z, float w)
	{
		set(param, x, y, z, w);
	}

	public static void cgSetParameter4fv(CGparameter param, float[] v, int v_offset)
	{
		set(param, v[v_offset], v[v_offset + 1], v[v_offset + 2], v[v_offset + 3]);
	}

	public static void cgGLGetParameter4f(CGparameter param, float[] v, int v_offset)
	{
		System.arraycopy(((Parameter) param).values, 0, v, v_offset, 4);
	}

	public static void cgGLSetMatrixParameterfr(CGparameter param, float[] matrix, int matrix_offset)
	{
		System.arraycopy(matrix, matrix_offset, ((Parameter) param).matrix, 0, 16);
	}

	public static void cgGLGetMatrixParameterfr(CGparameter param, FloatBuffer matrix)
	{
		for (int i = 0; i < 16; i++)
		{
			matrix.put(matrix.position() + i, ((Parameter) param).matrix[i]);
		}
	}

	/**
	 * Only records the two enumerants, where the runtime loads the matching GL matrix into the
	 * parameter.
	 */
	public static void cgGLSetStateMatrixParameter(CGparameter param, int matrix, int transform)
	{
		((Parameter) param).stateMatrix = matrix;
		((Parameter) param).transform = transform;
	}

	public static void cgGLSetTextureParameter(CGparameter param, int texobj)
	{
		((Parameter) param).texture = texobj;
	}

	public static void cgGLEnableTextureParameter(CGparameter param)
	{
		((Parameter) param).textureEnabled = true;
	}

	public static void cgGLDisableTextureParameter(CGparameter param)
	{
		((Parameter) param).textureEnabled = false;
	}

	public static void cgSetSamplerState(CGparameter param)
	{
		if (valid(param, CG_INVALID_PARAM_HANDLE_ERROR))
		{
			((Parameter) param).samplerStateSet = true;
		}
	}
}
