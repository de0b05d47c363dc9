/*
 * Builds the vertex, normal and texture-coordinate arrays of a flat square and a generated
 * greyscale ripple texture, and uploads that texture to GL once in the constructor. The buffers
 * and texture id are public for a renderer to bind; nothing here draws.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The sea: two triangles at y = 0 over x and z -150..150, normals up. The texture is a grey ripple
 * pattern that repeats 10 times across; the caller's colour tints it.
 */
public final class WaterPlane {
    public final int texture;
    public FloatBuffer vertexBuffer;
    public FloatBuffer normalBuffer;
    public FloatBuffer texCoordBuffer;

    public WaterPlane(Context context, GL10 gl) {
        float s = 150.0f;
        // Six x,y,z points, in x/z order (-s,s),(s,s),(s,-s) and (-s,s),(s,-s),(-s,-s); the two
        // triangles share the diagonal and together cover the square.
        float[] vertices = {-s, 0, s, s, 0, s, s, 0, -s, -s, 0, s, s, 0, -s, -s, 0, -s};
        float[] normals = {0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0};
        float[] texCoords = {0, 10, 10, 10, 10, 0, 0, 10, 10, 0, 0, 0};
        // GL10 pointer calls need direct buffers in native byte order, and position(0) after put
        // makes GL read from the first float.
        vertexBuffer = MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(vertices.length * 4));
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        normalBuffer = MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(normals.length * 4));
        normalBuffer.put(normals);
        normalBuffer.position(0);
        texCoordBuffer = MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(texCoords.length * 4));
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);

        Bitmap bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 32; y++) {
                // Brightness runs from 175 to 255: the sine period is 16 texels in x and 32 in y,
                // so both fit whole into 32 texels and the tile repeats without a seam; for
                // example, x=4 and y=8 give 215 + 40 = 255.
                int v = 215 + (int) (40 * Math.sin(x * Math.PI / 8) * Math.sin(y * Math.PI / 16));
                bmp.setPixel(x, y, Color.rgb(v, v, v));
            }
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        texture = ids[0];
        // Binding first makes the parameters and the upload below apply to this texture.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        bmp.recycle();
    }
}
