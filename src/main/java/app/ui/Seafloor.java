/*
 * Builds a 300 × 300 wavy seafloor centred on the origin, stored as a flat triangle list with six
 * vertices per grid cell. A first pass lays out the flat grid with x, z and tiling texture
 * coordinates. A second pass lifts each vertex to heightAt and derives its normal from finite
 * differences. The arrays are then copied into direct native-order buffers, and a repeating
 * texture is uploaded, which needs a current GL context. The raw arrays stay available as fields
 * next to the buffers.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.evterix.pt_mobile.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class Seafloor {
    public float[] vertices;
    public float[] texCoords;
    public float[] normals;
    public int vertexCount;
    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    public FloatBuffer normalBuffer;
    public final int texture;

    public Seafloor(Context context, GL10 gl, int dim) {
        float scaleX;
        float scaleY;
        // dim counts grid points per side, so a cell is 300 / (dim - 1) wide; dim = 1 makes a
        // single 300-unit cell.
        if (dim == 1) {
            scaleX = 300.0f;
        } else {
            scaleX = 300.0f / ((float) (dim - 1));
        }
        if (dim == 1) {
            scaleY = 300.0f;
        } else {
            scaleY = 300.0f / ((float) (dim - 1));
        }
        // Space is allocated for dim × dim cells of six vertices, more than the (dim - 1)² cells
        // laid out. For dim = 11, 600 of 726 vertices are used, and the rest stay at the origin as
        // zero-area triangles.
        this.vertexCount = (dim * dim) * 3;
        this.vertexCount *= 2;
        this.vertices = new float[(this.vertexCount * 3)];
        this.texCoords = new float[(this.vertexCount * 2)];
        this.normals = new float[(this.vertexCount * 3)];
        float dx = scaleX;
        float dy = scaleY;
        float px = 0.0f;
        float py = 0.0f;
        int vi = 0;
        int ti = 0;
        int ni = 0;
        while (py < 300.0f) {
            px = 0.0f;
            while (px < 300.0f) {
                // Two triangles per grid cell
                for (int v = 0; v < 3 * 2; v++) {
                    // Corner order per cell: v0 (x, z), v1 (x+d, z+d), v2 (x+d, z), then v3 (x,
                    // z), v4 (x, z+d), v5 (x+d, z+d).
                    float tx = px + ((v == 1 || v == 2 || v == 5) ? dx : 0.0f);
                    float ty = py + ((v == 1 || v == 4 || v == 5) ? dy : 0.0f);
                    int i = vi + 1;
                    // Shifting by 150 centres the grid, giving x and z from -150 to 150; y is
                    // filled in by the height pass.
                    this.vertices[vi] = tx - 150.0f;
                    vi = i + 1;
                    this.vertices[i] = 0.0f;
                    i = vi + 1;
                    this.vertices[vi] = ty - 150.0f;
                    vi = i;
                    int ti2 = ti + 1;
                    // One texture repeat spans 30 units, so the image tiles ten times across the
                    // floor; this depends on GL_REPEAT below.
                    this.texCoords[ti] = tx / 30.0f;
                    ti = ti2 + 1;
                    this.texCoords[ti2] = ty / 30.0f;
                    int ni2 = ni + 1;
                    this.normals[ni] = 0.0f;
                    ni = ni2 + 1;
                    this.normals[ni2] = 1.0f;
                    ni2 = ni + 1;
                    this.normals[ni] = 0.0f;
                    ni = ni2;
                }
                px += dx;
            }
            py += dy;
        }
        for (int i3 = 0; i3 < this.vertexCount; i3++) {
            float vx = this.vertices[(i3 * 3) + 0];
            float vz = this.vertices[(i3 * 3) + 2];
            float dx2 = (0.0f + vx) - 1.0f;
            float dz2 = (0.0f + vz) - 1.0f;
            float va1x = 0.0f;
            // va1 steps one unit toward -z and va2 one unit toward -x, each carrying the change in
            // height.
            float va1y = heightAt(0.0f + vx, dz2) - heightAt(0.0f + vx, 0.0f + vz);
            float va1z = dz2 - (0.0f + vz);
            float va2x = dx2 - (0.0f + vx);
            float va2y = heightAt(dx2, 0.0f + vz) - heightAt(0.0f + vx, 0.0f + vz);
            float va2z = 0.0f;
            // The cross product works out to (h(x-1, z) - h, 1, h(x, z-1) - h). Because ny is
            // always 1, ln is at least 1 and the division never hits zero.
            float nx = (va1y * va2z) - (va1z * va2y);
            float ny = (va1z * va2x) - (va1x * va2z);
            float nz = (va1x * va2y) - (va1y * va2x);
            float ln = (float) Math.sqrt((double) (((nx * nx) + (ny * ny)) + (nz * nz)));
            // Unused zero entries get heightAt(0, 0), which is 0, so they stay at the origin.
            this.vertices[(i3 * 3) + 1] = heightAt(0.0f + vx, 0.0f + vz);
            this.normals[(i3 * 3) + 0] = nx / ln;
            this.normals[(i3 * 3) + 1] = ny / ln;
            this.normals[(i3 * 3) + 2] = nz / ln;
        }
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(this.vertices.length * 4);
        this.vertexBuffer = MathUtil.asNativeFloatBuffer(byteBuf);
        this.vertexBuffer.put(this.vertices);
        this.vertexBuffer.position(0);
        byteBuf = ByteBuffer.allocateDirect(this.texCoords.length * 4);
        this.texCoordBuffer = MathUtil.asNativeFloatBuffer(byteBuf);
        this.texCoordBuffer.put(this.texCoords);
        this.texCoordBuffer.position(0);
        byteBuf = ByteBuffer.allocateDirect(this.normals.length * 4);
        this.normalBuffer = MathUtil.asNativeFloatBuffer(byteBuf);
        this.normalBuffer.put(this.normals);
        this.normalBuffer.position(0);
        int[] texArr = new int[1];
        gl.glGenTextures(1, texArr, 0);
        this.texture = texArr[0];
        InputStream in = context.getResources().openRawResource(R.raw.seafloor);
        Bitmap bmp = BitmapFactory.decodeStream(in);
        try { in.close(); } catch (IOException e) { e.printStackTrace(); }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.texture);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Repeat wrapping is needed because texture coordinates run from 0 to 10.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        bmp.recycle();
    }

    // Terrain height as a sum of sine/cosine products
    public static float heightAt(float x, float z) {
        // Each term is a sine times a cosine of nearby frequencies, bounded by its factor. The
        // terms sum to at most 36 in magnitude, or 49 when the extra z < -75 term applies.
        float h = (float) (Math.sin((double) ((0.055f * x) + 0.0f)) * (Math.cos((double) ((0.051f * x) + 0.0f)) * 15.0d) + 0.0d);
        h += Math.sin((double) ((0.057f * z) + 0.0f)) * (Math.cos((double) ((0.053f * z) + 0.0f)) * 5.0d);
        h += Math.sin((double) ((0.105f * x) + 0.0f)) * (Math.cos((double) ((0.101f * x) + 0.0f)) * 3.0d);
        h += Math.sin((double) ((0.107f * z) + 0.0f)) * (Math.cos((double) ((0.103f * z) + 0.0f)) * 7.0d);
        h += Math.sin((double) ((0.255f * x) + 0.0f)) * (Math.cos((double) ((0.251f * x) + 0.0f)) * 5.0d);
        h += Math.sin((double) ((0.257f * z) + 0.0f)) * (Math.cos((double) ((0.253f * z) + 0.0f)) * 1.0d);
        // Adds a ridge that varies with both x and z, only in the band where z is below -75.
        if (z < -75.0f) {
            h += Math.cos((double) ((0.055f * x) + 0.0f)) * (Math.sin((double) ((0.051f * z) + 0.0f)) * 13.0d);
        }
        return h;
    }
}
