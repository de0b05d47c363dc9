/*
 * Holds a pool of at most 500 particles and one shared quad mesh. The quad is textured with a
 * single cell of the explosion sprite sheet. The constructor needs a current GL context for the
 * texture upload. resetParticle gives a particle a fresh random velocity and life at local
 * coordinates (0, 0, 0). Motion, ageing, drawing, origin and yawDegrees are all handled outside
 * this class. ParticleDepthComparator sorts particles by their projection on a horizontal
 * direction, largest first.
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
import java.util.Comparator;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public final class ParticleSystem {
    public static final float[] quadVertices = new float[]{-0.5f, -0.5f, 0.0f, -0.5f, 0.5f, 0.0f, 0.5f, -0.5f, 0.0f, 0.5f, 0.5f, 0.0f};
    /**
     * Maps the quad to the sheet cell spanning 0.75 to 1 in both u and v, in the same corner order
     * as the vertices.
     */
    public static final float[] quadUvs = new float[]{0.75f, 1.0f, 0.75f, 0.75f, 1.0f, 1.0f, 1.0f, 0.75f};
    public FloatBuffer vertexBuffer;
    public FloatBuffer uvBuffer;
    public Random random;
    public Particle[] particles;
    public float yawDegrees;
    public float[] origin;
    public final int count;
    public int[] textures;

    public static final class ParticleDepthComparator implements Comparator<Particle> {
        public final float dirX;
        public final float dirZ;

        public ParticleDepthComparator(float dirX, float dirZ) {
            this.dirX = dirX;
            this.dirZ = dirZ;
        }

        // Orders by projection onto the given direction, largest first
        @Override
        public final int compare(Particle p1, Particle p2) {
            return Float.compare((p2.position[0] * this.dirX) + (p2.position[2] * this.dirZ), (p1.position[0] * this.dirX) + (p1.position[2] * this.dirZ));
        }
    }

    public static final class Particle {
        public final float[] position = new float[3];
        public final float[] velocity = new float[3];
        public final float[] acceleration = new float[3];
        public float life;

        public Particle() {
        }
    }

    public ParticleSystem(Context context, GL10 gl, int particleCount) {
        // Requests above 500 are cut to 500; count and the particle array use the capped value.
        if (particleCount > 500) {
            this.count = 500;
        } else {
            this.count = particleCount;
        }
        this.textures = new int[1];
        this.origin = new float[3];
        // A fixed seed means every system starts with the same velocities and lifetimes.
        this.random = new Random(777);
        this.particles = new Particle[this.count];
        for (int i = 0; i < this.count; i++) {
            this.particles[i] = new Particle();
            resetParticle(this.particles[i]);
            // Overrides the 50 to 99 life chosen by resetParticle with 0.1 for each particle's
            // first run.
            this.particles[i].life = 0.1f;
        }
        gl.glGenTextures(1, this.textures, 0);
        InputStream in = context.getResources().openRawResource(R.raw.explosion_128px_sheet);
        Bitmap bmp = BitmapFactory.decodeStream(in);
        try { in.close(); } catch (IOException e) { e.printStackTrace(); }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textures[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        bmp.recycle();
        ByteBuffer bb = ByteBuffer.allocateDirect(48);
        this.vertexBuffer = MathUtil.asNativeFloatBuffer(bb);
        this.vertexBuffer.put(quadVertices);
        this.vertexBuffer.position(0);
        bb = ByteBuffer.allocateDirect(32);
        this.uvBuffer = MathUtil.asNativeFloatBuffer(bb);
        this.uvBuffer.put(quadUvs);
        this.uvBuffer.position(0);
    }

    /**
     * Velocity x and y fall in [0, 0.3) and z in [-1, -0.7), so particles start out mainly toward
     * negative z. Acceleration is zeroed.
     */
    public final void resetParticle(Particle particle) {
        particle.acceleration[2] = 0.0f;
        particle.acceleration[1] = 0.0f;
        particle.acceleration[0] = 0.0f;
        particle.velocity[0] = this.random.nextFloat() * 0.3f;
        particle.velocity[1] = this.random.nextFloat() * 0.3f;
        particle.velocity[2] = (this.random.nextFloat() * 0.3f) - 1.0f;
        particle.position[0] = 0.0f;
        particle.position[1] = 0.0f;
        particle.position[2] = 0.0f;
        // The remainder by 50 plus 50 gives a whole-number life from 50 to 99.
        particle.life = (float) ((this.random.nextInt(Integer.MAX_VALUE) % 50) + 50);
    }
}
