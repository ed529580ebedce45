// Draws s with contrast c around mid grey; c = 0 leaves the colours as they are.
precision mediump float;
uniform sampler2D s;
uniform float c;
varying vec2 t;

void main()
{
    vec4 color = texture2D(s, t);
    gl_FragColor = vec4((color.rgb - 0.5) * (1.0 + c) + 0.5, color.a);
}
