/*
 * Passes each GLSurfaceView renderer callback straight to a native method: surface creation, size
 * changes with width and height, and each frame draw. The static block loads both libraries when
 * the class is first initialised, before any native method can run.
 */
package com.evterix.pt_mobile;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RendererWrapper implements GLSurfaceView.Renderer {

    static {
        System.loadLibrary("G3DOpenGLES20");
        System.loadLibrary("G3DOpenGLES20Native" );
    }

    public native void on_surface_created();
    public native void on_surface_changed(int w, int h);
    public native void on_draw_frame();

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        on_surface_created();
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int w, int h) {
        on_surface_changed(w, h);
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        on_draw_frame();
    }
}
