/*
 * Draws random shapes into an offscreen bitmap the size of the default display, in a loop, until
 * another thread clears running. Each pass draws a rectangle, an oval, a line, a cubic curve and a
 * filled, outlined star. Positions are read in turn from a precomputed table of 10,000 random
 * points. Sizes, offsets and colours are drawn again from the same seeded Random at construction
 * and every 32 frames. translucent chooses alpha 128 or 255 for every paint.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Display;
import android.view.WindowManager;

import com.evterix.pt_mobile.TestG2DActivity;

import java.util.Random;

public final class ShapeDrawingTask implements Runnable {
    public Bitmap buffer;
    public Canvas canvas;
    public final boolean translucent;

    /**
     * Interleaved x,y pairs: 20,000 ints hold 10,000 points inside the screen.
     */
    public int[] coords;
    public Random random;
    public int index;

    public Paint fillPaint;
    public int rectWidth, rectHeight;

    public RectF rectF;
    public Paint ovalPaint;
    public int ovalWidth, ovalHeight;

    public Paint linePaint;
    public int lineDx, lineDy;

    public Path curvePath;
    public Paint strokePaint;
    public int curveDx, curveDy;

    public Path starPath;
    public Paint starStrokePaint;

    public volatile boolean running;
    public long frameCount;

    public ShapeDrawingTask(TestG2DActivity activity, boolean translucent) {
        this.index = 0;
        this.translucent = translucent;
        this.frameCount = 0;

        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        buffer = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(buffer);

        // Fixed seed: the points and every later size and colour choice repeat identically on each
        // run.
        random = new Random(777L);
        coords = new int[20000];

        // The length − 1 bound keeps i + 1 inside the array.
        for (int i = 0; i < coords.length - 1; i += 2) {
            coords[i] = random.nextInt(screenWidth);
            coords[i + 1] = random.nextInt(screenHeight);
        }

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        rectF = new RectF();

        ovalPaint = new Paint();
        ovalPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(2);

        curvePath = new Path();
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);

        // Create star (5-pointed) using points
        starPath = new Path();
        starPath.reset();
        // Outer points of the star
        int starSize = 30;
        starPath.moveTo(starSize, 0);           // Top point
        starPath.lineTo(starSize + 20, starSize + 30);  // Bottom-right point
        starPath.lineTo(0, starSize - 10);      // Left point
        starPath.lineTo(starSize + 30, starSize - 10);  // Right point
        starPath.lineTo(starSize - 20, starSize + 30);  // Bottom-left point
        starPath.lineTo(starSize, 0);           // Back to top

        starStrokePaint = new Paint();
        starStrokePaint.setStyle(Paint.Style.STROKE);

        randomizeShapes();
    }

    public void randomizeShapes() {
        // Sizes fall in 25–44 pixels.
        rectWidth = 25 + random.nextInt(20);
        rectHeight = 25 + random.nextInt(20);

        ovalWidth = 25 + random.nextInt(20);
        ovalHeight = 25 + random.nextInt(20);

        // Line offsets fall in −90 to 89 on each axis.
        lineDx = random.nextInt(180) - 90;
        lineDy = random.nextInt(180) - 90;

        // Curve offsets fall in −30 to 29.
        curveDx = random.nextInt(60) - 30;
        curveDy = random.nextInt(60) - 30;

        // Colour channels come from nextInt(255), so each is 0–254.
        int alpha = translucent ? 128 : 255;
        int fillColor = Color.argb(alpha,
                random.nextInt(255),
                random.nextInt(255),
                random.nextInt(255));

        fillPaint.setColor(fillColor);
        ovalPaint.setColor(Color.argb(alpha,
                random.nextInt(255),
                random.nextInt(255),
                random.nextInt(255)));

        linePaint.setColor(Color.argb(alpha,
                random.nextInt(255),
                random.nextInt(255),
                random.nextInt(255)));

        strokePaint.setColor(Color.argb(alpha,
                random.nextInt(255),
                random.nextInt(255),
                random.nextInt(255)));

        // Set star stroke color to match line color
        starStrokePaint.setColor(linePaint.getColor());
    }

    @Override
    public void run() {
        running = true;
        while (running) {
            // Get rect, oval, line and curve coordinates
            int r0x = coords[index++];
            int r0y = coords[index++];

            int o0x = coords[index++];
            int o0y = coords[index++];

            int l0x = coords[index++];
            int l0y = coords[index++];

            int c0x = coords[index++];
            int c0y = coords[index++];

            // Draw rectangle, oval and line
            canvas.drawRect(r0x, r0y, r0x + rectWidth, r0y + rectHeight, fillPaint);

            rectF.set(o0x, o0y, o0x + ovalWidth, o0y + ovalHeight);
            canvas.drawOval(rectF, ovalPaint);

            canvas.drawLine(l0x, l0y, l0x + lineDx, l0y + lineDy, linePaint);

            // Draw curve
            curvePath.reset();
            curvePath.moveTo(c0x, c0y);
            // The curve runs from (c0x, c0y) to (c0x+dx, c0y+dy), with control points mirrored
            // across x; for example, dx = 10 and dy = −5 give controls (c0x−10, c0y+5) and
            // (c0x+10, c0y+5).
            curvePath.cubicTo(c0x - curveDx, c0y - curveDy, c0x + curveDx, c0y - curveDy, c0x + curveDx, c0y + curveDy);

            canvas.drawPath(curvePath, strokePaint);

            // Draw star polygon at line position
            starPath.offset(l0x, l0y);
            // Filled with the oval colour and outlined in the line colour.
            canvas.drawPath(starPath, ovalPaint);
            canvas.drawPath(starPath, starStrokePaint);
            starPath.offset(-l0x, -l0y);  // Reset offset

            // Randomize shapes every 32 frames
            frameCount++;
            // Every 32 frames the sizes, offsets and colours change, and the random stream moves
            // on.
            if (frameCount % 32 == 0) {
                randomizeShapes();
            }

            // Reset index when reaching end of array
            if (index >= coords.length - 8) {
                index = 0;
            }
        }
    }
}
