// Like quad, upside down: a bitmap's or the camera's top row lands at the top of bufferA.
attribute vec2 p;
varying vec2 t;

void main()
{
    t = vec2(p.x * 0.5 + 0.5, 0.5 - p.y * 0.5);
    gl_Position = vec4(p, 0.0, 1.0);
}
