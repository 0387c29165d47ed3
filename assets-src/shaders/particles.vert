// Particle quads: xy position, uv in the first extra slot; the per-layer tints scale the colour.
attribute vec4 a_position;
attribute vec4 a_texcoord;
uniform mat4 u_matrix;
uniform vec4 u_color;
uniform vec4 u_tintA;
varying vec4 v_color;
varying vec2 v_texcoord;
void main()
{
   gl_Position = vec4(a_position.xy, 0.0, 1.0) * u_matrix;
   v_color = u_color * u_tintA;
   v_texcoord = a_texcoord.xy;
}
