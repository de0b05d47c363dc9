/*
 * The onCreate method copies the intent extras into the static fields, so the values stay in place
 * for later instances. The frame runnable is posted every 16 ms from onResume and removed in
 * onPause. The rate is measured from the first frame and passed to TestComplete once, after which
 * frames stop. For example, 1800 frames in 30000 ms gives 60.
 */
package com.company.product;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.util.Random;

/**
 * A stand-in for the Unity player activity of the asteroid test (the engine is not part of this
 * build). It takes the same intent extras, draws NumAsteroids asteroids (with smoke trails when
 * EnableSmoke) into an off-screen frame once per display refresh for TestDuration seconds, then
 * calls TestComplete with the frames per second it measured. Back calls QuitUnity.
 */
public abstract class OverrideUnityActivity extends Activity {
    public static int NumAsteroids = 500;
    public static int TestDuration = 30;
    public static boolean EnableSmoke = true;
    public static int QualityLevel = 2;
    public static int RenderOffScreen = 1;

    public abstract void TestComplete(float result);

    public abstract void QuitUnity();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView view;
    private Bitmap frameBitmap;
    private float[] asteroids;
    private final Paint rockPaint = new Paint();
    private final Paint smokePaint = new Paint();
    private long startMillis = -1;
    private int frames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        NumAsteroids = intent.getIntExtra("NumAsteroids", NumAsteroids);
        TestDuration = intent.getIntExtra("TestDuration", TestDuration);
        EnableSmoke = intent.getBooleanExtra("EnableSmoke", EnableSmoke);
        QualityLevel = intent.getIntExtra("QualityLevel", QualityLevel);
        RenderOffScreen = intent.getIntExtra("RenderOffScreen", RenderOffScreen);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        frameBitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        // x, y, dx, dy and radius per asteroid, seeded so every run flies the same field
        Random random = new Random(777);
        asteroids = new float[NumAsteroids * 5];
        for (int i = 0; i < asteroids.length; i += 5) {
            asteroids[i] = random.nextFloat() * dm.widthPixels;
            asteroids[i + 1] = random.nextFloat() * dm.heightPixels;
            asteroids[i + 2] = random.nextFloat() * 6 - 3;
            asteroids[i + 3] = random.nextFloat() * 6 - 3;
            asteroids[i + 4] = 2 + random.nextFloat() * 8;
        }
        rockPaint.setAntiAlias(QualityLevel > 0);
        rockPaint.setColor(Color.rgb(150, 130, 110));
        smokePaint.setColor(Color.argb(60, 200, 200, 200));
        view = new ImageView(this);
        view.setImageBitmap(frameBitmap);
        setContentView(view);
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (startMillis < 0)
                startMillis = SystemClock.uptimeMillis();
            Canvas canvas = new Canvas(frameBitmap);
            canvas.drawColor(Color.BLACK);
            int w = frameBitmap.getWidth(), h = frameBitmap.getHeight();
            for (int i = 0; i < asteroids.length; i += 5) {
                asteroids[i] = (asteroids[i] + asteroids[i + 2] + w) % w;
                asteroids[i + 1] = (asteroids[i + 1] + asteroids[i + 3] + h) % h;
                if (EnableSmoke)
                    canvas.drawCircle(asteroids[i] - 2 * asteroids[i + 2], asteroids[i + 1] - 2 * asteroids[i + 3], asteroids[i + 4], smokePaint);
                canvas.drawCircle(asteroids[i], asteroids[i + 1], asteroids[i + 4], rockPaint);
            }
            view.invalidate();
            frames++;
            long elapsed = SystemClock.uptimeMillis() - startMillis;
            if (elapsed >= TestDuration * 1000L)
                TestComplete(frames * 1000.0f / elapsed);
            else
                handler.postDelayed(this, 16);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(frame, 16);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(frame);
    }

    @Override
    public void onBackPressed() {
        QuitUnity();
    }
}
