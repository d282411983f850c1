package vitamin;

import java.util.Arrays;

import processing.core.PApplet;

import vitamin.math.Matrix;
import vitamin.math.Vector4;

// Plays a sketch's part: it drives CG through a Cg program pair, a CgFX effect and a GLSL trio,
// on the shader files in example/data, with the stand-ins in stubs/ for the GL context and the Cg runtime.
public class Example
{
	public static void main(String[] args) throws Exception
	{
		PApplet applet = new PApplet();
		StandInGL gl = StandInGL.create();
		String data = "example/data/";

		CG cg = new CG(gl);
		cg.loadCgShader(data + "vertex.cg", eShaderType.VERTEX_SHADER);
		cg.loadCgShader(data + "fragment.cg", eShaderType.FRAGMENT_SHADER);
		cg.bindProgram();
		cg.setVertexParameter4f("offset", 0.5f, 0.0f, 0.0f, 0.0f);
		cg.setFragmentParameter1f("brightness", 0.8f);
		cg.unbindProgram();
		cg.release();

		CG fx = new CG(gl);
		fx.loadFXFromFile(data + "effect.cgfx");
		// Selects the first pass of technique main; startPass and endPass set and reset it.
		fx.getTechniqueFirstPass("main");
		fx.startPass();
		fx.setParameter4f("color", new Vector4(1.0f, 0.5f, 0.0f, 1.0f));
		Matrix m = new Matrix();
		// Row-major: the translation 2, 3, 4 is the last column, at indices 3, 7 and 11.
		m._M = new float[] { 1, 0, 0, 2, 0, 1, 0, 3, 0, 0, 1, 4, 0, 0, 0, 1 };
		fx.setParameter4x4f("transform", m);
		fx.endPass();
		Vector4 color = fx.getParameter4f("color");
		System.out.println("color read back: " + color.x + ", " + color.y + ", " + color.z + ", " + color.w);
		System.out.println("transform read back: " + Arrays.toString(fx.getParameter4x4f("transform")._M));
		fx.release();

		CG glsl = new CG(gl);
		// Vertex, fragment, then geometry source, all compiled into one program.
		glsl.loadGLSLShader(applet, data + "shader.vert", data + "shader.frag", data + "shader.geom");
		glsl.bindProgram();
		glsl.setParameter1f("time", 1.5f);
		glsl.setParameter4f("tint", 0.2f, 0.4f, 0.6f, 1.0f);
		glsl.unbindProgram();
		glsl.release();
	}
}
