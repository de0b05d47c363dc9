package host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A stand-in for GLSurfaceView's GL thread and EGL context, which Robolectric does not run. The
 * renderer runs on the main looper against a StandInGL: onSurfaceCreated and onSurfaceChanged when
 * the surface comes, then, while resumed, onDrawFrame once a display refresh (16 ms of the
 * looper's clock, or as long as the frame really took when longer). Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurface extends ShadowSurface {
    private final Handler main = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    private GL10 gl;
    private boolean hasSurface;
    private boolean paused;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!hasSurface || paused) return;
            long start = System.nanoTime();
            renderer.onDrawFrame(gl);
            main.postDelayed(this, Math.max(16, (System.nanoTime() - start) / 1000000));
        }
    };

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        gl = StandInGL.create();
        renderer.onSurfaceCreated(gl, null);
        hasSurface = true;
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        renderer.onSurfaceChanged(gl, width, height);
        main.removeCallbacks(frame);
        main.post(frame);
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        main.removeCallbacks(frame);
    }

    @Implementation
    protected void onPause() {
        paused = true;
        main.removeCallbacks(frame);
    }

    @Implementation
    protected void onResume() {
        paused = false;
        if (hasSurface) {
            main.removeCallbacks(frame);
            main.post(frame);
        }
    }
}
