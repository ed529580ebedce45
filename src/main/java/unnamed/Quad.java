package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

/**
 * A quad covering the viewport, drawn as a triangle strip from vertex attribute 0. Building it
 * makes no GL call, so it can be built before a GL context exists.
 */
public class Quad
{
    final FloatBuffer vertices = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 });

    public void draw()
    {
        vertices.position(0);
        glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, vertices);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }
}
