/*
 * Runs a 3D test screen on a GLSurfaceView using OpenGL ES 2.0, drawing through RendererWrapper.
 * onCreate builds the surface only when the device reports ES 2.0 or looks like an emulator.
 * rendererReady records that outcome, so the pause and resume hooks touch the view only once it
 * exists. Backing out returns a canceled result for test index 0 with a score of -1.
 */
package com.evterix.pt_mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import app.ui.BenchmarkTestRunner;

public class G3DOpenGLES20 extends Activity {

	/**
	 * Guesses an emulator from the Build fingerprint prefix or from marker text in the model name.
	 */
	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86");
	}

	public GLSurfaceView surfaceView;
	public boolean rendererReady;

	@Override
	public final void onBackPressed() {
		// The extras identify request 5 and test 0, and -1 stands for no score.
		Intent data = new Intent();
		data.putExtra("RequestCode", 5);
		data.putExtra("TestIdx", 0);
		data.putExtra("TestName", BenchmarkTestRunner.TEST_NAMES[0]);
		data.putExtra("Results", (double)-1);
		setResult(RESULT_CANCELED, data);
		super.onBackPressed();
	}
	
    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // 0x20000 encodes ES 2.0, with the major version in the upper 16 bits. Emulators count as
        // supported regardless of what they report.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000 || isEmulator();

        if (supportsEs2) {
            surfaceView = new GLSurfaceView(this);
            if (isEmulator()) {
                // Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no
                // stencil buffer.
                surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            }
            surfaceView.setEGLContextClientVersion(2);
            surfaceView.setRenderer(new RendererWrapper());
            rendererReady = true;
            setContentView(surfaceView);
        } else {
            // Without ES 2.0 no content view is set and rendererReady stays false.
            Toast.makeText(G3DOpenGLES20.this, "This device does not support OpenGL ES 2.0.",
                    Toast.LENGTH_LONG).show();
        }
        
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (rendererReady) {
            surfaceView.onPause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (rendererReady) {
            surfaceView.onResume();
        }
    }
}
