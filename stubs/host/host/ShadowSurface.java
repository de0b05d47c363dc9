/*
 * Each shadowed view owns one Holder whose bitmap stands for the surface. create and destroy
 * return early when the surface already exists or is already gone, so repeated attaches or
 * detaches are reported once, and a zero size falls back to the display's.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

/**
 * A stand-in for the display surface behind a SurfaceView, which Robolectric does not give. After
 * the view is attached and laid out its holder reports the surface created and changed (the view's
 * size); lockCanvas draws on a bitmap of that size; detaching reports the surface destroyed.
 * Registered for every test and the start command in src/test/resources/robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowSurface extends ShadowView {
    @RealObject
    protected SurfaceView surfaceView;
    private final Holder holder = new Holder();
    private boolean listening;

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        if (!listening) {
            listening = true;
            surfaceView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    holder.destroy();
                }
            });
        }
        // Posted, so it runs after this layout pass, as a window's surface comes
        surfaceView.post(() -> holder.create(surfaceView.getWidth(), surfaceView.getHeight()));
    }

    final class Holder implements SurfaceHolder {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private volatile Bitmap bitmap;

        void create(int width, int height) {
            if (bitmap != null) return;
            DisplayMetrics dm = surfaceView.getResources().getDisplayMetrics();
            width = width > 0 ? width : dm.widthPixels;
            height = height > 0 ? height : dm.heightPixels;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (Callback c : callbacks) c.surfaceCreated(this);
            for (Callback c : callbacks) c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
        }

        void destroy() {
            if (bitmap == null) return;
            for (Callback c : callbacks) c.surfaceDestroyed(this);
            bitmap = null;
        }

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }

        @Override
        public Canvas lockCanvas() {
            Bitmap b = bitmap;
            return b == null ? null : new Canvas(b);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override public void unlockCanvasAndPost(Canvas canvas) { }

        @Override
        public Rect getSurfaceFrame() {
            Bitmap b = bitmap;
            return b == null ? new Rect() : new Rect(0, 0, b.getWidth(), b.getHeight());
        }

        /**
         * Unlike a real SurfaceHolder, which returns the view's Surface, this one always gives
         * null.
         */
        @Override public Surface getSurface() { return null; }
    }
}
