/*
 * Runs a timed graphics benchmark in a full-screen GLSurfaceView and reports an average frame rate
 * back to the caller as the activity result. Background setup runs in SceneLoadTask: it builds 200
 * particles, one sphere mesh and 25 checkerboard bitmaps. Meanwhile SceneRenderer shows a fading
 * loading screen, uploads the bitmaps as textures on the GL thread, and then draws the spheres
 * into one to eight offscreen framebuffers and tiles those onto the screen. The volatile phase
 * field ties these threads together: the worker thread sets it to 1, the main thread sets it to 2
 * when loading ends, and the GL thread sets it to 3. Frame-rate messages go from the GL thread to
 * FpsHandler, which updates the TextView overlay on the main thread.
 */
package com.evterix.pt_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import app.ui.MathUtil;
import app.ui.BenchmarkTestRunner;

public class G3DSimple extends Activity {
    public GLView glView;
    public TextView fpsText;
    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * constructor ties it to the main looper; the renderer posts here because views may only be
     * changed on the main thread.
     */
    public final FpsHandler handler = new FpsHandler(this);

    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Overlay text that shows either the current frame rate or the loading notice;
        // handleMessage below writes it.
        fpsText = new TextView(this);
        fpsText.setTextColor(Color.GRAY);
        fpsText.setTextSize(20);
        fpsText.setText("");
        // Hiding the status and navigation bars lets the GL surface use the whole display, so the
        // framebuffer sizes derived from it match the screen.
        View decorView = getWindow().getDecorView();
        int uiOptions =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        glView = new GLView(this);
        // The GL view is set first and fills the window; the TextView is added afterwards, so it
        // is drawn on top of the rendering.
        setContentView(glView);
        addContentView(fpsText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Static, holding the activity only weakly, so messages still queued after the activity is
     * destroyed do not keep it alive.
     */
    public static final class FpsHandler extends Handler {
        public final WeakReference<G3DSimple> activityRef;

        public FpsHandler(G3DSimple activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message message) {
            // A null reference means the activity has been collected, and the message is dropped.
            G3DSimple activity = activityRef.get();
            if (activity != null) {
                // Handle FPS display update
                if (message.arg1 == 0) {
                    Bundle data = message.getData();
                    double fps = data.getDouble("FPS");
                    String fpsStr = "FPS: " + Global.formatDecimal(fps);
                    activity.fpsText.setText(fpsStr);
                }
                // Handle scene load status update
                else if (message.arg1 == 1) {
                    activity.fpsText.setText("Loading...");
                }
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // GLSurfaceView must be told about pause and resume so it can stop and restart its render
        // thread; when a new GL context is created afterwards, onSurfaceCreated and
        // onSurfaceChanged run again and rebuild every GL handle.
        glView.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        glView.onResume();
    }

    @Override
    public final void onBackPressed() {
        // Leaving early returns the same keys as a finished run, with Results set to -1.0 and
        // RESULT_CANCELED in place of a measured frame rate.
        Intent i = new Intent();
        i.putExtra("RequestCode", 5);
        i.putExtra("TestIdx", 0);
        i.putExtra("TestName", BenchmarkTestRunner.TEST_NAMES[0]);
        i.putExtra("Results", -1.0);
        setResult(Activity.RESULT_CANCELED, i);
        finish();
    }

    public final class GLView extends GLSurfaceView {
        public GLView(Context context) {
            super(context);
            // setRenderer starts the GL thread, which by default calls onDrawFrame continuously;
            // every renderer callback below runs on that thread.
            setRenderer(new SceneRenderer());
        }
    }

    /**
     * Draws every frame according to phase, owns all GL object handles and the scene data the load
     * task fills in, and measures frame timing.
     */
    public final class SceneRenderer implements GLSurfaceView.Renderer {
        @Override
        public final void onDrawFrame(GL10 gl) {
            // Time elapsed since the previous frame
            long curTime = System.nanoTime();
            // Nanoseconds since the previous call; the fade uses it so the loading animation keeps
            // the same speed at any frame rate.
            long delta = curTime - this.lastFrameTime;

            switch (phase) {
                case 1:
                case 2: {
                    // Crossfade loading screen
                    float blend = delta / 1000000000.0f / 3.0f;
                    // blend is the fraction of a three-second ramp that has passed, so a 16.7 ms
                    // frame moves the gray level by about 0.0056; the level rises from 0 to 1 and
                    // then falls back, reversing and clamping at each end.
                    if (fadeIncreasing) {
                        fadeAlpha += blend;
                        if (fadeAlpha > 1) {
                            fadeIncreasing = false;
                            fadeAlpha = 1;
                        }
                    } else {
                        fadeAlpha -= blend;
                        if (fadeAlpha < 0) {
                            fadeIncreasing = true;
                            fadeAlpha = 0;
                        }
                    }
                    // The default framebuffer is bound here, and the viewport is reset to the
                    // whole surface before clearing.
                    gl.glViewport(0, 0, width, height);
                    gl.glClearColor(fadeAlpha, fadeAlpha, fadeAlpha, 0.0f);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                    // Once texture loading is done, upload the textures to OpenGL
                    if (phase == 2) {
                        // Textures are uploaded here and not in the load task, because GL calls
                        // only work on the thread that owns the context; recycle then frees each
                        // bitmap's pixel memory once its copy sits in GL.
                        for (int i = 0; i < 25; i++) {
                            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[i]);
                            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
                            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureBitmaps[i], 0);
                            if (textureBitmaps[i] != null)
                                textureBitmaps[i].recycle();
                        }
                        // Unbinding leaves no texture bound to unit 0 when this frame ends.
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
                    }
                    break;
                }
                case 3: {
                    // Update particle positions and angles
                    for (int i = 0; i < 200; i++) {
                        // Motion is a fixed step per frame, not per second, so particles move
                        // faster on faster devices; a velocity component is flipped only while it
                        // still points outward past ±15, so a particle that overshoots the wall
                        // does not flip back and forth.
                        particles[i].angle += particles[i].spin;
                        particles[i].position[0] += particles[i].velocity[0];
                        particles[i].position[1] += particles[i].velocity[1];
                        particles[i].position[2] += particles[i].velocity[2];
                        if ((particles[i].velocity[0] > 0 && particles[i].position[0] > 15) || (particles[i].velocity[0] < 0 && particles[i].position[0] < -15))
                            particles[i].velocity[0] *= -1.0f;
                        if ((particles[i].velocity[1] > 0 && particles[i].position[1] > 15) || (particles[i].velocity[1] < 0 && particles[i].position[1] < -15))
                            particles[i].velocity[1] *= -1.0f;
                        if ((particles[i].velocity[2] > 0 && particles[i].position[2] > 15) || (particles[i].velocity[2] < 0 && particles[i].position[2] < -15))
                            particles[i].velocity[2] *= -1.0f;
                    }

                    // Depth testing is switched back on because the compositing pass at the end of
                    // the previous frame turned it off.
                    gl.glEnable(GL10.GL_DEPTH_TEST);

                    // Set the projection
                    gl.glMatrixMode(GL10.GL_PROJECTION);
                    gl.glLoadIdentity();
                    float ratio = (float) width / (float) height;
                    GLU.gluPerspective(gl, 45.0f, ratio, 0.1f, 100.0f);

                    // The number of frame buffers rendered steps up and back down over the run time
                    double elapsedSec = (curTime - startTime) / 1000000000.0;
                    // Schedule by seconds since the run started: under 2 gives 1 buffer, under 5
                    // gives 2, under 8 gives 4, under 13 gives 8, under 16 gives 4, under 19 gives
                    // 2, and from 19 on the initial 1 remains until the run ends after 21 seconds.
                    int levels = 1;
                    if (elapsedSec < 2) {
                        levels = 1;
                    } else if (elapsedSec < 5) {
                        levels = 2;
                    } else if (elapsedSec < 8) {
                        levels = 4;
                    } else if (elapsedSec < 13) {
                        levels = 8;
                    } else if (elapsedSec < 16) {
                        levels = 4;
                    } else if (elapsedSec < 19) {
                        levels = 2;
                    }

                    // Render the scene into each frame buffer in use
                    for (int l = 0; l < levels; l++) {
                        ((GL11ExtensionPack) gl).glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, framebuffers[l]);
                        // These viewports match the sizes given to each buffer in
                        // onSurfaceChanged; on a 1080x1920 surface, buffer 0 is 1080x1920, buffer
                        // 1 is 540x1920, buffers 2–3 are 540x960 and buffers 4–7 are 270x960.
                        if (l < 1)
                            gl.glViewport(0, 0, width, height);
                        else if (l < 2)
                            gl.glViewport(0, 0, width / 2, height);
                        else if (l < 4)
                            gl.glViewport(0, 0, width / 2, height / 2);
                        else
                            gl.glViewport(0, 0, width / 4, height / 2);

                        // Set the camera position (View matrix). One view per frame buffer
                        gl.glMatrixMode(GL10.GL_MODELVIEW);
                        gl.glLoadIdentity();
                        // l is at most 7 here, so the integer division l / 8 is 0 and every camera
                        // stands 10 units from its axis position.
                        float d = 10 + (l / 8) * 25;
                        // Each buffer gets its own camera direction around the origin in the x-z
                        // plane, looking at the centre with y up, plus its own clear color, so the
                        // tiles can be told apart on screen.
                        switch (l % 8) {
                            case 0:
                                GLU.gluLookAt(gl, d, 0, d, 0, 0, 0, 0, 1, 0);
                                gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                                break; // Black
                            case 1:
                                GLU.gluLookAt(gl, d, 0, -d, 0, 0, 0, 0, 1, 0);
                                gl.glClearColor(1.0f, 0.0f, 0.0f, 0.0f);
                                break; // Red
                            case 2:
                                GLU.gluLookAt(gl, -d, 0, d, 0, 0, 0, 0, 1, 0);
                                gl.glClearColor(0.0f, 1.0f, 0.0f, 0.0f);
                                break; // Green
                            case 3:
                                GLU.gluLookAt(gl, -d, 0, -d, 0, 0, 0, 0, 1, 0);
                                gl.glClearColor(0.0f, 0.0f, 1.0f, 0.0f);
                                break;  // Blue
                            case 4:
                                GLU.gluLookAt(gl, d, 0, 0, 0, 0, 0, 0, 1, 0);
                                gl.glClearColor(1.0f, 1.0f, 0.0f, 0.0f);
                                break;  // Yellow
                            case 5:
                                GLU.gluLookAt(gl, 0, 0, d, 0, 0, 0, 0, 1, 0);
                                gl.glClearColor(1.0f, 0.0f, 1.0f, 0.0f);
                                break;  // Pink
                            case 6:
                                GLU.gluLookAt(gl, -d, 0, 0, 0, 0, 0, 0, 1, 0);
                                gl.glClearColor(0.0f, 1.0f, 1.0f, 0.0f);
                                break;  // Cyan
                            case 7:
                                GLU.gluLookAt(gl, 0, 0, -d, 0, 0, 0, 0, 1, 0);
                                gl.glClearColor(1.0f, 1.0f, 1.0f, 0.0f);
                                break;  // white
                        }
                        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
                        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                        // Set the index arrays to the lists of vertices and normals and text coords to use
                        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
                        // All 200 spheres share the same mesh buffers; only the bound texture and
                        // the model matrix change between draws.
                        gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
                        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
                        // Perform model rendering of 200 shapes per frame
                        for (int i = 0; i < 200; i++) {
                            // The shapes cycle through the 25 textures
                            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[i % (textureIds.length)]);
                            // Save the current model matrix, render the item, then restore it for the next item to be rendered
                            gl.glPushMatrix();
                            // Applied to the mesh in reverse order of the calls: scale first, then
                            // a spin about the y axis in degrees, then a move to the particle's
                            // position. Textures repeat every 25 particles, so particle 30 uses
                            // texture 5.
                            gl.glTranslatef(particles[i].position[0], particles[i].position[1], particles[i].position[2]);
                            gl.glRotatef(particles[i].angle, 0, 1, 0);
                            gl.glScalef(particles[i].scale, particles[i].scale, particles[i].scale);
                            // vertices.length / 3 is the vertex count: 30 bands × 31 stops × 2
                            // vertices = 1860, drawn as one strip.
                            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
                            gl.glPopMatrix();
                        }
                        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
                        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    }

                    // Bind zero means default frame buffer
                    ((GL11ExtensionPack) gl).glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);

                    // Display the results to screen (Only once all the scene has been drawn to texture).
                    // Set the projection
                    gl.glMatrixMode(GL10.GL_PROJECTION);
                    gl.glLoadIdentity();
                    // Maps x from -1 to 1 and y from 2 at the bottom to 0 at the top, so the quad
                    // in quadVertexCoords fills each viewport; its texture coordinates give t = 1
                    // at screen top, which keeps the offscreen image upright.
                    GLU.gluOrtho2D(gl, -1.0f, 1.0f, 2.0f, 0.0f);

                    // Reset the model view matrix
                    gl.glMatrixMode(GL10.GL_MODELVIEW);
                    gl.glLoadIdentity();
                    // Depth testing is turned off so the tiles are never rejected against depth
                    // values left in the default buffer, since only the color is cleared here.
                    gl.glDisable(GL10.GL_DEPTH_TEST);
                    // Blue shows only where the tiles leave pixels uncovered, for example the last
                    // row when the height is odd and split in two.
                    gl.glClearColor(0.0f, 0.0f, 1.0f, 0.0f);

                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quadVertexBuffer);
                    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexCoordBuffer);

                    // Tile grid for each level count: 1 gives 1x1, 2 gives 2x1, 4 gives 2x2 and 8
                    // gives 4x2; w·h always equals levels, so each rendered buffer gets one tile.
                    int w = 1, h = 1;
                    switch (levels) {
                        case 1:
                            w = 1;
                            h = 1;
                            break;
                        case 2:
                            w = 2;
                            h = 1;
                            break;
                        case 4:
                            w = 2;
                            h = 2;
                            break;
                        case 8:
                            w = 4;
                            h = 2;
                            break;
                    }

                    // Split the viewport into how ever many levels were rendered
                    int qw = width / w;
                    int qh = height / h;
                    for (int x = 0; x < w; x++)
                        for (int y = 0; y < h; y++) {
                            gl.glViewport(x * qw, y * qh, qw, qh);
                            // x * h + y numbers tiles column by column from the bottom left: with
                            // 8 levels, buffer 1 is the upper-left tile and buffer 2 the lower
                            // tile of the second column. Buffers larger than their tile, such as
                            // buffer 0 drawn into a quarter-width tile, are shrunk using nearest
                            // filtering.
                            gl.glBindTexture(GL10.GL_TEXTURE_2D, sceneTextures[x * h + y]);
                            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
                        }

                    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

                    // frames feeds the final average; frames_since_last_fps feeds the 250 ms
                    // reading and is reset after each report.
                    frames++;
                    frames_since_last_fps++;
                    break;
                }
                // Phase 0 lasts until the load task starts running; the timestamp still moves
                // forward so the first fade step does not include the wait.
                default:
                    // Nothing to draw before loading has started
                    lastFrameTime = curTime;
                    return;
            }

            // Report FPS every 250ms
            double elapsedSec = (curTime - lastFpsTime) / 1000000000.0;
            // Reports only after more than 0.25 s have passed; in phases 1 and 2 the message
            // carries arg1 = 1, so the overlay shows the loading notice.
            if (elapsedSec > 0.25) {
                Message message = new Message();
                if (phase == 3) {
                    double totalElapsedSec = (curTime - startTime) / 1000000000.0;
                    // If past the end of the run, return results and finish activity
                    if (totalElapsedSec > 21) {
                        // Average over the whole run, for example 1890 frames over 21.05 s gives
                        // about 89.8; finish is requested from the GL thread, and the instant
                        // reading below is still posted in the same call.
                        double avgFPS = (double) frames / totalElapsedSec;
                        Intent i = new Intent();
                        i.putExtra("RequestCode", 5);
                        i.putExtra("TestIdx", 0);
                        i.putExtra("TestName", BenchmarkTestRunner.TEST_NAMES[0]);
                        i.putExtra("Results", avgFPS);
                        setResult(Activity.RESULT_OK, i);
                        G3DSimple.this.finish();
                    }
                    // Frames since the last report divided by the time since it, for example 15
                    // frames over 0.26 s gives about 57.7.
                    double instantFPS = frames_since_last_fps / elapsedSec;
                    Bundle data = new Bundle();
                    data.putDouble("FPS", instantFPS);
                    message.arg1 = 0;
                    message.setData(data);
                    frames_since_last_fps = 0;
                } else {
                    message.arg1 = 1;
                }
                handler.sendMessage(message);
                lastFpsTime = curTime;
            }

            // If finished loading assets then start the test
            if (phase == 2) {
                // Phase 3 begins on the frame after the one that handled phase 2.
                phase = 3;
                // startTime is taken after the upload frame, so loading and uploading never count
                // toward the measured run. A reload after a pause starts the count again.
                startTime = System.nanoTime();
                frames = 0;
            }

            // Updated last so the next frame's delta covers exactly one frame interval.
            lastFrameTime = curTime;
        }

        /**
         * Runs after onSurfaceCreated and again on every size change; it rebuilds all eight
         * offscreen targets for the new size.
         */
        @Override
        public final void onSurfaceChanged(GL10 gl, int width, int height) {
            // A zero height would make the aspect ratio in onDrawFrame infinite, so it is raised
            // to 1.
            if (height == 0)
                height = 1;

            // onDrawFrame reads these for viewports, the aspect ratio and the tile layout.
            this.width = width;
            this.height = height;

            // Create our handles for the frame buffers (number of different views). Each frame pass can render to its own dedicated texture
            framebuffers = new int[8];
            // Eight slots cover the largest level count of the schedule in onDrawFrame; buffer i
            // is later drawn to tile i.
            depthRenderbuffers = new int[8];
            sceneTextures = new int[8];
            colorRenderbuffers = new int[8];
            ((GL11ExtensionPack) gl).glGenFramebuffersOES(8, framebuffers, 0);
            ((GL11ExtensionPack) gl).glGenRenderbuffersOES(8, depthRenderbuffers, 0);
            ((GL11ExtensionPack) gl).glGenRenderbuffersOES(8, colorRenderbuffers, 0);
            gl.glGenTextures(8, sceneTextures, 0);

            for (int i = 0; i < 8; i++) {
                // Determine what resolution the frame buffer will be ( 100%, 50%, 25% of actual screen resolution)
                int w = this.width, h = this.height;
                // Buffer 1 halves the width, buffers 2–3 halve both sides, and buffers 4–7 take a
                // quarter of the width and half the height, so each buffer matches the tile it
                // fills when all eight levels are active.
                if (i == 1) {
                    w /= 2;
                } else if (i == 2 || i == 3) {
                    w /= 2;
                    h /= 2;
                } else if (i >= 4) {
                    w /= 4;
                    h /= 2;
                }
                ((GL11ExtensionPack) gl).glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, framebuffers[i]);

                // Generate texture for color attachment which we will render to instead of screen
                gl.glBindTexture(GL10.GL_TEXTURE_2D, sceneTextures[i]);
                // A null pixel pointer only reserves storage of w×h RGBA; the contents stay
                // undefined until the first clear in onDrawFrame.
                gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
                // Configure filtering mode on color texture
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

                // Generate renderbuffer for the color texture
                ((GL11ExtensionPack) gl).glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, colorRenderbuffers[i]);
                ((GL11ExtensionPack) gl).glRenderbufferStorageOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, GL11ExtensionPack.GL_RGBA4, w, h);

                ((GL11ExtensionPack) gl).glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
                        GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES,
                        GL10.GL_TEXTURE_2D,
                        sceneTextures[i],
                        0);
                ((GL11ExtensionPack) gl).glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, 0);

                // Generate depth renderbuffer
                ((GL11ExtensionPack) gl).glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, depthRenderbuffers[i]);
                ((GL11ExtensionPack) gl).glRenderbufferStorageOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, GL11ExtensionPack.GL_DEPTH_COMPONENT16, w, h);
                ((GL11ExtensionPack) gl).glFramebufferRenderbufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
                        GL11ExtensionPack.GL_DEPTH_ATTACHMENT_OES,
                        GL11ExtensionPack.GL_RENDERBUFFER_OES,
                        depthRenderbuffers[i]);
                ((GL11ExtensionPack) gl).glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, 0);

                // Finish this frame buffer configuration
                int status = ((GL11ExtensionPack) gl).glCheckFramebufferStatusOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES);
                // Only logs an incomplete status; setup goes on to the next buffer either way.
                if (status != GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES)
                    Log.e("PT", "Frame buffer status (" + status + ")");
            }

            // Bind the default render-buffer
            ((GL11ExtensionPack) gl).glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
        }

        /**
         * Runs whenever the GL context is created, including after a context loss, so every
         * texture and buffer handle is created again here and in onSurfaceChanged.
         */
        @Override
        public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
            /*
             * Some one-time OpenGL initialization can be made here
             * probably based on features of this particular context
             */
            gl.glShadeModel(GL10.GL_SMOOTH);
            // The initial state set here persists for every later frame, since no pass resets
            // blending, lighting or fog.
            gl.glClearColor(0, 0, 0, 0);
            gl.glClearDepthf(1.0f);
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glDepthFunc(GL10.GL_LEQUAL);
            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
            gl.glEnable(GL10.GL_BLEND);
            // With these factors the written color is the source color plus the destination
            // multiplied by the source color, applied to both the spheres and the composited
            // tiles.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_SRC_COLOR);
            // Fixed-function texturing must be enabled before any bound texture is sampled, here
            // as well as in the compositing pass.
            gl.glEnable(GL10.GL_TEXTURE_2D);

            // Create our handles for the color textures (number of different textures which will be used for the shape part of the test)
            textureIds = new int[25];
            // Only handles are reserved here; the images are attached on the upload frame in phase
            // 2.
            gl.glGenTextures(textureIds.length, textureIds, 0);

            // Lighting & Fog
            ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 4);
            // GL reads the raw bytes of these direct buffers, so they must use the device's native
            // byte order.
            tbb.order(ByteOrder.nativeOrder());
            FloatBuffer cLightAmbient = tbb.asFloatBuffer();
            cLightAmbient.put(new float[]{1, 1, 1, 1});
            cLightAmbient.position(0);

            tbb = ByteBuffer.allocateDirect(4 * 4);
            tbb.order(ByteOrder.nativeOrder());
            FloatBuffer cLightDiffuse = tbb.asFloatBuffer();
            cLightDiffuse.put(new float[]{0.5f, 0.5f, 0.5f, 1});
            cLightDiffuse.position(0);

            tbb = ByteBuffer.allocateDirect(4 * 4);
            tbb.order(ByteOrder.nativeOrder());
            FloatBuffer cLightSpecular = tbb.asFloatBuffer();
            cLightSpecular.put(new float[]{0.7f, 0.7f, 0.7f, 1});
            cLightSpecular.position(0);

            tbb = ByteBuffer.allocateDirect(4 * 4);
            tbb.order(ByteOrder.nativeOrder());
            FloatBuffer vLightCoords = tbb.asFloatBuffer();
            vLightCoords.put(new float[]{0, 0, 2, 1});
            vLightCoords.position(0);

            gl.glEnable(GL10.GL_LIGHTING);
            gl.glEnable(GL10.GL_LIGHT0);
            // Lighting applies to the spheres through the normal array; the tiles are drawn
            // without normals and get the current normal for all their vertices.
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, cLightAmbient);
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, cLightSpecular);

            tbb = ByteBuffer.allocateDirect(4 * 4);
            tbb.order(ByteOrder.nativeOrder());
            FloatBuffer cFogColor = tbb.asFloatBuffer();
            cFogColor.put(new float[]{0, 0, 0, 0.5f});
            cFogColor.position(0);

            // Linear fog starts 35 units from the eye and is complete at 60; a camera at (10, 0,
            // 10) is about 38 units from the far corner (-15, ±15, -15) of the ±15 box, so only
            // the most distant particles take on fog color.
            gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
            gl.glFogfv(GL10.GL_FOG_COLOR, cFogColor);
            gl.glFogf(GL10.GL_FOG_START, 35.0f);
            gl.glFogf(GL10.GL_FOG_END, 60.0f);
            gl.glHint(GL10.GL_FOG_HINT, GL10.GL_NICEST);
            gl.glEnable(GL10.GL_FOG);

            // The scene is built off the GL thread; every context creation starts a fresh load,
            // which reassigns every scene field.
            new SceneLoadTask().execute();
        }

        /**
         * Surface size in pixels, set in onSurfaceChanged; height is at least 1.
         */
        public int width, height;

        // Used during rendering passes
        public int[] framebuffers;         // Any number of frame buffers and associated textures/attachments can be used
        public int[] sceneTextures;        // Function-objects are always rendered to texture which we bind to a quad for rendering to back-buffer
        public int[] depthRenderbuffers;
        public int[] colorRenderbuffers;
        public int[] textureIds;

        // Test phase, 0: starting, 1: loading scene, 2: uploading textures, 3: running
        public volatile int phase = 0;
        /**
         * Nanosecond timestamps from System.nanoTime; startTime is set only on entering phase 3,
         * and the only uses of it before then are inside phase 3.
         */
        public long frames = 0, startTime, lastFrameTime = System.nanoTime(), lastFpsTime = System.nanoTime(), frames_since_last_fps = 0;

        // Variable holding state of loading screen fading
        public boolean fadeIncreasing = true;
        /**
         * Gray level of the loading screen, kept between 0 and 1.
         */
        public float fadeAlpha = 0;

        // Used for model rendering pass
        public FloatBuffer vertexBuffer, normalBuffer, texCoordBuffer;
        /**
         * The float arrays are kept after being copied into buffers because the draw call takes
         * its vertex count from vertices.length.
         */
        public float[] vertices, normals, texCoords;
        public Particle[] particles;

        // Used during final pass to show output rendered frame buffers
        public FloatBuffer quadVertexBuffer, quadTexCoordBuffer;
        /**
         * Two triangles, (-1,0)(1,0)(1,2) and (-1,0)(1,2)(-1,2), covering the whole area of the
         * orthographic projection set in onDrawFrame.
         */
        public final float[] quadVertexCoords = {-1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 2.0f, 0.0f, -1.0f, 0.0f, 0.0f, 1.0f, 2.0f, 0.0f, -1.0f, 2.0f, 0.0f};
        /**
         * One (s, t) pair per quad vertex in the same order; t is 1 on the y = 0 edge, which the
         * projection puts at the top of the screen.
         */
        public final float[] quadTexCoordValues = {0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};

        // Holds positions, rotation, scale, and velocity for each sphere
        public final class Particle {
            /**
             * angle and spin are in degrees as glRotatef expects; spin is added each frame, and
             * scale is applied equally on all three axes.
             */
            public float angle, spin, scale;
            public final float[] position = new float[3];
            public final float[] velocity = new float[3];
        }

        // Texture bitmap array used by the scene loading task and texture loading prior to the run starting
        public Bitmap[] textureBitmaps;

        // Function resource loading task
        public final class SceneLoadTask extends AsyncTask<Void, Void, Void> {

            /**
             * Runs on a worker thread; every field it fills is read by the GL thread only after
             * onPostExecute sets phase to 2.
             */
            @Override
            public final Void doInBackground(Void... unused) {
                phase = 1;

                // All objects use the same random seed for repeatable scene
                Random rand = new Random(777);

                quadVertexBuffer = MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(quadVertexCoords.length * 4));
                quadVertexBuffer.put(quadVertexCoords);
                // Each buffer is rewound after filling so GL starts reading at the first float.
                quadVertexBuffer.position(0);
                quadTexCoordBuffer = MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(quadTexCoordValues.length * 4));
                quadTexCoordBuffer.put(quadTexCoordValues);
                quadTexCoordBuffer.position(0);

                // The number of particles
                int n_particles = 200;

                // Generate the particles including their position, velocity, and rotation speed
                particles = new Particle[n_particles];
                for (int p = 0; p < n_particles; p++) {
                    particles[p] = new Particle();
                    particles[p].scale = rand.nextFloat() * 0.75f + 0.25f;      // Randomly scale the size (0.25-1)
                    particles[p].angle = rand.nextFloat() * (p * 70.0f);        // Random initial rotation
                    particles[p].spin = (rand.nextFloat() - 0.5f) * 0.3f;       // Randomly select the clockwise/counterclockwise direction
                    particles[p].position[0] = (rand.nextFloat() * 30) - 15;    // Randomize the location in the x/y/z within a cube
                    particles[p].position[1] = (rand.nextFloat() * 30) - 15;
                    particles[p].position[2] = (rand.nextFloat() * 30) - 15;
                    // Each velocity component lies in [-0.5, 0.5) units per frame.
                    particles[p].velocity[0] = (rand.nextFloat() * 2 - 1) * 0.5f;
                    particles[p].velocity[1] = (rand.nextFloat() * 2 - 1) * 0.5f;
                    particles[p].velocity[2] = (rand.nextFloat() * 2 - 1) * 0.5f;
                }

                // Approximate a sphere at the origin by connecting latitude and longitude stops with triangles
                float radius = 1;
                // 30 latitude bands, each stored as 31 longitude stops with two vertices apiece,
                // one on each edge of the band: 1860 vertices, 5580 position floats and 3720
                // texture floats.
                int steps = 30;
                vertices = new float[3 * (steps + 1) * 2 * steps];
                normals = new float[3 * (steps + 1) * 2 * steps];
                texCoords = new float[2 * (steps + 1) * 2 * steps];
                int vi = 0, ni = 0, ti = 0;
                for (int p1 = 0; p1 < steps; p1++) {
                    // Bands start at the south pole, -π/2, and are π/30 (6°) tall, so band 0 spans
                    // -90° to -84° and the last band ends at +90°.
                    float lat1 = -(float) (Math.PI / 2) + ((float) Math.PI / steps) * p1;
                    float lat2 = lat1 + ((float) Math.PI / steps);

                    for (int p2 = 0; p2 <= steps; p2++) {
                        // At the end of a round-trip longitude (e.g. steps).
                        // Set longitude to 0 to avoid any visible seam between the end points in U dimention.
                        float lng = p2 == steps ? 0 : (float) (((float) Math.PI * 2) / steps) * p2;

                        {
                            float x = (float) (radius * Math.cos(lat1) * Math.cos(lng));
                            float y = (float) (radius * Math.cos(lat1) * Math.sin(lng));
                            // z comes from the latitude, so the poles lie on the z axis.
                            float z = (float) (radius * Math.sin(lat1));
                            vertices[vi++] = x;
                            vertices[vi++] = y;
                            vertices[vi++] = z;

                            // With radius 1 the length is 1 up to rounding, so the normal equals
                            // the position; the zero branch only matters when the radius is 0.
                            float length = (float) Math.sqrt(x * x + y * y + z * z);
                            float xn, yn, zn;
                            if (length == 0) {
                                xn = 1;
                                yn = 0;
                                zn = 0;
                            } else {
                                xn = x / length;
                                yn = y / length;
                                zn = z / length;
                            }
                            normals[ni++] = xn;
                            normals[ni++] = yn;
                            normals[ni++] = zn;
                            // asin(n) / π + 0.5 maps a normal component from [-1, 1] to [0, 1], so
                            // the texture is projected by the x and y of the normal, not by
                            // longitude: n = 1 gives 1 and n = 0 gives 0.5.
                            texCoords[ti++] = (float) (Math.asin(xn) / (float) Math.PI + 0.5);
                            texCoords[ti++] = (float) (Math.asin(yn) / (float) Math.PI + 0.5);
                        }

                        {
                            float x = (float) (radius * Math.cos(lat2) * Math.cos(lng));
                            float y = (float) (radius * Math.cos(lat2) * Math.sin(lng));
                            float z = (float) (radius * Math.sin(lat2));
                            vertices[vi++] = x;
                            vertices[vi++] = y;
                            vertices[vi++] = z;

                            float length = (float) Math.sqrt(x * x + y * y + z * z);
                            float xn, yn, zn;
                            if (length == 0) {
                                xn = 1;
                                yn = 0;
                                zn = 0;
                            } else {
                                xn = x / length;
                                yn = y / length;
                                zn = z / length;
                            }
                            normals[ni++] = xn;
                            normals[ni++] = yn;
                            normals[ni++] = zn;
                            texCoords[ti++] = (float) (Math.asin(xn) / (float) Math.PI + 0.5);
                            texCoords[ti++] = (float) (Math.asin(yn) / (float) Math.PI + 0.5);
                        }
                    }
                }

                // Convert vertices to a float buffer
                vertexBuffer = MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(vertices.length * 4));
                // Copies into direct buffers so GL can read the mesh from memory outside the Java
                // heap.
                vertexBuffer.put(vertices);
                vertexBuffer.position(0);
                normalBuffer = MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(normals.length * 4));
                normalBuffer.put(normals);
                normalBuffer.position(0);
                texCoordBuffer = MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(texCoords.length * 4));
                texCoordBuffer.put(texCoords);
                texCoordBuffer.position(0);

                // Create the bitmaps used for the test textures
                textureBitmaps = new Bitmap[25];
                // The pair of palette indices for the next texture; color2 steps through 0–6
                // skipping color1, and color1 advances when color2 passes 6. The first 25 textures
                // therefore use color1 0 for t 0–5, 1 for 6–11, 2 for 12–17, 3 for 18–23, and the
                // pair (4, 0) for t 24.
                int color1Idx = 0, color2Idx = 1;
                for (int t = 0; t < 25; t++) {
                    // Determine the checker cell size, alternating between 32 and 16 pixels
                    int cellSize = t % 2 == 0 ? 32 : 16;
                    // Each texture is a 256x256 checkerboard of two colors
                    textureBitmaps[t] = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                    int color1 = colorForIndex(color1Idx);
                    int color2 = colorForIndex(color2Idx);
                    // cellStart begins at column parity and flips on each row of cells, giving a
                    // checkerboard; for x = 32 with 32-pixel cells, the first cell of that column
                    // uses color2 and the next uses color1. qx and qy would trim a cell that runs
                    // past 256, but 16 and 32 both divide 256 evenly.
                    for (int x = 0; x < 256; x += cellSize)
                        for (int y = 0, cellStart = (x / cellSize) % 2 == 0 ? 0 : 1; y < 256; y += cellSize, cellStart = 1 - cellStart)
                            for (int ix = 0, px = x, qx = (x + cellSize > 256 ? 256 - x : cellSize); ix < qx; ix++, px++)
                                for (int iy = 0, py = y, qy = (y + cellSize > 256 ? 256 - y : cellSize); iy < qy; iy++, py++)
                                    textureBitmaps[t].setPixel(px, py, cellStart == 0 ? color1 : color2);
                    // Advance the second color, skipping the first color
                    do {
                        // The loop runs at least once and repeats only when color2 lands on
                        // color1, for example going from 0 to 2 when color1 is 1.
                        color2Idx++;
                    }
                    while (color1Idx == color2Idx);
                    // Once the second color runs past the last option (0-6), advance the first color
                    if (color2Idx >= 7) {
                        color1Idx++;
                        // Wrapping back to the first pair needs all 42 ordered pairs of 7 colors,
                        // more than the 25 textures built here.
                        if (color1Idx >= 7) {
                            // Once that last set is reached, we wrap back around
                            color1Idx = 0;
                            color2Idx = 1;
                        } else
                            color2Idx = 0;
                    }
                }
                return null;
            }

            // When loading is finished the start phase can be set, and textures are about to be loaded (happens while opengl is busy with the loading animation)
            @Override
            public final void onPostExecute(Void unused) {
                // Runs on the main thread after doInBackground returns; because phase is volatile
                // and written after every scene field is filled, a GL thread that reads 2 also
                // sees the finished buffers, particles and bitmaps.
                phase = 2;
            }
        }

        // Get the color for the given index
        public static int colorForIndex(int idx) {
            // Indices 0 to 6 give the seven palette colors and any other index gives gray; the
            // texture loop only ever passes 0 to 6.
            switch (idx) {
                case 0:
                    return Color.WHITE;
                case 1:
                    return Color.RED;
                case 2:
                    return Color.GREEN;
                case 3:
                    return Color.BLUE;
                case 4:
                    return Color.CYAN;
                case 5:
                    return Color.YELLOW;
                case 6:
                    return Color.MAGENTA;
                default:
                    return Color.GRAY;
            }
        }
    }
}
