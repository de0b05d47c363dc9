/*
 * Fills an offscreen bitmap the size of the default display by drawing the car image again and
 * again in a grid of tiles. Tiles go left to right and then down a row. After each full pass over
 * the screen, the tile scale grows by ten percent and tiling starts again at the top-left corner.
 * run() loops until another thread clears running, and counts every tile drawn in frameCount.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

import com.evterix.pt_mobile.R;
import com.evterix.pt_mobile.TestG2DActivity;

public final class CarTilingTask implements Runnable {
    /**
     * Set to true when run() starts; the loop only ends when another thread sets it to false.
     */
    public volatile boolean running;

    public Bitmap buffer;
    public Canvas canvas;

    public Bitmap carBitmap;
    public Rect destRect;

    public int screenWidth, screenHeight;
    public int offsetX, offsetY;
    public int stepX, stepY;

    public float scale;
    public long frameCount;
    public boolean wrapped;

    public CarTilingTask(TestG2DActivity activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();

        buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(buffer);

        carBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.car);
        destRect = new Rect();

        frameCount = 0L;
        wrapped = false;

        scale = 0.1f;
        offsetX = 0;
        offsetY = 0;
        // Tile size is the decoded car size times scale, truncated to int; for example, a
        // 200-pixel-wide car at scale 0.1 gives stepX = 20.
        stepX = (int) (scale * carBitmap.getWidth());
        stepY = (int) (scale * carBitmap.getHeight());

        screenWidth = width;
        screenHeight = height;
    }

    @Override
    public void run() {
        running = true;

        while (running) {
            // Update destination rectangle for current car tile
            destRect.set(offsetX, offsetY,
                    Math.max(offsetX, offsetX + stepX),
                    Math.max(offsetY, offsetY + stepY));

            // Draw car tile
            canvas.drawBitmap(carBitmap, null, destRect, null);
            // Counts tiles drawn, not full screens.
            frameCount++;

            // Move to next tile position
            offsetX += stepX;
            // Moving past the right edge starts the next row at x = 0, one tile height lower.
            if (offsetX >= screenWidth) {
                offsetX = 0;
                offsetY += stepY;
                // Reaching the bottom ends a pass: restart at the top and enlarge the tiles.
                if (offsetY >= screenHeight) {
                    offsetY = 0;
                    // From 0.1, growing by 1.1 per pass goes past 5 after about 42 passes, because
                    // 1.1^42 is just over 50.
                    scale *= 1.1f;
                    if (scale > 5f) {
                        // Stays true once set, which records that at least one full cycle of
                        // scales has finished.
                        wrapped = true;
                        scale = 0.1f;
                    }
                    // Tile steps are recomputed only at the end of a pass, so every tile in one
                    // pass has the same size.
                    stepX = (int) (scale * carBitmap.getWidth());
                    stepY = (int) (scale * carBitmap.getHeight());
                }
            }
        }
    }
}
