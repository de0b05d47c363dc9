package app.ui;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The app's own small helpers for GL buffers and score sums.
 */
public final class MathUtil {

    /* A direct byte buffer in native order, seen as floats. */
    public static FloatBuffer asNativeFloatBuffer(ByteBuffer buffer) {
        return buffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /* Linear step: (to - from) * t + base. */
    public static float lerp(float to, float from, float t, float base) {
        return (to - from) * t + base;
    }

    /* Adds the weighted reciprocal numerator / (value * weight) to sum. */
    public static double addWeightedReciprocal(double value, double weight, double numerator, double sum) {
        return sum + numerator / (value * weight);
    }
}
