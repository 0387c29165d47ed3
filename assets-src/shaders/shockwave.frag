precision mediump float;
uniform sampler2D u_texture;
uniform sampler2D u_wave;
uniform vec4 u_params;
uniform vec4 u_color;
varying vec2 v_texcoord;
void main()
{
   vec2 wave = texture2D(u_wave, v_texcoord).rg - 0.5;
   gl_FragColor = texture2D(u_texture, v_texcoord + wave * u_params.xy) * u_color;
}
