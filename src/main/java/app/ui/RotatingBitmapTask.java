/*
 * Animates a sprite centred in an offscreen bitmap the size of the default display. The sprite
 * cycles through three phases: rotation, brightness pulsing and saturation pulsing. run() switches
 * phase after a little over six seconds, checking the clock every 32 frames. Each phase clears the
 * bitmap to white and draws while holding the shared lock, so any other code using that lock is
 * kept out during a redraw. Each phase keeps its own frame counter. animationComplete becomes true
 * the first time the cycle returns to rotation. The loop runs until another thread clears running.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.WindowManager;

import com.evterix.pt_mobile.R;
import com.evterix.pt_mobile.TestG2DActivity;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class RotatingBitmapTask implements Runnable {
    /**
     * Supplied by the caller and held only around the clear-and-draw step of each frame.
     */
    public final Lock lock;

    // Bitmap rotation state
    public int rotationDegrees;
    public Bitmap frameBitmap;
    public Canvas canvas;
    public Bitmap spriteBitmap;

    // Reused for every frame
    public android.graphics.Matrix reusableMatrix;

    // Color saturation animation
    public float saturationLevel;
    public float saturationDelta;
    public android.graphics.ColorMatrix colorMatrix;
    public BitmapDrawable wrappedDrawable;

    // Scaling animation
    public float brightnessLevel;
    public float brightnessDelta;

    public int spriteOffsetX, spriteOffsetY;
    public int centerX, centerY;

    // Counters for rendered frames
    public long rotatedFrameCount;
    public long brightnessFrameCount;
    public long saturatedFrameCount;

    public boolean animationComplete;
    public volatile boolean running;

    public RotatingBitmapTask(TestG2DActivity activity, ReentrantLock lock) {
        this.lock = lock;

        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = (wm != null) ? wm.getDefaultDisplay() : null;
        // Without a window manager, a 1080x1920 bitmap is used instead.
        int screenWidth = (display == null) ? 1080 : display.getWidth();
        int screenHeight = (display == null) ? 1920 : display.getHeight();

        frameBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(frameBitmap);

        rotationDegrees = 0;
        reusableMatrix = new android.graphics.Matrix();  // Created once, reused
        rotatedFrameCount = 0L;
        brightnessFrameCount = 0L;
        saturatedFrameCount = 0L;
        animationComplete = false;

        spriteBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.rotate_me);
        centerX = spriteBitmap.getWidth() / 2;
        centerY = spriteBitmap.getHeight() / 2;

        // Centres the sprite; for example, on a 1080-wide screen a 200-wide sprite gets
        // spriteOffsetX = 540 − 100 = 440.
        spriteOffsetX = (screenWidth / 2) - centerX;
        spriteOffsetY = (screenHeight / 2) - centerY;

        wrappedDrawable = new BitmapDrawable(activity.getResources(), spriteBitmap);
        wrappedDrawable.setBounds(
                spriteOffsetX,
                spriteOffsetY,
                spriteOffsetX + spriteBitmap.getWidth(),
                spriteOffsetY + spriteBitmap.getHeight()
        );

        colorMatrix = new android.graphics.ColorMatrix();

        brightnessLevel = 1f;
        // Brightness starts at full and first moves downward, reversing outside 0.23–1.77.
        brightnessDelta = -0.007843138F;

        saturationLevel = 1f;
        // Saturation falls 0.02 per frame, so it goes from 1 to 0 in about 50 frames before
        // reversing.
        saturationDelta = -1f / 50.0f;
    }

    @Override
    public void run() {
        running = true;

        // Start of the current phase, reset on each phase change.
        long phaseStartTime = System.nanoTime();
        int renderMode = 0;
        int counter = 0;

        while (running) {

            switch (renderMode) {
                case 0: // Rotation animation
                    // Angles run 1 to 361 and then restart at 1, since 361 fails the test.
                    rotationDegrees = (rotationDegrees <= 360) ? rotationDegrees + 1 : 1;
                    reusableMatrix.reset();
                    // Rotates about the sprite's own centre first and then moves it to the screen
                    // offset; the other order would turn it about a different point.
                    reusableMatrix.setRotate(rotationDegrees, centerX, centerY);
                    reusableMatrix.postTranslate(spriteOffsetX, spriteOffsetY);

                    lock.lock();
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(spriteBitmap, reusableMatrix, null);
                    lock.unlock();

                    rotatedFrameCount++;
                    break;

                case 1: // Scaling animation
                    colorMatrix.reset();
                    // Scales red, green and blue by the current level and leaves alpha at 1; the
                    // level used here is the one from before this frame's step.
                    colorMatrix.setScale(brightnessLevel, brightnessLevel, brightnessLevel, 1f);
                    brightnessLevel += brightnessDelta;
                    // The bound is checked after the step, so the level can pass a limit by one
                    // step before it turns back.
                    if (brightnessLevel > 1.77 || brightnessLevel < 0.23) {
                        brightnessDelta *= -1;
                    }

                    android.graphics.ColorMatrixColorFilter colorFilter =
                            new android.graphics.ColorMatrixColorFilter(colorMatrix);
                    wrappedDrawable.setColorFilter(null);
                    wrappedDrawable.setColorFilter(colorFilter);

                    lock.lock();
                    canvas.drawColor(Color.WHITE);
                    wrappedDrawable.draw(canvas);
                    lock.unlock();

                    brightnessFrameCount++;
                    break;

                case 2: // Saturation animation
                    colorMatrix.reset();
                    colorMatrix.setSaturation(saturationLevel);
                    saturationLevel += saturationDelta;
                    // Like brightness, saturation can step slightly past 0 or 1 for one frame
                    // before the direction flips.
                    if (saturationLevel > 1 || saturationLevel < 0) {
                        saturationDelta *= -1;
                    }

                    android.graphics.ColorMatrixColorFilter saturationFilter =
                            new android.graphics.ColorMatrixColorFilter(colorMatrix);
                    wrappedDrawable.setColorFilter(null);
                    wrappedDrawable.setColorFilter(saturationFilter);

                    lock.lock();
                    canvas.drawColor(Color.WHITE);
                    wrappedDrawable.draw(canvas);
                    lock.unlock();

                    saturatedFrameCount++;
                    break;
            }

            counter++;

            // Checking time only every 32 frames means a phase runs up to 31 frames beyond the six
            // seconds.
            if (counter % 32 == 0) {
                long elapsedNanos = System.nanoTime() - phaseStartTime;
                double elapsedSeconds = elapsedNanos / 1000000000.0;

                if (elapsedSeconds > 6) {
                    renderMode++;
                    // Phases cycle 0 → 1 → 2 → 0.
                    renderMode = renderMode % 3;

                    // Set once, after all three phases have run, and never cleared.
                    if (!animationComplete && renderMode == 0) {
                        animationComplete = true;
                    }

                    phaseStartTime = System.nanoTime();
                }
            }
        }
    }
}
