/*
 * Builds one GL program from two raw-resource shader sources. It compiles each shader, binds
 * attribute 0 to "p", and throws with the GL info log if compiling or linking fails. The setters
 * look up a uniform by name on every call and write to whichever program is current, so use must
 * be called before them.
 */
package unnamed;

import android.content.Context;

import java.util.Scanner;

import static android.opengl.GLES20.*;

/**
 * A vertex and a fragment shader from raw resources, linked with attribute 0 as the position "p".
 */
public class ShaderProgram
{
    final int program;

    public ShaderProgram(Context context, int vertexRawId, int fragmentRawId)
    {
        program = glCreateProgram();
        glAttachShader(program, compile(context, GL_VERTEX_SHADER, vertexRawId));
        glAttachShader(program, compile(context, GL_FRAGMENT_SHADER, fragmentRawId));
        // This must come before glLinkProgram to take effect, and Quad feeds its positions through
        // attribute 0.
        glBindAttribLocation(program, 0, "p");
        glLinkProgram(program);

        int[] status = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, status, 0);
        if (status[0] != GL_TRUE)
            throw new RuntimeException("Link failed: " + glGetProgramInfoLog(program));
    }

    static int compile(Context context, int type, int rawId)
    {
        Scanner scanner = new Scanner(context.getResources().openRawResource(rawId), "UTF-8");
        // The \A delimiter matches only at the start of input, so next returns the whole resource
        // as one token.
        String source = scanner.useDelimiter("\\A").next();
        scanner.close();

        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);

        int[] status = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
        if (status[0] != GL_TRUE)
            throw new RuntimeException("Compile failed: " + glGetShaderInfoLog(shader));

        return shader;
    }

    public void use()
    {
        glUseProgram(program);
    }

    public void setTexture(String name, int texture)
    {
        setTexture(name, texture, 0, GL_TEXTURE_2D);
    }

    public void setTexture(String name, int texture, int unit, int target)
    {
        glActiveTexture(GL_TEXTURE0 + unit);
        glBindTexture(target, texture);
        // The sampler uniform takes the unit index, not the texture id: unit 2 activates
        // GL_TEXTURE2 and sets the uniform to 2.
        glUniform1i(glGetUniformLocation(program, name), unit);
    }

    public void setUniform(String name, float x)
    {
        glUniform1f(glGetUniformLocation(program, name), x);
    }

    public void setUniform(String name, float x, float y)
    {
        glUniform2f(glGetUniformLocation(program, name), x, y);
    }
}
