// Averages five taps of s spaced along o. The spread grows with the row's distance from the
// focus row (the middle, moved by y) times z, up to 1, so the focus row stays sharp.
precision mediump float;
uniform sampler2D s;
uniform vec2 o;
uniform float y;
uniform float z;
varying vec2 t;

void main()
{
    vec2 d = o * 0.01 * clamp(abs(t.y - 0.5 - y) * z, 0.0, 1.0);
    gl_FragColor = (texture2D(s, t - 2.0 * d) + texture2D(s, t - d) + texture2D(s, t)
            + texture2D(s, t + d) + texture2D(s, t + 2.0 * d)) / 5.0;
}
