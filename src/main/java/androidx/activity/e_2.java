package androidx.activity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The app's own small helpers, kept under the package and name its callers use.
 */
public final class e_2 {

    /* A direct byte buffer in native order, seen as floats. */
    public static FloatBuffer k(ByteBuffer bb) {
        return bb.order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /* Linear step: (a - b) * c + d. */
    public static float f(float a, float b, float c, float d) {
        return (a - b) * c + d;
    }

    /* Adds the weighted reciprocal c / (a * b) to d. */
    public static double e(double a, double b, double c, double d) {
        return d + c / (a * b);
    }
}
