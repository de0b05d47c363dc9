package com.evterix.pt_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SplashScreen extends Activity {
	public GLSurfaceView glView ;
	
	public RelativeLayout rootLayout ;
	public RelativeLayout.LayoutParams rootParams ;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	
		 // Raw pixel size of the default display; every size and margin below is derived from
		 // these two values.
		 final Display display = getWindowManager().getDefaultDisplay();
		 int screenWidth = display.getWidth();
		 int screenHeight = display.getHeight();
		 
		 rootLayout = new RelativeLayout(this);
		 rootLayout.setBackgroundColor(Color.BLACK);
		 rootParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		 
		 String pt_version = "Unknown";
		 String title_string = getResources().getString(R.string.app_name) + " for Android\n";
		 
		 // Create a layout with the app logo
		 ImageView logoImageView = new ImageView(this);
		 logoImageView.setScaleType(ScaleType.FIT_XY);
		 logoImageView.setImageResource(R.drawable.logo);
		 int logoW, logoH, margin, highH;
		 // The logo is square and takes half the shorter side, so 1920x1080 in landscape gives a
		 // 540x540 logo.
		 if (screenWidth>screenHeight){
			 logoH = screenHeight /2;
			 logoW = logoH;
		 }else{
			 logoW = screenWidth /2;
			 logoH = logoW;
		 }
		 LayoutParams  logoImageLayout = new RelativeLayout.LayoutParams(logoW, logoH);
		 // The left margin centres the logo. For example, width 1080 gives a margin of 270 and a
		 // logo of 540.
		 margin = screenHeight/20;
		 // One twentieth of the height is used as the gap above the logo and again between the
		 // logo and the text, so a height of 1920 gives 96.
		 logoImageLayout.topMargin = margin;
		 logoImageLayout.leftMargin = (screenWidth - logoW)/2;
		 
		 // Create a layout with the text message
		 TextView helpTextView = new TextView(this);
		 helpTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		 Resources res = getResources();
		 PackageManager manager = this.getPackageManager();
		 // info stays null if the package lookup fails, and the version then reads "Unknown"
		 // instead of throwing.
		 PackageInfo info = null;
		 try {
			 info = manager.getPackageInfo(this.getPackageName(), 0);
		 } catch (NameNotFoundException e) {
			 e.printStackTrace();
		 }
		 title_string = title_string + res.getString(R.string.pt_version_label) + " ";
		 if(info !=null){
			 pt_version = info.versionName;
			 title_string = title_string + pt_version +"\n";
		 } else {
			 title_string = title_string + "Unknown\n";
		 }

		 StringBuilder stringBuilder = new StringBuilder(title_string);
		 stringBuilder.append("\n");
		 stringBuilder.append("https://www.vendor.example");
		 stringBuilder.append("\n");
		 stringBuilder.append("https://www.benchmarks.example");
		 stringBuilder.append("\n");
		 stringBuilder.append("\n");
		 stringBuilder.append("Copyright 2012-");
		 Calendar cal = Calendar.getInstance();
		 final int year = cal.get(Calendar.YEAR);
		 // The end year of the range never drops below a fixed floor year, so a device clock set
		 // in the past still prints that floor.
		 stringBuilder.append((year < 2022) ? "2022" : year);
		 stringBuilder.append("\n");
         stringBuilder.append("\n");
		 stringBuilder.append("Touch to Continue...");
		 title_string = stringBuilder.toString();

		 helpTextView.setText(title_string);
		 LayoutParams  helpTextLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		 highH = logoH;

		 // Places the text below the logo: margin, logo height, then a second margin, so margin 96
		 // and logo 540 give 732.
		 helpTextLayout.topMargin = (2*margin) + highH;

		 glView = new GLSurfaceView(this);
		 glView.setRenderer(new GlInfoRenderer());
		 // Two pixels high, so the surface takes almost no room but still gets a GL context for
		 // the renderer.
		 LayoutParams viewLP = new RelativeLayout.LayoutParams(screenWidth, 2);

		 rootLayout.addView(logoImageView, logoImageLayout);
		 rootLayout.addView(helpTextView, helpTextLayout);
		 // Added last, so it is drawn over the earlier children; every child is positioned from
		 // the top-left by its margins.
		 rootLayout.addView(glView, viewLP);
		 setContentView(rootLayout, rootParams);
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent e) {
		// Only ACTION_DOWN is consumed; every other action goes to the default handler.
		switch(e.getAction()){
			case MotionEvent.ACTION_DOWN:
			    // The target is given by action string, so Android resolves it through the
			    // manifest's intent filters.
			    startActivity(new Intent("com.evterix.pt_mobile.PerformanceTestMobile"));
		    	finish();
		    	return true;
		}
		
		return super.onTouchEvent(e);
	}
	
	/**
	 * Non-static inner class so it can call the activity's getSharedPreferences from the GL
	 * thread.
	 */
	public final class GlInfoRenderer implements GLSurfaceView.Renderer {
		public final Random random = new Random();
		
		@Override
		public final void onSurfaceCreated(final GL10 gl,final EGLConfig config) {
			gl.glClearColor(random.nextFloat(), random.nextFloat(), random.nextFloat(), 1.0f); 

			// Runs on the GL thread each time the surface is created, overwriting the four keys;
			// apply() writes in the background, so this thread is not blocked.
			SharedPreferences sp = getSharedPreferences("ptm", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = sp.edit();
			prefsEditor.putString("gpu_vendor", gl.glGetString(GL10.GL_VENDOR));
			prefsEditor.putString("gpu_renderer", gl.glGetString(GL10.GL_RENDERER));
			prefsEditor.putString("gpu_version", gl.glGetString(GL10.GL_VERSION));
			prefsEditor.putString("gpu_extensions", gl.glGetString(GL10.GL_EXTENSIONS));
			prefsEditor.apply();
		}

		@Override
		public final void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		}
		
		@Override
		public final void onDrawFrame(final GL10 gl) {
			gl.glClear(GLES20.GL_COLOR_BUFFER_BIT); 
		}
		
	}
     
}
