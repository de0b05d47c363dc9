/*
 * Loads a helicopter mesh from the asset heli2.obj and one OpenGL texture from raw resource t50,
 * and holds three 4x4 matrix buffers plus a lead matrix. The constructor issues GL calls, so it
 * has to run on the thread that owns the current GL context.
 */
package com.evterix.pt_mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import app.ui.ModelRenderer;
import app.ui.ObjLoader;

public final class HelicopterRenderer {

    /**
     * Holds 16 floats, one 4x4 matrix.
     */
    public static final class MatrixHolder {
        public final float[] matrix = new float[16];
    }

    public final int textureId;
    public final float[] leadMatrix;

    public final MatrixHolder[] matrices;
    /**
     * Stays null when heli2.obj cannot be read; the error is logged under the tag "PT".
     */
    public ModelRenderer model = null;

    public HelicopterRenderer(Context ctx, GL10 gl) {
        this.matrices = new MatrixHolder[3];

        for (int i = 0; i < 3; ++i) {
            this.matrices[i] = new MatrixHolder();
        }

        this.leadMatrix = new float[16];

        AssetManager am = ctx.getAssets();
        try {
            this.model = ObjLoader.parseObj(am.open("heli2.obj"));
        } catch (IOException e) {
            e.printStackTrace();
            Log.v("PT", "exception " + e);
        }

        int[] textures = new int[1];
        InputStream in = ctx.getResources().openRawResource(R.raw.t50);
        Bitmap bm = BitmapFactory.decodeStream(in);
        try { in.close(); } catch (IOException e) { e.printStackTrace(); }

        // Writes one new texture name into textures[0].
        gl.glGenTextures(1, textures, 0);
        this.textureId = textures[0];

        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
        // Nearest filtering when shrinking, linear when enlarging, and edge clamping on both axes.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        // Uploads the bitmap to mip level 0 of the bound texture. GL keeps its own copy, so the
        // bitmap can be recycled right after.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bm, 0);
        bm.recycle();
    }
}
