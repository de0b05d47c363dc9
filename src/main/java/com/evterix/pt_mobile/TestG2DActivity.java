package com.evterix.pt_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import java.util.concurrent.locks.ReentrantLock;

import app.ui.AnimatedBackground;
import app.ui.CarTilingTask;
import app.ui.GraphicsTestRunner;
import app.ui.RotatingBitmapTask;
import app.ui.ShapeDrawingTask;

/**
 * Full-screen activity that runs the one 2D test chosen by the "TestIdx" extra and returns its
 * score through setResult with request code 4.
 */
public class TestG2DActivity extends Activity {

	public final class BenchmarkView extends SurfaceView implements SurfaceHolder.Callback 
	{
		public BenchmarkView(Context context) 
		{
			super(context);
			SurfaceHolder holder = this.getHolder();
			holder.addCallback(this);
		
			// The runner thread is built here but started only in surfaceCreated, so no canvas is
			// locked before a surface exists.
			renderer = new BenchmarkRunner(this.getHolder(), this);
			renderThread = new Thread(renderer);
		}
	
		@Override
		public final void surfaceCreated(SurfaceHolder holder) 
		{
			// SurfaceView is created with willNotDraw set; clearing it lets the runner's
			// postInvalidate calls lead to a draw pass.
			setWillNotDraw(false);
			// A Thread can be started only once, so a second surfaceCreated on this view would
			// throw IllegalThreadStateException.
			renderThread.start();
		}
	
		@Override
		public final void surfaceDestroyed(SurfaceHolder holder) 
		{
			// Each timed test loop checks running, so the join below waits only for the test under
			// way to stop; its result is then reported with code 0.
			renderer.running = false;

			// An interrupt during the join is ignored and the join retried, so this returns only
			// after the render thread has ended.
			boolean retry = true;
			while (retry) 
			{
				try 
				{
					renderThread.join();
					retry = false;
				} 
				catch (InterruptedException e) { }
			}
		}
	
		@Override
		public final void surfaceChanged(SurfaceHolder holder,
										 int format,
										 int width,
										 int height) { }

		public final BenchmarkRunner renderer;
		public final Thread renderThread;
	}

	/**
	 * Starts a task thread that renders into its own bitmap, shows a copy about every 33.3 ms,
	 * then turns the task's operation count into operations per second.
	 */
	public final class BenchmarkRunner implements Runnable
	{
		public BenchmarkRunner(SurfaceHolder holder, BenchmarkView view) 
		{
			this.holder = holder;
			this.view = view;
			this.running = true;

			// Fair lock, so the copier and the task holding it take turns in arrival order.
			lock = new ReentrantLock(true);
			frame = null;
		}
	
		/**
		 * Returns true when a canvas was obtained and the bitmap posted. lockCanvas returns null
		 * while no surface is available, and the finally releases any canvas even if drawing
		 * throws.
		 */
		public final boolean drawFrame(Bitmap frameBitmap, Matrix m)
		{
			boolean drewFrame = false;
			Canvas c = null;
			try 
			{
				synchronized (holder) 
				{
					c = holder.lockCanvas();

					if(c != null)
					{
						c.drawBitmap(frameBitmap, m, null);
						// frames counts bitmaps posted to the screen and is only logged; the score
						// uses the task's own frameCount.
						frames++;
						view.postInvalidate();

						drewFrame = true;
					}
				}
			}
			finally
			{
				if (c != null)
				{
					holder.unlockCanvasAndPost(c);
					drewFrame = true;
				}
			}

			return drewFrame;
		}

		// Frame interval used below is 3.3333333333333332E07 ns (30 FPS)
		@Override
		public final void run() 
		{
			// -1 stays the result if running is already false when the test would start; -5 marks
			// an unknown index.
			double res = -1;
			double score = 0;
			ShapeDrawingTask shapeDrawTask = null;
			AnimatedBackground bgAnimateTask = null;
			RotatingBitmapTask rotateBitmapTask = null;
			CarTilingTask carTilingTask = null;

			// Initialize result intent
			Intent resultData = new Intent();
			resultData.putExtra("RequestCode", 4);
			resultData.putExtra("TestIdx", testIdx);
			resultData.putExtra("TestName", GraphicsTestRunner.TEST_NAMES[testIdx]);
			if(running)
			{
				// Based on test idx, run the correct test
				switch(testIdx)
				{
					case 0:
						// Simple Vectors 2D
						long nsStart; 

						shapeDrawTask = new ShapeDrawingTask(activity, false);
						Thread shapeDrawThread = new Thread(shapeDrawTask);
						nsStart = System.nanoTime();
						shapeDrawThread.start();					
						
						long shapeDrawRunTime = System.nanoTime() - nsStart;
						long lastFrameDrawTime = 0;
						// The 3 s window starts just before the task thread starts, so thread
						// startup counts toward it.
						while(running && shapeDrawRunTime <= 3000000000L)
						{
							boolean drewFrame = false;

							// Frame interval elapsed, draw the latest buffer
							if((shapeDrawRunTime - lastFrameDrawTime) > 3.3333333333333332E07)
							{
								// First of all, copy the buffer bitmap into a local bitmap
								lock.lock();
								// copy() takes a snapshot so drawing never reads the buffer while
								// the task keeps writing; a null copy skips this frame.
								frame = shapeDrawTask.buffer.copy(shapeDrawTask.buffer.getConfig(), false);
								lock.unlock();
								
								// Secondly, draw it to display if not null
								if(frame != null)
								{
									if(drawFrame(frame, new Matrix()))
									{
										drewFrame = true;
									}
								}
							}
							else
							{
								try 
								{
									// Sleeps the rest of the 33.3 ms interval in whole ms; e.g. 10
									// ms after the last frame, (33,333,333 - 10,000,000) /
									// 1,000,000 = 23 ms.
									Thread.sleep((long)(3.3333333333333332E07 - (shapeDrawRunTime - lastFrameDrawTime)) / 1000000L);
								} 
								catch (InterruptedException e) 
								{
									e.printStackTrace();
								}
							}

							if(drewFrame)
							{
								// The interval is measured from the last frame actually posted; if
								// no canvas was available, the next pass tries again at once
								// instead of sleeping.
								lastFrameDrawTime = shapeDrawRunTime;
							}

							shapeDrawRunTime = System.nanoTime() - nsStart;
						}
						// Stops the task by flag only; its thread is not joined before frameCount
						// is read below.
						shapeDrawTask.running = false;

						Log.d("PT", "[2D - Simple Vectors] Frames=" + frames + 
									" Duration=" + (shapeDrawRunTime / 1000000000L) + "s" +
									" Num Ops=" + shapeDrawTask.frameCount);

						// Score is task operations per second; e.g. 4,500 operations over 3.0 s
						// gives 1,500.
						score = shapeDrawTask.frameCount / ((double)shapeDrawRunTime / (double)1000000000L);				
						break;
					case 1:
						// Transparent 2D
						shapeDrawTask = new ShapeDrawingTask(activity, true);
						Thread transparentShapeDrawThread = new Thread(shapeDrawTask);
						nsStart = System.nanoTime();
						transparentShapeDrawThread.start();			

						shapeDrawRunTime = System.nanoTime() - nsStart;
						lastFrameDrawTime = 0;
						while(running && shapeDrawRunTime <= 3000000000L)
						{
							boolean drewFrame = false;

							// Frame interval elapsed, draw the latest buffer
							if((shapeDrawRunTime - lastFrameDrawTime) > 3.3333333333333332E07)
							{
								// First of all, copy the buffer bitmap into a local bitmap
								lock.lock();
								frame = shapeDrawTask.buffer.copy(shapeDrawTask.buffer.getConfig(), false);
								lock.unlock();
								
								// Secondly, draw it to display if not null
								if(frame != null)
								{
									if(drawFrame(frame, new Matrix()))
									{
										drewFrame = true;
									}
								}
							}
							else
							{
								try 
								{
									Thread.sleep((long)(3.3333333333333332E07 - (shapeDrawRunTime - lastFrameDrawTime)) / 1000000L);
								} 
								catch (InterruptedException e) 
								{
									e.printStackTrace();
								}
							}

							if(drewFrame)
							{
								lastFrameDrawTime = shapeDrawRunTime;
							}

							shapeDrawRunTime = System.nanoTime() - nsStart;
						}
						shapeDrawTask.running = false;

						Log.d("PT", "[2D - Transparent Vectors] Frames=" + frames + 
									" Duration=" + (shapeDrawRunTime / 1000000000L) + "s" +
									" Num Ops=" + shapeDrawTask.frameCount);

						score = shapeDrawTask.frameCount / ((double)shapeDrawRunTime / (double)1000000000L);				
						break;
					case 2:
						// Complex Vectors 2D
						bgAnimateTask = new AnimatedBackground(activity);
						Thread bgAnimateThread = new Thread(bgAnimateTask);
						nsStart = System.nanoTime();
						bgAnimateThread.start();
						
						long bgAnimateRunTime = System.nanoTime() - nsStart;
						lastFrameDrawTime = 0;
						// Runs at least 3 s and until the background finishes a cycle, capped at
						// 60 s below.
						while(running && (bgAnimateRunTime <= 3000000000L || !bgAnimateTask.cycleDone))
						{
							boolean drewFrame = false;

							// Frame interval elapsed, draw the latest buffer
							if((bgAnimateRunTime - lastFrameDrawTime) > 3.3333333333333332E07)
							{
								// First of all, copy the buffer bitmap into a local bitmap
								lock.lock();
								frame = bgAnimateTask.buffer.copy(bgAnimateTask.buffer.getConfig(), false);
								lock.unlock();
								
								// Secondly, draw it to display if not null
								if(frame != null)
								{
									if(drawFrame(frame, new Matrix()))
									{
										drewFrame = true;
									}
								}
							}
							else
							{
								try 
								{
									Thread.sleep((long)(3.3333333333333332E07 - (bgAnimateRunTime - lastFrameDrawTime)) / 1000000L);
								} 
								catch (InterruptedException e) 
								{
									e.printStackTrace();
								}						
							}

							if(drewFrame)
							{
								lastFrameDrawTime = bgAnimateRunTime;
							}

							bgAnimateRunTime = System.nanoTime() - nsStart;

							// Fail-safe to ensure weird cases or slow performing devices don't hang the test
							if(bgAnimateRunTime > 60000000000L)
							{
								break;
							}
						}
						bgAnimateTask.running = false;

						Log.d("PT", "[2D - Complex Vectors] Frames=" + frames + 
								" Duration=" + (bgAnimateRunTime / 1000000000L) + "s" +
								" Num Ops=" + bgAnimateTask.frameCount);
	
						score = bgAnimateTask.frameCount / ((double)bgAnimateRunTime / (double)1000000000L);				
						break;
					case 3:
						// Image Render 2D
						carTilingTask = new CarTilingTask(activity);
						Thread carTilingThread = new Thread(carTilingTask);
						nsStart = System.nanoTime();
						carTilingThread.start();

						long carTilingRunTime = System.nanoTime() - nsStart;
						lastFrameDrawTime = 0;
						// Runs at least 3 s and until the tiling has wrapped, capped at 20 s
						// below.
						while(running && (carTilingRunTime <= 3000000000L || !carTilingTask.wrapped))
						{
							boolean drewFrame = false;

							// Frame interval elapsed, draw the latest buffer
							if((carTilingRunTime - lastFrameDrawTime) > 3.3333333333333332E07)
							{
								// First of all, copy the buffer bitmap into a local bitmap
								lock.lock();
								frame = carTilingTask.buffer.copy(carTilingTask.buffer.getConfig(), false);
								lock.unlock();
								
								// Secondly, draw it to display if not null
								if(frame != null)
								{
									if(drawFrame(frame, new Matrix()))
									{
										drewFrame = true;
									}
								}
							}
							else
							{
								try 
								{
									Thread.sleep((long)(3.3333333333333332E07 - (carTilingRunTime - lastFrameDrawTime)) / 1000000L);
								} 
								catch (InterruptedException e) 
								{
									e.printStackTrace();
								}						
							}

							if(drewFrame)
							{
								lastFrameDrawTime = carTilingRunTime;
							}

							carTilingRunTime = System.nanoTime() - nsStart;

							// Fail-safe to ensure weird cases or slow performing devices don't hang the test
							if(carTilingRunTime > 20000000000L)
							{
								break;
							}
						}
						carTilingTask.running = false;

						Log.d("PT", "[2D - Image Render] Frames=" + frames + 
								" Duration=" + (carTilingRunTime / 1000000000L) + "s" +
								" Num Ops=" + carTilingTask.frameCount);

						score = carTilingTask.frameCount / ((double)carTilingRunTime / (double)1000000000L);				
						break;
					case 4:
						// Image Filters 2D
						rotateBitmapTask = new RotatingBitmapTask(activity, lock);
						Thread rotateBitmapThread = new Thread(rotateBitmapTask);
						nsStart = System.nanoTime();
						rotateBitmapThread.start();

						long rotateBitmapRunTime = System.nanoTime() - nsStart;
						lastFrameDrawTime = 0;
						// Runs at least 3 s and until a cycle completes, but never past 30 s.
						while(running && (rotateBitmapRunTime <= 3000000000L || !rotateBitmapTask.animationComplete) && 
							  rotateBitmapRunTime <= 30000000000L)
						{
							boolean drewFrame = false;
							
							// Frame interval elapsed, draw the latest buffer
							if((rotateBitmapRunTime - lastFrameDrawTime) > 3.3333333333333332E07)
							{
								// First of all, copy the buffer bitmap into a local bitmap
								lock.lock();
								frame = rotateBitmapTask.frameBitmap.copy(rotateBitmapTask.frameBitmap.getConfig(), false);
								lock.unlock();
								
								// Secondly, draw it to display if not null
								if(frame != null)
								{
									if(drawFrame(frame, new Matrix()))
									{
										drewFrame = true;
									}
								}
							}
							else
							{
								try
								{
									// Divides as a double before truncating, and skips a zero
									// sleep.
									long sleepTime = (long)((3.3333333333333332E07 - (rotateBitmapRunTime - lastFrameDrawTime)) / 1000000.0);
									if(sleepTime > 0)
									{
										Thread.sleep(sleepTime);
									}
								} 
								catch (InterruptedException e) 
								{
									e.printStackTrace();
								}
							}

							if(drewFrame)
							{
								lastFrameDrawTime = rotateBitmapRunTime;
							}

							rotateBitmapRunTime = System.nanoTime() - nsStart;
						}
						rotateBitmapTask.running = false;

						Log.d("PT", "[2D - Image Filters] Frames=" + frames + 
									" Duration=" + (rotateBitmapRunTime / 1000000000L) + "s" +
									" Rotate=" + rotateBitmapTask.rotatedFrameCount + 
									" Bright=" + rotateBitmapTask.brightnessFrameCount + 
									" Grey=" + rotateBitmapTask.saturatedFrameCount);

						// Sums the three operation counters per second; e.g. 300 + 200 + 100 over
						// 4 s gives 150.
						score = (rotateBitmapTask.rotatedFrameCount + 
							     rotateBitmapTask.brightnessFrameCount + 
							     rotateBitmapTask.saturatedFrameCount) / ((double)rotateBitmapRunTime / (double)1000000000L);				
						break;
					default:
						res = -5;
						resultData.putExtra("Results", res);
						// With running false the result is RESULT_CANCELED, so a test stopped by losing
						// the surface is returned as cancelled even though it still carries its
						// score.
						activity.setResult(running ? Activity.RESULT_OK : Activity.RESULT_CANCELED, resultData);
						activity.finish();
						return;
				}

				res = score;
			}

			// Finalize results
			resultData.putExtra("Results", res);
			activity.setResult(running ? Activity.RESULT_OK : Activity.RESULT_CANCELED, resultData);
			activity.finish();
		}
	
		public final SurfaceHolder holder;
		public final BenchmarkView view;
		public volatile boolean running;
		public final ReentrantLock lock;
		public Bitmap frame;
		public long frames = 0;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		activity = this;

		// Get test idx
		testIdx = getIntent().getExtras().getInt("TestIdx", -1);

		// Fail-safe
		if(testIdx < 0 || testIdx >= 5)
		{
			// Initialize result intent
			Intent resultData = new Intent();
			resultData.putExtra("RequestCode", 4);
			resultData.putExtra("TestIdx", testIdx);
			resultData.putExtra("ErrorStr", "Unknown/Invalid Test Request: " + testIdx);
			setResult(RESULT_CANCELED, resultData);
			finish();
		}

		// requestWindowFeature has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		BenchmarkView view = new BenchmarkView(this);
		setContentView(view);
	}

	@Override
	public final void onBackPressed() 
	{
		// Initialize result intent
		Intent resultData = new Intent();
		resultData.putExtra("RequestCode", 4);
		resultData.putExtra("TestIdx", testIdx);
		resultData.putExtra("ErrorStr", "Test Canceled - Back Pressed.");
		resultData.putExtra("Results", -1.0);
		// Closing the activity ends the test with its surface; run()'s later setResult comes after
		// finish and no longer replaces this result.
		setResult(RESULT_CANCELED, resultData);
		finish();
	}
	
	public int testIdx;
	public TestG2DActivity activity;
};
