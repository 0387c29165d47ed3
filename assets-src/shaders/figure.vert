// Figure parts: the position blends towards the second transform by u_params.x (the run's level).
attribute vec4 a_position;
attribute vec4 a_color;
attribute vec4 a_texcoord;
uniform mat4 u_matrix;
uniform vec4 u_color;
uniform vec4 u_params;
varying vec4 v_color;
varying vec2 v_texcoord;
void main()
{
   vec2 p = mix(a_position.xy, a_position.zw, u_params.x);
   gl_Position = vec4(p, 0.0, 1.0) * u_matrix;
   v_color = a_color * u_color;
   v_texcoord = a_texcoord.xy;
}
