/*
 * Animates one looping explosion with fixed-function OpenGL ES. Each draw call advances time by
 * timeStep and then does one of three things: paints a growing flash quad, shows one cell of a 4x4
 * sprite sheet, or respawns the effect at a new random spot. The constructor fills three direct
 * native-order float buffers and uploads two textures, so it must run while a GL context is
 * current. Progress lives in time, frame and x, y, z between calls. draw casts gl to GL11 to read
 * the viewport and the current blend, depth and lighting flags.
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
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class ExplosionEffect {
    /**
     * Corners of a unit square centred on the origin in the XY plane, ordered for a four-vertex
     * triangle strip.
     */
    public static final float[] quadVertices = new float[]{-0.5f, -0.5f, 0.0f, -0.5f, 0.5f, 0.0f, 0.5f, -0.5f, 0.0f, 0.5f, 0.5f, 0.0f};
    /**
     * Full-texture UVs for the flash quad, in the same corner order as quadVertices.
     */
    public static final float[] quadUvs = new float[]{0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};
    /**
     * Holds 16 sheet cells × 4 corners × 2 floats = 128 floats, and cell f starts at float f * 8.
     * Cells advance by 0.25 in u across a row, then by 0.25 in v every four cells.
     */
    public static final float[] sheetUvs = new float[]{0.0f, 0.25f, 0.0f, 0.0f, 0.25f, 0.25f, 0.25f, 0.0f, 0.25f, 0.25f, 0.25f, 0.0f, 0.5f, 0.25f, 0.5f, 0.0f, 0.5f, 0.25f, 0.5f, 0.0f, 0.75f, 0.25f, 0.75f, 0.0f, 0.75f, 0.25f, 0.75f, 0.0f, 1.0f, 0.25f, 1.0f, 0.0f, 0.0f, 0.5f, 0.0f, 0.25f, 0.25f, 0.5f, 0.25f, 0.25f, 0.25f, 0.5f, 0.25f, 0.25f, 0.5f, 0.5f, 0.5f, 0.25f, 0.5f, 0.5f, 0.5f, 0.25f, 0.75f, 0.5f, 0.75f, 0.25f, 0.75f, 0.5f, 0.75f, 0.25f, 1.0f, 0.5f, 1.0f, 0.25f, 0.0f, 0.75f, 0.0f, 0.5f, 0.25f, 0.75f, 0.25f, 0.5f, 0.25f, 0.75f, 0.25f, 0.5f, 0.5f, 0.75f, 0.5f, 0.5f, 0.5f, 0.75f, 0.5f, 0.5f, 0.75f, 0.75f, 0.75f, 0.5f, 0.75f, 0.75f, 0.75f, 0.5f, 1.0f, 0.75f, 1.0f, 0.5f, 0.0f, 1.0f, 0.0f, 0.75f, 0.25f, 1.0f, 0.25f, 0.75f, 0.25f, 1.0f, 0.25f, 0.75f, 0.5f, 1.0f, 0.5f, 0.75f, 0.5f, 1.0f, 0.5f, 0.75f, 0.75f, 1.0f, 0.75f, 0.75f, 0.75f, 1.0f, 0.75f, 0.75f, 1.0f, 1.0f, 1.0f, 0.75f};
    public float angle;
    public final int[] textures;
    public FloatBuffer vertexBuffer;
    public FloatBuffer sheetUvBuffer;
    public FloatBuffer uvBuffer;
    /**
     * A fixed seed makes every instance produce the same spawn positions and delays.
     */
    public final Random random = new Random(777);
    public float scale;
    /**
     * Negative values are counted up to zero without drawing; 0 to 1 is the flash phase; later
     * values belong to the sprite-sheet phase.
     */
    public float time;
    public final float timeStep;
    public final int[] viewport;
    public float x;
    public float y;
    public float z;
    /**
     * Index of the next sprite-sheet cell, from 0 to 16; at 16 the effect waits for respawn.
     */
    public int frame = 0;

    public ExplosionEffect(Context context, GL10 gl) {
        // Allocates 12 floats × 4 bytes; native byte order is what GL expects for client-side
        // arrays.
        ByteBuffer bb = ByteBuffer.allocateDirect(48);
        bb.order(ByteOrder.nativeOrder());
        this.vertexBuffer = bb.asFloatBuffer();
        this.vertexBuffer.put(quadVertices);
        this.vertexBuffer.position(0);
        bb = ByteBuffer.allocateDirect(32);
        bb.order(ByteOrder.nativeOrder());
        this.uvBuffer = bb.asFloatBuffer();
        this.uvBuffer.put(quadUvs);
        this.uvBuffer.position(0);
        // Allocates 128 floats × 4 bytes to hold every cell of the sheet in one buffer.
        bb = ByteBuffer.allocateDirect(512);
        bb.order(ByteOrder.nativeOrder());
        this.sheetUvBuffer = bb.asFloatBuffer();
        this.sheetUvBuffer.put(sheetUvs);
        this.sheetUvBuffer.position(0);
        this.viewport = new int[4];
        // A width of 0 marks the viewport as not yet read, so the first draw queries it.
        this.viewport[2] = 0;
        this.textures = new int[2];
        this.timeStep = 0.25f;
        // Spawn ranges are x and z in [-140, 139] and y in [15, 34].
        this.x = (float) (this.random.nextInt(280) - 140);
        this.y = (float) (this.random.nextInt(20) + 15);
        this.z = (float) (this.random.nextInt(280) - 140);
        // textures[0] receives the flash image and textures[1] receives the 4x4 explosion sheet.
        gl.glGenTextures(2, this.textures, 0);
        InputStream in = context.getResources().openRawResource(R.raw.flash);
        Bitmap bmp = BitmapFactory.decodeStream(in);
        // A failed close is only printed; the decoded bitmap is still uploaded.
        try { in.close(); } catch (IOException e) { e.printStackTrace(); }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textures[0]);
        // The nearest-neighbour minifying filter samples level 0 only, so no mipmaps have to be
        // built.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        // Recycling is possible here because texImage2D has already copied the pixels into GL.
        bmp.recycle();
        in = context.getResources().openRawResource(R.raw.explosion_128px_sheet);
        bmp = BitmapFactory.decodeStream(in);
        try { in.close(); } catch (IOException e) { e.printStackTrace(); }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textures[1]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        bmp.recycle();
    }

    public final void draw(GL10 gl) {
        // The viewport width is cached after the first successful query and reused for the flash
        // scale.
        if (this.viewport[2] < 1) {
            ((GL11) gl).glGetIntegerv(GL11.GL_VIEWPORT, this.viewport, 0);
        }
        // Slots 0, 1 and 2 record blend, depth test and lighting as they were before this call.
        boolean[] enabled = new boolean[3];
        GL11 gl11 = (GL11) gl;
        gl11.glGetBooleanv(GL10.GL_BLEND, enabled, 0);
        gl11.glGetBooleanv(GL10.GL_DEPTH_TEST, enabled, 1);
        gl11.glGetBooleanv(GL10.GL_LIGHTING, enabled, 2);
        gl.glEnable(GL10.GL_BLEND);
        if (enabled[1]) {
            gl.glDisable(GL10.GL_DEPTH_TEST);
        }
        if (enabled[2]) {
            gl.glDisable(GL10.GL_LIGHTING);
        }
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // With time starting at 0, the first call reaches the last branch and draws sheet cell 0
        // at zero scale. The next three calls, at times 0.25, 0.5 and 0.75, draw the flash. From
        // time 1.0 on, each call draws sheet cells 1 to 15.
        if (this.time < 0.0f) {
            this.time += this.timeStep;
        } else if (this.time < 1.0f && this.time > 0.0f) {
            // Flash phase: a quad scaled with the viewport width
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textures[0]);
            // The flash grows with time and screen width; for example, width 800 at time 0.5 gives
            // 800 × 0.5 / 8 = 50.
            this.scale = ((float) this.viewport[2]) * (this.time / 8.0f);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.uvBuffer);
            gl.glPushMatrix();
            gl.glTranslatef(this.x, this.y, this.z);
            // Turns the quad about the vertical axis by angle, which this class never sets itself.
            gl.glRotatef(this.angle, 0.0f, 1.0f, 0.0f);
            gl.glScalef(this.scale, this.scale, 1.0f);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            gl.glPopMatrix();
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            this.time += this.timeStep;
        } else {
            // Time advances before the branch, so the sheet phase counts time even while cells are
            // drawn.
            this.time += this.timeStep;
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexBuffer);
            gl.glPushMatrix();
            gl.glTranslatef(this.x, this.y, this.z);
            if (this.frame < 16) {
                // Explosion phase: one frame of the 4x4 sprite sheet per call
                gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textures[1]);
                // Offsets the shared UV buffer to the current cell; for example, frame 5 starts at
                // float 40.
                this.sheetUvBuffer.position(this.frame * 8);
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.sheetUvBuffer);
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                gl.glPushMatrix();
                gl.glRotatef(this.angle, 0.0f, 1.0f, 0.0f);
                // Size grows linearly with the cell index: frame 4 gives 4 × 30 / 12 = 10, and
                // frame 0 is drawn at zero size.
                gl.glScalef((((float) this.frame) * 30.0f) / 12.0f, (((float) this.frame) * 30.0f) / 12.0f, 1.0f);
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                gl.glPopMatrix();
                this.frame++;
            } else {
                // Adds an extra random share of a step, from 0 to 0.9 × timeStep.
                this.time += this.timeStep * ((float) this.random.nextInt(10)) / 10.0f;
                // After cell 15, time is already 1.0 + 15 × 0.25 = 4.75, so the next call respawns
                // at once. The new position has x and z in [-100, 99] and y in [15, 34], and frame
                // and time restart at 0.
                if (this.time > 4.0f) {
                    this.x = (float) (this.random.nextInt(200) - 100);
                    this.y = (float) (this.random.nextInt(20) + 15);
                    this.z = (float) (this.random.nextInt(200) - 100);
                    this.time = 0.0f;
                    this.frame = 0;
                }
            }
            gl.glPopMatrix();
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
        // Blending is left disabled whatever its earlier state; depth test and lighting come back
        // on only if they were on before.
        gl.glDisable(GL10.GL_BLEND);
        if (enabled[1]) {
            gl.glEnable(GL10.GL_DEPTH_TEST);
        }
        if (enabled[2]) {
            gl.glEnable(GL10.GL_LIGHTING);
        }
    }
}
