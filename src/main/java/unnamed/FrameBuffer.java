/*
 * Keeps one offscreen render target. bind creates its texture and framebuffer once, reallocates
 * the texture only when the size changes, and sets the viewport. bindScreen returns drawing to the
 * window, and getTexture lets a later pass sample what was drawn.
 */
package unnamed;

import static android.opengl.GLES20.*;

/**
 * An RGBA texture with its framebuffer object, made or resized on bind when the size changes.
 */
public class FrameBuffer
{
    int texture;
    int framebuffer;
    int width;
    int height;

    public void bind(int w, int h)
    {
        // A zero id means no GL objects exist yet, so both are made once here and then reused.
        if (texture == 0)
        {
            int[] ids = new int[1];
            glGenTextures(1, ids, 0);
            texture = ids[0];
            glGenFramebuffers(1, ids, 0);
            framebuffer = ids[0];
        }

        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);

        // Rebinding at the last size skips reallocation, so the texture keeps what was drawn into
        // it.
        if (w != width || h != height)
        {
            glBindTexture(GL_TEXTURE_2D, texture);
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
            width = w;
            height = h;
        }

        glViewport(0, 0, w, h);
    }

    public int getTexture()
    {
        return texture;
    }

    public static void bindScreen(int w, int h)
    {
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glViewport(0, 0, w, h);
    }
}
