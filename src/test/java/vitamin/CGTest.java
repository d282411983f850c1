/*
 * Each test runs vitamin.CG against CgGL and StandInGL, which record loads, binds, parameter
 * values and destruction on their handles and objects, and then asserts on those records and on
 * what CG printed. setUp sends both System.out and System.err into one buffer, so printed() finds
 * CG's messages whichever stream they go to. The file helper writes shader text into a fresh
 * temporary folder, and loadCg and loadGLSL give every test the same shaders. GLSL values are only
 * stored once bindProgram has made the program current, so those tests bind first.
 */
package vitamin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.opengl.cg.CGprogram;
import com.sun.opengl.cg.CgGL;

import processing.core.PApplet;

import vitamin.math.Matrix;
import vitamin.math.Vector3;
import vitamin.math.Vector4;

// CG as a sketch drives it, read back from the stand-ins in stubs/.
public class CGTest
{
	/**
	 * CgGL turns each uniform declaration into a program parameter of that name, so offset, mvp,
	 * brightness and tex are the only names these Cg programs know.
	 */
	static final String VERTEX = "void main(uniform float4 offset, uniform float4x4 mvp) {}";
	static final String FRAGMENT = "void main(uniform float brightness, uniform sampler2D tex) {}";
	/**
	 * The effect's top-level declarations become its parameters, mvp with the semantic
	 * WorldViewProjection; technique first has one pass and technique empty has none, which
	 * decides how each validates. There is a vmain entry but no fmain.
	 */
	static final String EFFECT = "float4 color;\nfloat4x4 mvp : WorldViewProjection;\ntexture tex;\n"
			+ "float4 vmain() : POSITION { return color; }\ntechnique first { pass p0 { } }\ntechnique empty { }\n";
	/**
	 * Vertex uniforms are collected before fragment ones at link, so the locations come out as mvp
	 * 0, time 1, tint 2, tex 3.
	 */
	static final String GLSL_VERTEX = "uniform mat4 mvp;\nuniform float time;\nvoid main() { gl_Position = mvp * gl_Vertex; }";
	static final String GLSL_FRAGMENT = "uniform vec4 tint;\nuniform sampler2D tex;\nvoid main() { gl_FragColor = tint; }";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Collects everything CG prints; tearDown puts back the two streams saved beside it.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final PrintStream stdout = System.out, stderr = System.err;
	StandInGL gl;
	CG cg;

	@Before
	public void setUp() throws Exception
	{
		System.setOut(new PrintStream(out, true));
		System.setErr(System.out);
		// CgGL keeps the enabled profiles and the last error in static fields, so without this a
		// test would see what the one before it left.
		CgGL.enabledProfiles.clear();
		CgGL.cgGetError();
		gl = StandInGL.create();
		cg = new CG(gl);
	}

	@After
	public void tearDown()
	{
		System.setOut(stdout);
		System.setErr(stderr);
	}

	/**
	 * Returns the path of a UTF-8 file in the rule's temporary folder so it loads like a shader on
	 * disk; writing the same name again replaces the text.
	 */
	String file(String name, String text) throws Exception
	{
		File f = new File(dir.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	/**
	 * Each text only has to appear somewhere in the output, in any order; the failure message
	 * carries the whole output.
	 */
	void printed(String... texts)
	{
		for (String text : texts)
		{
			assertTrue("printed: " + text + "\n" + out, out.toString().contains(text));
		}
	}

	/**
	 * The geometry source has a main and no uniforms, so it loads but has no parameters.
	 */
	void loadCg() throws Exception
	{
		cg.loadCgShader(file("v.cg", VERTEX), eShaderType.VERTEX_SHADER);
		cg.loadCgShader(file("f.cg", FRAGMENT), eShaderType.FRAGMENT_SHADER);
		cg.loadCgShader(file("g.cg", "void main() {}"), eShaderType.GEOMETRY_SHADER);
	}

	/**
	 * A separate CG on the same GL, so its object ids sit beside any made before; the fragment
	 * text is an argument so a test can pass one that fails to compile.
	 */
	CG loadGLSL(String fragment) throws Exception
	{
		CG glsl = new CG(gl);
		glsl.loadGLSLShader(new PApplet(), file("s.vert", GLSL_VERTEX), file("s.frag", fragment), file("s.geom", "void main() { EmitVertex(); }"));
		return glsl;
	}

	/**
	 * These casts hold because CgGL's creation calls return its own handle classes.
	 */
	static CgGL.Program program(CGprogram program)
	{
		return (CgGL.Program) program;
	}

	static CgGL.Parameter param(CGprogram program, String name)
	{
		return program(program).parameters.get(name);
	}

	CgGL.Parameter effectParam(String name)
	{
		return (CgGL.Parameter) CgGL.cgGetNamedEffectParameter(cg.effect, name);
	}

	/**
	 * Looks the name up by its location on the program, so an unknown name or one never set gives
	 * null.
	 */
	float[] uniform(CG glsl, String name)
	{
		return gl.objects.get(glsl._glslProgram).uniform(name);
	}

	@Test
	public void loadCgShaderLoadsEachStageForItsLatestProfile() throws Exception
	{
		loadCg();
		assertEquals(eShaderLanguageType.CG, cg.type());
		assertTrue(program(cg.vertexProgram).loaded);
		// Each profile is the latest of its class: ARBVP1, ARBFP1 and GPU_GP in turn.
		assertEquals(CgGL.CG_PROFILE_ARBVP1, program(cg.vertexProgram).profile);
		assertTrue(program(cg.fragmentProgram).loaded);
		assertEquals(CgGL.CG_PROFILE_ARBFP1, program(cg.fragmentProgram).profile);
		assertTrue(program(cg.geometryProgram).loaded);
		assertEquals(CgGL.CG_PROFILE_GPU_GP, program(cg.geometryProgram).profile);
		printed("Loaded vertex program", "Loaded fragment program", "Loaded geometry program");
	}

	@Test
	public void loadCgShaderReportsAMissingFileAndACompileError() throws Exception
	{
		// Reading a missing file sets CG_FILE_READ_ERROR and yields no program, so the vertex
		// stage stays disabled.
		cg.loadCgShader(new File(dir.getRoot(), "missing.cg").getPath(), eShaderType.VERTEX_SHADER);
		assertFalse(cg.vertexShaderEnabled);
		printed("CG_FILE_READ_ERROR", "Failed to loaded vertex program");
		// The source has no main followed by (, so the entry check fails with a compiler error and
		// a listing that names the file.
		String bad = file("bad.cg", "float4 helper() { return 0; }");
		cg.loadCgShader(bad, eShaderType.GEOMETRY_SHADER);
		assertFalse(cg.geometryShaderEnabled);
		printed("CG_COMPILER_ERROR", bad + ": error: entry function 'main' not found", "Failed to loaded geometry program");
	}

	@Test
	public void bindProgramBindsAndUnbindProgramReleases() throws Exception
	{
		loadCg();
		cg.bindProgram();
		assertTrue(program(cg.vertexProgram).bound && program(cg.fragmentProgram).bound && program(cg.geometryProgram).bound);
		// A set compare, so an extra or missing profile fails; unbinding must then leave the set
		// empty.
		assertEquals(new HashSet<Integer>(Arrays.asList(CgGL.CG_PROFILE_ARBVP1, CgGL.CG_PROFILE_ARBFP1, CgGL.CG_PROFILE_GPU_GP)), CgGL.enabledProfiles);
		cg.unbindProgram();
		assertTrue(CgGL.enabledProfiles.isEmpty());

		CG glsl = loadGLSL(GLSL_FRAGMENT);
		// For GLSL, binding makes the program current in the GL and unbinding sets the current
		// program back to 0.
		glsl.bindProgram();
		assertEquals(glsl._glslProgram, gl.currentProgram);
		glsl.unbindProgram();
		assertEquals(0, gl.currentProgram);
	}

	@Test
	public void stageParametersSetTheirStagesParameterOrUniform() throws Exception
	{
		loadCg();
		cg.setVertexParameter4f("offset", 1, 2, 3, 4);
		cg.setFragmentParameter1f("brightness", 0.5f);
		assertArrayEquals(new float[] { 1, 2, 3, 4 }, param(cg.vertexProgram, "offset").values, 0);
		assertEquals(0.5f, param(cg.fragmentProgram, "brightness").values[0], 0);

		CG glsl = loadGLSL(GLSL_FRAGMENT);
		// Uniforms are stored on the current program only, which is why the program is bound
		// before the call.
		glsl.bindProgram();
		glsl.setFragmentParameter4f("tint", 5, 6, 7, 8);
		assertArrayEquals(new float[] { 5, 6, 7, 8 }, uniform(glsl, "tint"), 0);
	}

	@Test
	public void stageParametersReportAnUnknownNameAndAnUnsupportedLanguage() throws Exception
	{
		loadCg();
		// offset and mvp are the only vertex names, so nothing finds no parameter and CG prints
		// instead of setting.
		cg.setVertexParameter3f("nothing", 1, 2, 3);
		printed("param3f is null");
		// With nothing loaded this CG has no language to set a parameter in.
		new CG(gl).setFragmentParameter2f("offset", 1, 2);
		printed("this shader type is not supported!");
	}

	@Test
	public void loadFXFromFilePrintsEachTechniqueAndWhetherItValidates() throws Exception
	{
		cg.loadFXFromFile(file("e.cgfx", EFFECT));
		// first validates because it has a pass, empty fails because it has none.
		printed("technique 'first' validate: true", "technique 'empty' validate: false");
		// getTechnique and getFirstTechnique both replace cg.technique, so the later call decides
		// what it holds.
		cg.getTechnique("empty");
		assertEquals("empty", CgGL.cgGetTechniqueName(cg.technique));
		cg.getFirstTechnique();
		assertEquals("first", CgGL.cgGetTechniqueName(cg.technique));
	}

	@Test
	public void loadFXFromFileReportsAMissingFile() throws Exception
	{
		cg.loadFXFromFile(new File(dir.getRoot(), "missing.cgfx").getPath());
		printed("CG_FILE_READ_ERROR", "fx file not loaded correctly");
	}

	@Test
	public void createProgramFromEffectUsesTheCheckedProfiles() throws Exception
	{
		cg.loadFXFromFile(file("e.cgfx", EFFECT));
		// Only ARBVP1 and ARBFP1 are reported as supported.
		cg.checkProfiles();
		// Indexes 0, 1 and 2 pick the vertex, fragment and geometry program; fmain is not in the
		// effect, so only the fragment program comes back null.
		cg.createProgramFromEffect(0, "vmain");
		assertEquals(CgGL.CG_PROFILE_ARBVP1, program(cg.vertexProgram).profile);
		cg.createProgramFromEffect(1, "fmain");
		assertNull(cg.fragmentProgram);
		cg.createProgramFromEffect(2, "vmain");
		assertEquals(CgGL.CG_PROFILE_GPU_GP, program(cg.geometryProgram).profile);
		printed("CG_PROFILE_ARBVP1 supported", "CG_PROFILE_ARBFP1 supported", "fragmentprogram is null");
		// The fragment profile is enabled even though the fragment program is null.
		cg.enableFragmentProfile();
		assertTrue(CgGL.enabledProfiles.contains(CgGL.CG_PROFILE_ARBFP1));
	}

	@Test
	public void effectAndGLSLParametersAreSetAndReadBack() throws Exception
	{
		cg.loadFXFromFile(file("e.cgfx", EFFECT));
		Vector3 v = new Vector3();
		v.x = 1;
		v.y = 2;
		v.z = 3;
		// A parameter starts at four zeros, so setting three components leaves w at 0 and the read
		// gives 1, 2, 3, 0.
		cg.setParameter3f("color", v);
		Vector4 read = cg.getParameter4f("color");
		assertArrayEquals(new float[] { 1, 2, 3, 0 }, new float[] { read.x, read.y, read.z, read.w }, 0);
		cg.setParameter4f("color", new Vector4(5, 6, 7, 8));
		assertEquals(8, cg.getParameter4f("color").w, 0);

		CG glsl = loadGLSL(GLSL_FRAGMENT);
		glsl.bindProgram();
		// Only the two given values are stored, and getParameter4f gives null for a GLSL program.
		glsl.setParameter2f("tint", 1, 2);
		assertArrayEquals(new float[] { 1, 2 }, uniform(glsl, "tint"), 0);
		assertNull(glsl.getParameter4f("tint"));
	}

	@Test
	public void effectParametersReportAnUnknownNameAndAnUnsupportedLanguage() throws Exception
	{
		cg.loadFXFromFile(file("e.cgfx", EFFECT));
		// nothing is not a top-level declaration of the effect, so no parameter is found.
		cg.setParameter1i("nothing", 1);
		printed("param1i is null");
		loadCg();
		// With the Cg programs loaded on top, setParameter1f prints its unsupported-type message
		// instead of looking up offset.
		cg.setParameter1f("offset", 1);
		printed("this function does not support this shader type!");
	}

	@Test
	public void matricesAreSetRowMajorAndReadBack() throws Exception
	{
		Matrix m = new Matrix();
		// Values 0 to 15 make every element differ, so any reordering would show.
		for (int i = 0; i < 16; i++)
		{
			m._M[i] = i;
		}
		cg.loadFXFromFile(file("e.cgfx", EFFECT));
		cg.setParameter4x4f("mvp", m);
		assertArrayEquals(m._M, cg.getParameter4x4f("mvp")._M, 0);

		CG program = new CG(gl);
		program.loadCgShader(file("v.cg", VERTEX), eShaderType.VERTEX_SHADER);
		// For a Cg program the row-major array is stored unchanged on the vertex parameter mvp.
		program.setParameter4x4f("mvp", m);
		assertArrayEquals(m._M, param(program.vertexProgram, "mvp").matrix, 0);

		CG glsl = loadGLSL(GLSL_FRAGMENT);
		glsl.bindProgram();
		glsl.setParameter4x4f("mvp", m);
		// GL keeps matrices by column, so row 0 column 3, which holds 3 here, lands at index 3 * 4
		// + 0 = 12; sent untransposed, index 12 would hold 12.
		assertEquals(3, uniform(glsl, "mvp")[12], 0);
		assertNull(glsl.getParameter4x4f("mvp"));
	}

	@Test
	public void stateMatricesAreSetByNameAndBySemanticForEffectsOnly() throws Exception
	{
		cg.loadFXFromFile(file("e.cgfx", EFFECT));
		// The semantic is matched without regard to case, so WORLDVIEWPROJECTION finds mvp, which
		// records 2 as its state matrix and 1 as its transform.
		cg.setParameter4x4fBySemantic("WORLDVIEWPROJECTION", 2, 1);
		assertEquals(2, effectParam("mvp").stateMatrix);
		assertEquals(1, effectParam("mvp").transform);

		CG program = new CG(gl);
		program.loadCgShader(file("v.cg", VERTEX), eShaderType.VERTEX_SHADER);
		// The overload taking two ints sets a state matrix on the Cg parameter found by name.
		program.setParameter4x4f("mvp", 3, 4);
		assertEquals(3, param(program.vertexProgram, "mvp").stateMatrix);
		// Lookup by semantic is refused for a Cg program and only prints a message.
		program.setParameter4x4fBySemantic("WORLDVIEWPROJECTION", 2, 1);
		printed("setParameter4x4fBySemantic cant be used except for cgfx");
	}

	@Test
	public void texturesAreSetForEachLanguageAndEnabledForEffects() throws Exception
	{
		loadCg();
		// For Cg programs the texture lands on the fragment program's tex, and its sampler state
		// is set as well.
		cg.setTextureParameter("tex", 7);
		assertEquals(7, param(cg.fragmentProgram, "tex").texture);
		assertTrue(param(cg.fragmentProgram, "tex").samplerStateSet);

		CG glsl = loadGLSL(GLSL_FRAGMENT);
		glsl.bindProgram();
		glsl.setTextureParameter("tex", 2);
		// The number given is stored as the sampler uniform's single value.
		assertArrayEquals(new float[] { 2 }, uniform(glsl, "tex"), 0);

		cg = new CG(gl);
		cg.loadFXFromFile(file("e.cgfx", EFFECT));
		cg.setTextureParameter("tex", 9);
		cg.enableTextureParameter("tex");
		assertEquals(9, effectParam("tex").texture);
		assertTrue(effectParam("tex").textureEnabled);
		cg.disableTextureParameter("tex");
		assertFalse(effectParam("tex").textureEnabled);
		// An unknown name prints a message rather than failing.
		cg.enableTextureParameter("nothing");
		printed("Cant find texture parameter");
	}

	@Test
	public void loadGLSLShaderCompilesLinksAndValidatesTheProgram() throws Exception
	{
		CG glsl = loadGLSL(GLSL_FRAGMENT);
		StandInGL.Obj program = gl.objects.get(glsl._glslProgram);
		assertEquals(eShaderLanguageType.GLSL, glsl.type());
		assertTrue(program.linked);
		assertTrue(program.attached.containsAll(Arrays.asList(glsl._vertexShaderId, glsl._fragmentShaderId)));
		// Locations follow declaration order across the attached shaders: the vertex shader's two
		// uniforms, then the fragment shader's two, while the geometry shader declares none.
		assertEquals(Arrays.asList("mvp", "time", "tint", "tex"), program.uniforms);
		printed("GLSL program validation: \nprogram " + glsl._glslProgram + " is valid");
	}

	@Test
	public void compilePrintsTheInfoLogOfAShaderThatFails() throws Exception
	{
		// This fragment text has no main, so its compile fails and CG prints the info log after
		// fshader:; the failed link then makes validation report not valid.
		CG glsl = loadGLSL("uniform vec4 tint;");
		assertFalse(gl.objects.get(glsl._fragmentShaderId).compiled);
		printed("fshader:\n0(1) : error: no function 'void main()'", "is not valid");
	}

	@Test
	public void checkErrorsPrintsTheLastErrorWithTheListingOfACompileError() throws Exception
	{
		String effect = file("e.cgfx", EFFECT);
		cg.loadFXFromFile(effect);
		// There is no entry called nothing, so this leaves a compiler error pending and a listing
		// on the context; out.reset drops the output so far.
		cg.createProgramFromEffect(0, "nothing");
		out.reset();
		cg.checkErrors("creating");
		// The line names the file, the given label and the error, followed by the listing for a
		// compiler error.
		printed(effect + ", creating, CG_COMPILER_ERROR", "entry function 'nothing' not found");

		// Clears the pending compiler error so the next check sees only what the texture call
		// leaves.
		CgGL.cgGetError();
		cg.setTextureParameter("nothing", 1);
		out.reset();
		cg.checkErrors("texturing");
		printed(effect + ", texturing, ");
		// The listing is still held on the context, yet it is not printed this time.
		assertFalse(out.toString().contains("not found"));
	}

	@Test
	public void releaseDestroysWhatEachLanguageMade() throws Exception
	{
		loadCg();
		cg.release();
		assertTrue(program(cg.vertexProgram).destroyed && program(cg.fragmentProgram).destroyed);
		assertTrue(((CgGL.Context) cg._context).destroyed);

		CG fx = new CG(gl);
		fx.loadFXFromFile(file("e.cgfx", EFFECT));
		fx.release();
		assertTrue(((CgGL.Effect) fx.effect).destroyed);

		CG glsl = loadGLSL(GLSL_FRAGMENT);
		glsl.release();
		StandInGL.Obj program = gl.objects.get(glsl._glslProgram);
		// A shader counts as detached only if it was attached at the time, so this also shows both
		// were attached; all three shaders are deleted.
		assertTrue(program.detached.containsAll(Arrays.asList(glsl._vertexShaderId, glsl._fragmentShaderId)));
		for (int shader : Arrays.asList(glsl._vertexShaderId, glsl._fragmentShaderId, glsl._geometryShaderId))
		{
			assertTrue(gl.objects.get(shader).deleted);
		}
	}

	@Test
	public void startPassAndEndPassSetAndResetTheTechniquesFirstPass() throws Exception
	{
		cg.loadFXFromFile(file("e.cgfx", EFFECT));
		// The first pass of technique first is what startPass sets and endPass resets, once each.
		CgGL.Pass pass = (CgGL.Pass) cg.getTechniqueFirstPass("first");
		cg.startPass();
		assertEquals(1, pass.sets);
		cg.endPass();
		assertEquals(1, pass.resets);
	}

	@Test
	public void floatArraysSetOneFloat4ForCgAndGLSL() throws Exception
	{
		loadCg();
		// For Cg, setParameter4fv writes the four floats to the vertex program's offset, the same
		// place setVertexParameter4fv writes.
		cg.setParameter4fv("offset", new float[] { 1, 2, 3, 4 });
		assertArrayEquals(new float[] { 1, 2, 3, 4 }, param(cg.vertexProgram, "offset").values, 0);
		cg.setVertexParameter4fv("offset", new float[] { 5, 6, 7, 8 });
		assertArrayEquals(new float[] { 5, 6, 7, 8 }, param(cg.vertexProgram, "offset").values, 0);

		CG glsl = loadGLSL(GLSL_FRAGMENT);
		glsl.bindProgram();
		// The array goes out as one vec4, so tint holds exactly four values.
		glsl.setVertexParameter4fv("tint", new float[] { 1, 2, 3, 4 });
		assertArrayEquals(new float[] { 1, 2, 3, 4 }, uniform(glsl, "tint"), 0);
	}

	@Test
	public void compileCompilesAndAttachesTheGeometryShader() throws Exception
	{
		CG glsl = loadGLSL(GLSL_FRAGMENT);
		// The geometry text has a main, so it compiles and is attached beside the other two.
		assertTrue(gl.objects.get(glsl._geometryShaderId).compiled);
		assertTrue(gl.objects.get(glsl._glslProgram).attached.contains(glsl._geometryShaderId));
	}
}
