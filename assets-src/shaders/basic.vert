// basic_p / basic_pc / basic_pt / basic_pct: Matrix4 fields arrive transposed (m03 is the x
// offset), so vectors multiply from the left.
attribute vec4 a_position;
attribute vec4 a_color;
attribute vec2 a_texcoord;
uniform mat4 u_matrix;
uniform vec4 u_color;
uniform mat4 u_colorMatrix;
varying vec4 v_color;
varying vec2 v_texcoord;
void main()
{
   gl_Position = a_position * u_matrix;
#ifdef VERTEX_COLOR
   v_color = (a_color * u_color) * u_colorMatrix;
#else
   v_color = u_color * u_colorMatrix;
#endif
#ifdef TEXTURED
   v_texcoord = a_texcoord;
#endif
}
