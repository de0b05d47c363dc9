/*
 * Builds three tileable cloud textures and uploads them to OpenGL ES 1.x, all in the constructor,
 * so it must run while a GL context is current. For each layer it hashes a 32x32 grid of noise
 * values and wraps its borders. It then smooths the grid, sums four octaves of interpolated
 * samples into a 256x256 density map, and shapes the result with an exponential curve into alpha.
 * Each texture is uploaded with a full mipmap chain. The constructor also fills direct buffers for
 * a flat quad in the XZ plane and sets a height for each layer.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLUtils;


import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public final class CloudTextureGenerator {
    /**
     * One GL texture name per cloud layer, filled by glGenTextures.
     */
    public final int[] textureIds;
    public final float[] layerHeights;

    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;

    public final Random random;
    /**
     * Per layer, 32x32 smoothed noise values, 1024 floats each.
     */
    public final float[][] noiseGrids;
    /**
     * Per layer, 256x256 density values that the octave loop adds into; Java zero-fills them
     * first, so the sum starts at 0.
     */
    public final float[][] densityMaps;

    // Two triangles forming a quad in the XZ plane
    public static final float[] vertices = {
            -1.0F, 0.0F, 1.0F,
            1.0F, 0.0F, 1.0F,
            1.0F, 0.0F, -1.0F,

            -1.0F, 0.0F, 1.0F,
            1.0F, 0.0F, -1.0F,
            -1.0F, 0.0F, -1.0F
    };

    // Texture coordinates UV mapping
    public static final float[] texCoords = {
            0F, 1F, 1F, 1F, 1F, 0F,
            0F, 1F, 1F, 0F, 0F, 0F
    };

    public CloudTextureGenerator(GL10 gl) {
        noiseGrids = new float[3][1024];
        densityMaps = new float[3][256 * 256];

        // 18 floats (6 vertices × 3 coordinates) at 4 bytes each; the buffer is rewound after the
        // put so GL reads from the first vertex.
        vertexBuffer = MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(4 * 18));
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);

        // 12 floats (6 vertices × 2 UV values) at 4 bytes each.
        texCoordBuffer = MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(4 * 12));
        texCoordBuffer.put(texCoords);
        ((Buffer) texCoordBuffer).position(0);

        textureIds = new int[3];
        layerHeights = new float[3];

        // A fixed seed gives the same three textures on every run.
        random = new Random(777);
        gl.glGenTextures(3, textureIds, 0);

        for (int i = 0; i < 3; i++) {
            float[] gradientData = noiseGrids[i];
            float[][] gradient = new float[34][34];

            // A separate seed for each layer, so the three layers differ.
            int seed = random.nextInt();
            int hash;

            // Generate random noise values
            for (int x = 1; x < 33; x++) {
                for (int y = 1; y < 33; y++) {
                    hash = seed * 131 + (x * 57 + y);
                    hash = hash << 13 ^ hash;
                    // The mask keeps the hash non-negative, so the scaled part lies between 0 and
                    // about 2. One minus that lies between about -1 and 1, and the value ends up
                    // between about 0 and 256.
                    gradient[y][x] = (
                            1.0F - (0x7fffffff & (hash * hash * 15731 + 789221) * hash + 1376312589) * 9.313226e-10F
                    ) * 128F + 128F;
                }
            }

            // Copy edges for seamless wrapping
            for (int x = 1; x < 33; x++) {
                // Border rows and columns 0 and 33 copy the opposite inner edge, so the 3x3
                // smoothing below wraps around and the grid tiles without seams.
                gradient[0][x] = gradient[32][x];
                gradient[33][x] = gradient[1][x];
                gradient[x][0] = gradient[x][32];
                gradient[x][33] = gradient[x][1];
            }

            // Corner values
            gradient[0][0] = gradient[32][32];
            gradient[33][33] = gradient[1][1];
            gradient[0][33] = gradient[32][1];
            gradient[33][0] = gradient[1][32];

            // Smooth and flatten into a 32x32 grid
            for (int x = 1; x < 33; x++) {
                for (int y = 1; y < 33; y++) {
                    // The weights add up to 1 (1/4 + 4×1/8 + 4×1/16), so smoothing keeps the
                    // overall brightness of the noise.
                    float sum = gradient[y][x] / 4F +
                            (gradient[y + 1][x] + gradient[y - 1][x] +
                                    gradient[y][x + 1] + gradient[y][x - 1]) / 8F +
                            (gradient[y + 1][x + 1] + gradient[y + 1][x - 1] +
                                    gradient[y - 1][x + 1] + gradient[y - 1][x - 1]) / 16F;
                    gradientData[(y - 1) * 32 + (x - 1)] = sum;
                }
            }

            // texture is the same array that the smoothing loop just wrote through gradientData.
            float[] texture = noiseGrids[i];
            float[] heightMap = densityMaps[i];

            // Sum 4 octaves of interpolated noise
            for (int octave = 0; octave < 4; octave++) {
                // Scale 8, 4, 2, 1: octave 0 stretches one grid cell over 8 pixels, so 256 pixels
                // span the 32 cells once; octave 3 steps one cell per pixel and wraps eight times.
                double scale = Math.pow(2, 3 - octave);
                for (int x = 0; x < 256; x++) {
                    for (int y = 0; y < 256; y++) {
                        float xf = (float) (x * (1D / scale));
                        float yf = (float) (y * (1D / scale));

                        int x0 = (int) xf;
                        int y0 = (int) yf;
                        float xDiff = xf - x0;

                        // Taking indices modulo 32 sends cell 31's neighbour to cell 0, which
                        // keeps each octave tileable.
                        int gridX0 = x0 % 32;
                        int gridY0 = y0 % 32;
                        int gridX1 = (x0 + 1) % 32;
                        int gridY1 = (y0 + 1) % 32;

                        float corner00 = texture[gridX0 * 32 + gridY0];
                        float edgeY0 = MathUtil.lerp(texture[gridX1 * 32 + gridY0], corner00, xDiff, corner00);
                        float corner01 = texture[gridX0 * 32 + gridY1];
                        // Blends along x using xDiff, then blends that result along y using the
                        // fraction yf - y0.
                        float value = ((texture[gridX1 * 32 + gridY1] - corner01) * xDiff + corner01 - edgeY0)
                                * (yf - y0) + edgeY0;

                        // Octave weights 1, 1/2, 1/4, 1/8 add up to 1.875, so coarse noise
                        // dominates; the sum stays under about 1.875 × 256 = 480.
                        heightMap[y * 256 + x] += value / Math.pow(2D, octave);
                    }
                }
            }

            // Apply exponential transformation to create cloud shapes
            for (int pixel = 0; pixel < 65536; pixel++) {
                // Sums below 235 become 0 and show as clear sky; only peaks above it turn into
                // cloud.
                float value = heightMap[pixel] - 235F;
                if (value < 0.0F) {
                    value = 0.0F;
                }
                // Eases toward 255 without reaching it; for example, an excess of 20 gives 255 −
                // 255 × 0.95^20 ≈ 164.
                heightMap[pixel] = 255F - 255F * (float) Math.pow(0.95F, value);
            }

            // Create Android Bitmap from height data
            Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < 256; x++) {
                for (int y = 0; y < 256; y++) {
                    // Density is used both as alpha and as the gray level, so empty areas are
                    // fully transparent and dense areas are near-opaque white.
                    int alpha = (int) densityMaps[i][x * 256 + y];
                    int gray = alpha;
                    bitmap.setPixel(x, y, Color.argb(alpha, alpha, alpha, gray));
                }
            }

            // Upload texture to GPU with mipmaps
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[i]);
            // REPEAT wrapping relies on the tileable noise built above to hide seams.
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

            // Generate mipmaps
            if (bitmap != null) {
                int mipLevel = 0;
                // Uploads levels 0 to 8 (256 down to 1 pixel). Each smaller level is a filtered
                // half-size copy, and the previous bitmap is recycled once the copy exists.
                for (int size = bitmap.getHeight(); size >= 1; size /= 2) {
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, mipLevel, bitmap, 0);
                    // Stops at 1x1 so no zero-size bitmap is requested.
                    if (size == 1) {
                        break;
                    }
                    mipLevel++;
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size / 2, size / 2, true);
                    bitmap.recycle();
                    bitmap = scaled;
                }
                // Frees the last level uploaded, which the loop did not recycle.
                bitmap.recycle();
            }

            // Layers sit at heights 50, 55 and 60.
            layerHeights[i] = 50F + 5F * i;
        }
    }
}
