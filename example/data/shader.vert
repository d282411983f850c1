uniform float time;

void main()
{
	gl_Position = ftransform() + vec4(sin(time), 0.0, 0.0, 0.0);
}
