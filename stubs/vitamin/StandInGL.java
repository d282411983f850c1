// Stand-in for an OpenGL context: the GL that a sketch's JOGL 1.1 renderer hands to CG, whose natives no
// registry serves. It sits on the test and example classpath only. It holds just the GL members that
// vitamin.CG calls; byte-buddy makes the other 2,000 or so, each of which throws. Shader and program
// objects keep their source, state and info log, linking gives the uniform declarations their locations,
// and glUniform* stores the values on the program in use.
package vitamin;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.media.opengl.GL;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.ExceptionMethod;
import net.bytebuddy.matcher.ElementMatchers;

public abstract class StandInGL implements GL
{
	// a shader or program object
	public static class Obj
	{
		public String source = "", log = "";
		public boolean compiled, linked, deleted;
		public final List<Integer> attached = new ArrayList<Integer>(), detached = new ArrayList<Integer>();
		public final List<String> uniforms = new ArrayList<String>(); // a uniform's location is its index
		public final Map<Integer, float[]> values = new HashMap<Integer, float[]>();

		public float[] uniform(String name)
		{
			return values.get(uniforms.indexOf(name));
		}
	}

	static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(");
	static final Pattern UNIFORM = Pattern.compile("\\buniform\\s+\\w+\\s+(\\w+)");

	static Class<? extends StandInGL> _class;

	public final Map<Integer, Obj> objects = new HashMap<Integer, Obj>();
	public int currentProgram;

	public static synchronized StandInGL create() throws Exception
	{
		if (_class == null)
		{
			_class = new ByteBuddy().subclass(StandInGL.class)
					.method(ElementMatchers.isAbstract())
					.intercept(ExceptionMethod.throwing(UnsupportedOperationException.class))
					.make().load(StandInGL.class.getClassLoader()).getLoaded();
		}
		return _class.getDeclaredConstructor().newInstance();
	}

	int newObject()
	{
		objects.put(objects.size() + 1, new Obj());
		return objects.size();
	}

	public int glCreateShaderObjectARB(int type)
	{
		return newObject();
	}

	public int glCreateShader(int type)
	{
		return newObject();
	}

	public int glCreateProgramObjectARB()
	{
		return newObject();
	}

	public void glShaderSourceARB(int shader, int count, String[] string, int[] length, int length_offset)
	{
		if (objects.containsKey(shader))
		{
			objects.get(shader).source = String.join("", Arrays.copyOf(string, count));
		}
	}

	public void glCompileShaderARB(int shader)
	{
		Obj obj = objects.get(shader);
		if (obj != null)
		{
			// A shader compiles here whenever its source has void main(; a real GL compiles the
			// whole shader.
			obj.compiled = MAIN.matcher(obj.source).find();
			obj.log = obj.compiled ? "" : "0(1) : error: no function 'void main()' in shader " + shader;
		}
	}

	public void glAttachObjectARB(int program, int shader)
	{
		if (objects.containsKey(program) && objects.containsKey(shader))
		{
			objects.get(program).attached.add(shader);
		}
	}

	public void glLinkProgramARB(int program)
	{
		Obj obj = objects.get(program);
		if (obj == null)
		{
			return;
		}
		// Linking succeeds here when every attached shader compiled; a real link also matches the
		// stages' interfaces.
		obj.linked = true;
		obj.uniforms.clear();
		for (int shader : obj.attached)
		{
			obj.linked &= objects.get(shader).compiled;
			for (Matcher m = UNIFORM.matcher(objects.get(shader).source); m.find();)
			{
				if (!obj.uniforms.contains(m.group(1)))
				{
					obj.uniforms.add(m.group(1));
				}
			}
		}
		obj.log = obj.linked ? "" : "error: a shader attached to program " + program + " did not compile";
	}

	public void glValidateProgramARB(int program)
	{
		Obj obj = objects.get(program);
		if (obj != null)
		{
			obj.log = "program " + program + (obj.linked ? " is valid" : " is not valid: " + obj.log);
		}
	}

	public void glGetObjectParameterivARB(int obj, int pname, IntBuffer params)
	{
		if (objects.containsKey(obj) && pname == GL_OBJECT_INFO_LOG_LENGTH_ARB)
		{
			String log = objects.get(obj).log;
			params.put(params.position(), log.isEmpty() ? 0 : log.length() + 1);
		}
	}

	// writes the log with its closing 0 from the buffer's position, and its length without the 0
	public void glGetInfoLogARB(int obj, int maxLength, IntBuffer length, ByteBuffer infoLog)
	{
		if (objects.containsKey(obj))
		{
			byte[] log = (objects.get(obj).log + "\0").getBytes();
			int n = Math.min(log.length, maxLength);
			for (int i = 0; i < n; i++)
			{
				infoLog.put(infoLog.position() + i, (i == n - 1) ? 0 : log[i]);
			}
			length.put(length.position(), Math.max(n - 1, 0));
		}
	}

	public int glGetUniformLocation(int program, String name)
	{
		return objects.containsKey(program) ? objects.get(program).uniforms.indexOf(name) : -1;
	}

	public int glGetUniformLocationARB(int program, String name)
	{
		return glGetUniformLocation(program, name);
	}

	public void glUseProgram(int program)
	{
		currentProgram = program;
	}

	// sets a uniform of the program in use; -1 and other unknown locations do nothing
	void uniform(int location, float... values)
	{
		Obj program = objects.get(currentProgram);
		if (program != null && location >= 0 && location < program.uniforms.size())
		{
			program.values.put(location, values);
		}
	}

	public void glUniform1f(int location, float x)
	{
		uniform(location, x);
	}

	public void glUniform1i(int location, int x)
	{
		uniform(location, x);
	}

	public void glUniform2f(int location, float x, float y)
	{
		uniform(location, x, y);
	}

	public void glUniform3f(int location, float x, float y, float z)
	{
		uniform(location, x, y, z);
	}

	public void glUniform4f(int location, float x, float y, float z, float w)
	{
		uniform(location, x, y, z, w);
	}

	public void glUniform4fv(int location, int count, float[] value, int value_offset)
	{
		float[] values = new float[4 * count];
		System.arraycopy(value, value_offset, values, 0, values.length);
		uniform(location, values);
	}

	// kept column-major, as GL keeps it; transpose means the values are row-major
	public void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value)
	{
		float[] values = new float[16 * count];
		for (int i = 0; i < values.length; i++)
		{
			int row = (i % 16) / 4, column = i % 4;
			values[transpose ? i - i % 16 + column * 4 + row : i] = value.get(value.position() + i);
		}
		uniform(location, values);
	}

	public void glDetachObjectARB(int program, int shader)
	{
		if (objects.containsKey(program) && objects.get(program).attached.remove((Integer) shader))
		{
			objects.get(program).detached.add(shader);
		}
	}

	public void glDeleteObjectARB(int obj)
	{
		if (objects.containsKey(obj))
		{
			objects.get(obj).deleted = true;
		}
	}
}
