package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The sky: a cube 500 units wide around the origin, seen from inside, one texture per face. The
 * sides fade from blue overhead to a pale horizon at y = 0 and take the sea colour below it; the
 * top is blue and the bottom sea. Face f is drawn with indices 6f..6f+5.
 */
public final class SkyBox {
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    public final int[] textures = new int[6];
    public ByteBuffer indexBuffer;

    public SkyBox(Context context, GL10 gl) {
        float s = 250.0f;
        // Four corners per face, top left first: the four sides, then top and bottom
        float[] vertices = {
                -s, s, -s, s, s, -s, s, -s, -s, -s, -s, -s,
                s, s, -s, s, s, s, s, -s, s, s, -s, -s,
                s, s, s, -s, s, s, -s, -s, s, s, -s, s,
                -s, s, s, -s, s, -s, -s, -s, -s, -s, -s, s,
                -s, s, s, s, s, s, s, s, -s, -s, s, -s,
                -s, -s, -s, s, -s, -s, s, -s, s, -s, -s, s};
        float[] texCoords = new float[48];
        byte[] indices = new byte[36];
        for (int f = 0; f < 6; f++) {
            float[] corners = {0, 0, 1, 0, 1, 1, 0, 1};
            System.arraycopy(corners, 0, texCoords, f * 8, 8);
            byte[] quad = {0, 1, 2, 0, 2, 3};
            for (int i = 0; i < 6; i++)
                indices[f * 6 + i] = (byte) (f * 4 + quad[i]);
        }
        vertexBuffer = MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(vertices.length * 4));
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        texCoordBuffer = MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(texCoords.length * 4));
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);
        indexBuffer = ByteBuffer.allocateDirect(indices.length);
        indexBuffer.put(indices);
        indexBuffer.position(0);

        int zenith = Color.rgb(70, 130, 200);
        int horizon = Color.rgb(200, 225, 245);
        int sea = Color.rgb(0, 97, 128);
        gl.glGenTextures(6, textures, 0);
        for (int f = 0; f < 6; f++) {
            // One column of 64 texels; the top half of a side runs from zenith to horizon
            Bitmap bmp = Bitmap.createBitmap(1, 64, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 64; y++) {
                int c = f == 4 ? zenith : f == 5 || y >= 32 ? sea : Color.rgb(
                        Color.red(zenith) + (Color.red(horizon) - Color.red(zenith)) * y / 31,
                        Color.green(zenith) + (Color.green(horizon) - Color.green(zenith)) * y / 31,
                        Color.blue(zenith) + (Color.blue(horizon) - Color.blue(zenith)) * y / 31);
                bmp.setPixel(0, y, c);
            }
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[f]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
            bmp.recycle();
        }
    }
}
