package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.evterix.pt_mobile.Global;
import com.evterix.pt_mobile.R;
import com.evterix.pt_mobile.TestG2DActivity;

import java.util.Random;

/**
 * Draws rows of trees, with an animal on some steps, onto an offscreen bitmap until running is
 * cleared. Each row moves right, then drops and grows by 10%. Once a row passes the lower limit,
 * the cycle restarts small.
 */
public final class AnimatedBackground implements Runnable {
	public Bitmap buffer;
	public Canvas canvas;
	public Paint skyPaint;
	public Rect skyRect;
	public Paint groundPaint;
	public Rect fullRect;
	public Picture treesPicture, elephantPicture, monkeyPicture, lionPicture, hippoPicture, animalPicture;
	public Rect elephantRect, monkeyRect, lionRect, hippoRect, animalRect;
	
	public volatile boolean running;
	public boolean cycleDone;  // Set to true once a full animation cycle is complete

	public Random random;
	public int screenWidth;
	public int screenHeight;
	public int offsetX;
	public int offsetY;
	public int baseY;
	public int jitterRange;
	public boolean needsRedraw;
	
	// stepX is the distance we move on the x-axis each frame
	// scale is the size of the images, starting small and growing
	// as they come toward the screen.
	public int stepX;
	public float scale;

	// Number of pictures drawn
	public long frameCount = 0;

	public AnimatedBackground(TestG2DActivity activity) {
		// Determine the size of the screen

		WindowManager wm = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		int x = display.getWidth();
		int y = display.getHeight();
		
		// ARGB_8888 takes 4 bytes per pixel; a 1080x1920 display needs about 8.3 MB.
		buffer = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(buffer);
		
		// Setup a pale blue sky color, a quarter of the way down the screen
		skyPaint = new Paint();
		skyPaint.setStyle(Paint.Style.FILL);
		skyPaint.setColor(Color.rgb(190,230,255));
		skyRect = new Rect(0,0,x,y/4);

		// Setup the ground, a brown color, filling the screen below the sky
		groundPaint = new Paint();
		groundPaint.setStyle(Paint.Style.FILL);
		groundPaint.setColor(Color.rgb(147,119,7));
		fullRect = new Rect(0,0,x,y);

		
		try {
			Resources res = activity.getResources();
			treesPicture = SVG.getFromResource(res, R.raw.trees).renderToPicture();
			elephantPicture = SVG.getFromResource(res, R.raw.elephant).renderToPicture();
			monkeyPicture = SVG.getFromResource(res, R.raw.monkey).renderToPicture();
			lionPicture = SVG.getFromResource(res, R.raw.lion).renderToPicture();
			hippoPicture = SVG.getFromResource(res, R.raw.hippo).renderToPicture();
			animalPicture = SVG.getFromResource(res, R.raw.animal).renderToPicture();
		}
		catch(SVGParseException re) {
			Global.writeDebugLog(re.toString());
		}
		
		// Setup where the images should be drawn relative to the foreground image
		int fgHeight = treesPicture.getHeight();
		elephantRect = new Rect(0, fgHeight-elephantPicture.getHeight(), elephantPicture.getWidth(), fgHeight);
		monkeyRect = new Rect(0, 100, monkeyPicture.getWidth(), monkeyPicture.getHeight()+100);
		lionRect = new Rect(0, fgHeight-lionPicture.getHeight(), lionPicture.getWidth(), fgHeight);
		hippoRect = new Rect(0, fgHeight-hippoPicture.getHeight(), hippoPicture.getWidth(), fgHeight);
		animalRect = new Rect(0, fgHeight-animalPicture.getHeight(), animalPicture.getWidth(), fgHeight);
		
		// The fixed seed makes the jitter and row starts repeat identically on every run.
		int seed = 777;
		random = new Random(seed);
		needsRedraw = true;
		frameCount = 0; 
		scale = 0.1f; // start tiny
		
		// Step by half the scaled tree width
		stepX= (int)((treesPicture.getWidth() / 2) * scale);
		screenWidth = x;  
		screenHeight = y;
		
		// initial position is off screen on the left
		offsetX= 0 - (int)(stepX*scale);
		baseY = offsetX - (int)(treesPicture.getHeight() * .75 * scale); 
		offsetY = baseY;

		// jitterRange must stay at least 1, or the modulo below divides by zero. That needs scale
		// of at least 0.02.
		jitterRange = (int)(scale*50);
	}
	

	@Override
	public void run() {
		running = true;
 		while (running) {

			// The background is repainted only at start and after each cycle, so new rows paint
			// over earlier ones.
			if ( needsRedraw ) {
				canvas.drawRect(fullRect,groundPaint);
				canvas.drawRect(skyRect,skyPaint);
				needsRedraw = false;
			}
			
			// save and restore keep each step's translate and scale from adding up.
			canvas.save();   // save the coordinate system
			// sometimes y is less than 0. sometimes less than the screen height
			// this just causes the animation to go up and down, to make it look alive.
			
			int x = offsetX + random.nextInt(Integer.MAX_VALUE) % jitterRange*2 - jitterRange;
			int y = offsetY + random.nextInt(Integer.MAX_VALUE) % jitterRange*2 - jitterRange;
			canvas.translate(x,y);
	        canvas.scale(scale,scale);				
	        canvas.drawPicture(treesPicture);
			// Counts pictures drawn, including animals, not loop passes.
			frameCount += 1;
			
			// A negative offsetX gives a negative remainder, which falls to default and draws no
			// animal, as do remainders 1, 4, 6 and 8.
			switch((1 * offsetX) % 10) {
			default:
				break;
			case 0:
				if( elephantPicture!= null ) {
					canvas.drawPicture(elephantPicture,elephantRect);
					frameCount += 1;
				}
				break;
				
			case 2: 
			case 3:
				if( monkeyPicture!= null ) {
					canvas.drawPicture(monkeyPicture,monkeyRect);
					frameCount += 1;
				}
				break;
			case 5:
				if( lionPicture!= null ) {
					canvas.drawPicture(lionPicture,lionRect);
					frameCount += 1;
				}
				break;
			case 7:
				if( hippoPicture !=null ) {
					canvas.drawPicture(hippoPicture,hippoRect);
					frameCount += 1;
				}
				break;
			case 9:
				if( animalPicture!= null ) {
					canvas.drawPicture(animalPicture,animalRect);
					frameCount += 1;
				}
				break;
			} 	
			
			canvas.restore(); 	
			offsetX += (int)stepX;
			
			// Has the row moved past the right edge of the screen?
			if( offsetX > screenWidth ) {
				// The int result is truncated toward zero after adding 2% of the scaled tree
				// height.
				offsetY += treesPicture.getHeight() * scale * 0.02;
				if( offsetY >  screenHeight - treesPicture.getHeight() * .75 ) {
					offsetY = baseY;
					// Scale is then multiplied by 1.1 below, so each new cycle starts at 0.11.
					scale=.1f;
					needsRedraw = true;
					// This loop only sets the flag; it never clears it.
					cycleDone = true;
				}
				
				// getting bigger
				scale *= 1.1f;
				stepX = (int)((treesPicture.getWidth() / 2) * scale);
				// nextInt needs stepX above zero, so the scaled half tree width must be at least
				// 1.
				offsetX=0 - stepX/2 - random.nextInt(stepX);
				jitterRange = (int)(scale*50);
			}
			
			 
		}
		
	}
	
}
