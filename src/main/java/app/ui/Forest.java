/*
 * Prepares the data for drawing textured tree quads. Its pieces are one shared two-triangle mesh,
 * three tree textures and an array of Tree records with seeded random size and tint. The
 * constructor needs a current GL context for the texture uploads. It leaves every tree at the
 * origin and yawDegrees unset, so placement is up to the caller. TreeDepthComparator sorts trees
 * by their projection on a horizontal direction.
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

public final class Forest {
    /**
     * Two triangles, six vertices in all, with x from -1 to 1 and y from 0 to 2, so the quad
     * stands on its base at y = 0.
     */
    public static final float[] treeVertices = new float[]{-1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 2.0f, 0.0f, -1.0f, 0.0f, 0.0f, 1.0f, 2.0f, 0.0f, -1.0f, 2.0f, 0.0f};
    /**
     * v is 1 at the base and 0 at the top, which flips the image to match the vertex order.
     */
    public static final float[] treeUvs = new float[]{0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};
    public float yawDegrees;
    public FloatBuffer vertexBuffer;
    public FloatBuffer uvBuffer;
    public final Tree[] trees;
    public final int[] textures;
    /**
     * Equals the requested tree count without any cap; the trees array has exactly this length.
     */
    public final int count;

    public static final class TreeDepthComparator implements Comparator<Tree> {
        public final float dirX;
        public final float dirZ;

        public TreeDepthComparator(float dirX, float dirZ) {
            this.dirX = dirX;
            this.dirZ = dirZ;
        }

        // Orders by projection onto the given direction, largest first
        @Override
        public final int compare(Tree t1, Tree t2) {
            // The arguments are swapped to sort descending; for direction (0, 1), a tree at z = 5
            // comes before one at z = 2.
            return Float.compare((t2.position[0] * this.dirX) + (t2.position[2] * this.dirZ), (t1.position[0] * this.dirX) + (t1.position[2] * this.dirZ));
        }
    }

    public static final class Tree {
        public float width;
        public float height;
        public final float[] position;
        public final float[] color;
        public int texture;

        public Tree() {
            this.width = 1.5f;
            this.height = 2.0f;
            this.position = new float[3];
            this.color = new float[4];
        }
    }

    public Forest(Context context, GL10 gl10, int treeCount) {
        Random r = new Random(777);
        this.count = treeCount;
        this.trees = new Tree[treeCount];
        // Allocates 18 floats × 4 bytes; the UV buffer below holds 12 floats × 4 bytes.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(72);
        this.vertexBuffer = MathUtil.asNativeFloatBuffer(byteBuf);
        this.vertexBuffer.put(treeVertices);
        this.vertexBuffer.position(0);
        byteBuf = ByteBuffer.allocateDirect(48);
        this.uvBuffer = MathUtil.asNativeFloatBuffer(byteBuf);
        this.uvBuffer.put(treeUvs);
        this.uvBuffer.position(0);
        this.textures = new int[3];
        gl10.glGenTextures(3, this.textures, 0);
        // Slot 0 takes tree2, slot 1 takes tree1, and slot 2 falls through to the default, tree3.
        for (int k = 0; k < 3; k += 1) {
            int tex = R.raw.tree3;
            switch (k) {
                case 0:
                    tex = R.raw.tree2;
                    break;
                case 1:
                    tex = R.raw.tree1;
                    break;
            }
            InputStream in = context.getResources().openRawResource(tex);
            Bitmap bmp = BitmapFactory.decodeStream(in);
            try { in.close(); } catch (IOException e) { e.printStackTrace(); }
            gl10.glBindTexture(GL10.GL_TEXTURE_2D, this.textures[k]);
            gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
            bmp.recycle();
        }
        for (int i = 0; i < this.count; i++) {
            this.trees[i] = new Tree();
            Forest forest = this;
            // nextInt spans the whole int range, so dividing by about 2.147e9 gives u in roughly
            // [-1, 1]. Width becomes 1.5 + 0.4u, from 1.1 to 1.9, and height becomes 2.0 + 0.6u,
            // from 1.4 to 2.6.
            forest.trees[i].width = (float) (((double) forest.trees[i].width) + (((double) ((float) r.nextInt())) * 0.4d / 2.147483647E9d));
            forest = this;
            forest.trees[i].height = (float) (((double) forest.trees[i].height) + (((double) ((float) r.nextInt())) * 0.6d / 2.147483647E9d));
            forest = this;
            // Red is (190u + 5) / 255 for a fresh u in about [-1, 1]; for example, u = 0.5 gives
            // 100 / 255 ≈ 0.39.
            forest.trees[i].color[0] = (((190.0f * ((float) r.nextInt())) / 2.1474836E9f) + 5.0f) / 255.0f;
            forest = this;
            // Green uses the same form with an offset of 65; u = 0.5 gives 160 / 255 ≈ 0.63. Blue
            // stays 0 and alpha 1.
            forest.trees[i].color[1] = (((190.0f * ((float) r.nextInt())) / 2.1474836E9f) + 65.0f) / 255.0f;
            this.trees[i].color[2] = 0.0f;
            this.trees[i].color[3] = 1.0f;
            this.trees[i].position[0] = 0.0f;
            this.trees[i].position[1] = 0.0f;
            this.trees[i].position[2] = 0.0f;
            // Textures cycle with the index, so trees 0, 3, 6 and so on share textures[0].
            this.trees[i].texture = this.textures[i % 3];
        }
    }
}
