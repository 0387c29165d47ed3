// Full-screen pass over the scene texture; the shockwave sprite texture gives the offsets.
attribute vec4 a_position;
attribute vec2 a_texcoord;
uniform mat4 u_matrix;
varying vec2 v_texcoord;
void main()
{
   gl_Position = a_position * u_matrix;
   v_texcoord = a_texcoord;
}
