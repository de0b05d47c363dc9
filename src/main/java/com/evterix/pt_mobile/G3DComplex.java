/*
 * Runs a timed OpenGL ES 1.x flythrough scene as a benchmark and reports its average frame rate
 * back to the calling activity. onCreate builds a full-screen GameView whose SceneRenderer builds
 * the scene on the GL thread in onSurfaceCreated, sized by a memory check, and then animates and
 * draws it in onDrawFrame. After a two-second warm-up the renderer counts frames and sends the
 * running FPS every 32 frames to the static fpsHandler, which updates the label through the static
 * instance. After 25 seconds it sets RESULT_OK with the score and finishes, while pressing back
 * finishes with RESULT_CANCELED and a score of -1.0. Camera keyframes, plane, particle and timing
 * state live in renderer fields that persist from one onDrawFrame call to the next.
 */
package com.evterix.pt_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import app.ui.BenchmarkTestRunner;
import app.ui.CloudTextureGenerator;
import app.ui.ExplosionEffect;
import app.ui.Forest;
import app.ui.ParticleSystem;
import app.ui.PlaneModel;
import app.ui.Seafloor;
import app.ui.SkyBox;
import app.ui.WaterPlane;

public class G3DComplex extends Activity
{
    
    /**
     * Set as the last step of onCreate; fpsHandler reaches fpsLabel and the base context through
     * it, so messages must be handled only after onCreate has run.
     */
    public static G3DComplex instance; // Needed in order to modify the FPS label

	// used to pass FPS and loading state updates to the UI thread
	public static final Handler fpsHandler = new Handler() {
		// new Handler() binds to the looper of the thread that first initialises G3DComplex.
		// Dispatch is on msg.arg1: 0 shows the double stored under the "FPS" key, 2 shows a
		// loading text and 1 shows a long toast, and other values do nothing. The renderer in this
		// file sends only 0.
		@Override
		public final void handleMessage(Message msg) {
			int state = msg.arg1;
			if (state == 0) {
				G3DComplex.instance.fpsLabel.setText("FPS: " + Global.formatDecimal(msg.getData().getDouble("FPS")));
			} else if (state == 2) {
				G3DComplex.instance.fpsLabel.setText("Loading ... ");
			} else if (state == 1) {
				Toast.makeText(G3DComplex.instance.getBaseContext(), "Setting Up Scene", Toast.LENGTH_LONG).show();
			}
		};
	};
    /**
     * Owns the SceneRenderer; the activity forwards its onPause and onResume to it.
     */
    public GameView glView;
    public TextView fpsLabel;
    /**
     * Captured in onCreate before glView is built, because the renderer passes it to the
     * asset-loading constructors in onSurfaceCreated.
     */
    public Context appContext;

    public G3DComplex()
    {
    }
  
    /**
     * A back press reports a cancelled run with the same RequestCode, test index and name as a
     * completed run, but with Results -1.0 and RESULT_CANCELED, so the caller can tell an aborted
     * test from a measured one.
     */
    @Override
    public final void onBackPressed() {
    	// set the test results
        Intent result = new Intent();
        result.putExtra("RequestCode", 5);
        result.putExtra("TestIdx", 1);
        // TEST_NAMES index 1 pairs with TestIdx 1; changing one without the other would mislabel
        // the result.
        result.putExtra("TestName", BenchmarkTestRunner.TEST_NAMES[1]);
        result.putExtra("Results", -1.0);
        setResult(Activity.RESULT_CANCELED, result);     
        finish();
    }
    
    /**
     * Order matters here: appContext is set before GameView is constructed, and the label is added
     * after setContentView so that it sits on top of the GL surface.
     */
    @Override public final void onCreate(Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );   
        fpsLabel = new TextView( this );
        fpsLabel.setTextColor(Color.GRAY);
        fpsLabel.setTextSize(20);
        fpsLabel.setText( "Calculating..." ); 

        appContext = getApplicationContext();
        getWindow().getDecorView().setSystemUiVisibility(
        		View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
        		View.SYSTEM_UI_FLAG_FULLSCREEN
        );        
        
        glView = new GameView( this );
        // setContentView makes the GL view the content; addContentView then adds the label
        // alongside it instead of replacing it.
        setContentView( glView );
        addContentView( fpsLabel, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
        instance = this;
    } 

    @Override public final void onPause()
    {
        super.onPause();
        // GLSurfaceView must hear of pause and resume so it can stop and restart its rendering
        // thread; if the GL context is lost, onSurfaceCreated runs again and rebuilds the scene.
        glView.onPause();    
    }
    
    @Override public final void onResume() 
    {
        super.onResume();
        glView.onResume();
    }

    @Override public final void onDestroy() 
    {
        super.onDestroy();
    }    
    
    @Override public final void onStop()
    {   
        super.onStop();
    }    

    /* Scene Renderer */
    public final class SceneRenderer implements GLSurfaceView.Renderer 
    {
        /**
         * A fourth component of 0 makes LIGHT0 directional, from direction (0, 1, 1). It is
         * re-sent every frame after gluLookAt, so the direction is fixed in world space.
         */
        public final float[] lightPosition = { 0.0f, 1.0f, 1.0f, 0.0f };
        /**
         * These light colours are sent once in onSurfaceCreated and persist in GL state for the
         * life of the context.
         */
        public final float[] lightAmbient = { 0.2f, 0.2f, 0.2f, 1.0f };
        public final float[] lightDiffuse = { 1.0f, 1.0f, 1.0f, 1.0f };
        public final float[] lightSpecular = { 1.0f, 1.0f, 1.0f, 1.0f };  
        
        /**
         * Direct buffer holding the light direction scaled by 100 followed by three zeros; filled
         * in onSurfaceCreated.
         */
        public FloatBuffer lightBuffer;
        
        /**
         * Seafloor material, applied just before the terrain draw; the zero specular keeps
         * lightSpecular from adding highlights to it.
         */
        public final float[] materialAmbient = { 0.73f, 0.48f, 0.34f, 1.0f };
        public final float[] materialDiffuse = { 0.73f, 0.48f, 0.34f, 1.0f };
        public final float[] materialSpecular = { 0.0f, 0.0f, 0.0f, 1.0f };
        
        /**
         * Water material; its alpha of 0.6 matches the glColor4f used while the water is drawn
         * with blending on.
         */
        public final float[] waterAmbient = { 0.0f, 0.38f, 0.5f, 0.6f };
        public final float[] waterDiffuse = { 0.0f, 0.38f, 0.5f, 0.6f }; 
        public final float[] waterSpecular = { 0.0f, 0.38f, 0.5f, 0.6f };
        
        /**
         * Created in onSurfaceCreated on the GL thread, because most of these constructors take
         * the GL handle; onDrawFrame assumes they exist.
         */
        public SkyBox skyBox;  
        public CloudTextureGenerator clouds;
        public Seafloor terrain;
        public WaterPlane waterPlane;
        public Forest billboards;
        public HelicopterRenderer helicopters;
        public PlaneModel planes;
        /**
         * Built only when highQuality is true at surface creation; every use in onDrawFrame is
         * guarded by that same flag.
         */
        public ParticleSystem particles;
        /**
         * Length is spriteCount; the array is re-sorted in place every frame, so the index order
         * changes between frames.
         */
        public ExplosionEffect sprites[];
        
        /**
         * The defaults are overwritten by the memory check in onSurfaceCreated before any object
         * is built.
         */
        public boolean highQuality = true;
        /**
         * Number of filled keyframe slots; onDrawFrame reads the loop length from slot
         * keyframeCount-1.
         */
        public short keyframeCount = 0;
        public short particleCount = 500;
        public short spriteCount = 10;
        public short planeCount = 3;
        public short billboardCount = 500;
        public short terrainDetail = 100;
        
        /**
         * Fixed at 20 slots, filled in order by addKeyframe. Times must rise from slot to slot,
         * because onDrawFrame takes the first keyframe whose time exceeds the camera time.
         */
        public Keyframe[] keyframes;
        
        /**
         * angle grows by angleStep (0.1) each frame and is copied into time, so animation speed is
         * tied to the frame count, not to the wall clock.
         */
        public float angle,angleStep,time;
        /**
         * frameCount counts only frames after warm-up; startNanos marks the start of the current
         * timing window and elapsedNanos is the time since it.
         */
        public long frameCount,elapsedNanos,startNanos;
        /**
         * False for the first two seconds after onSurfaceCreated; those frames are drawn but not
         * counted.
         */
        public boolean warmedUp;
        
        /**
         * Sets fixed GL state, chooses detail levels, builds the scene objects, places the trees
         * and finally starts the timing clock. The quality check must come before object creation
         * because the counts are passed to the constructors.
         */
        @Override
        public final void onSurfaceCreated(GL10 gl10, EGLConfig config) 
        {
            
            gl10.glShadeModel( GL10.GL_SMOOTH );
            gl10.glClearColor( 0.0f, 0.0f, 0.0f, 0.5f );
            gl10.glClearDepthf( 1.0f );
            gl10.glEnable( GL10.GL_DEPTH_TEST );
            gl10.glDepthFunc( GL10.GL_LEQUAL );
            gl10.glHint( GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST );
            
            // Texturing stays on for the whole context; each pass binds its own texture.
            gl10.glEnable( GL10.GL_TEXTURE_2D );
            
            /* Determine quality via available memory */
            long[] memStats = SystemInfo.getMemInfo();
            // Compares the third entry of SystemInfo.getMemInfo with 131072. Below that, fewer
            // trees, sprites and terrain steps are used and highQuality is cleared, so the
            // particle system is never built.
            if(memStats[2] < 128*1024) // Low memory device
            {
                billboardCount = 250;
                spriteCount = 5;
                highQuality = false;
                particleCount = 1;
                terrainDetail = 50;
                planeCount = 3;
            }
            else // Device has plenty of memory
            {
                billboardCount = 500;
                spriteCount = 10;
                particleCount = 500;
                terrainDetail = 100;
                planeCount = 3;                
            }
            
            /* Initialize Scene */
            skyBox = new SkyBox(appContext,gl10);
            clouds = new CloudTextureGenerator(gl10);

            /* Configure Lighting */
            gl10.glEnable( GL10.GL_LIGHTING );
            gl10.glEnable( GL10.GL_LIGHT0 );
            // 0 selects one-sided lighting, so back faces are lit with the front-face normals.
            gl10.glLightModelf( GL10.GL_LIGHT_MODEL_TWO_SIDE, 0.0f );          

            gl10.glLightfv( GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbient, 0 );
            gl10.glLightfv( GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuse, 0 );
            gl10.glLightfv( GL10.GL_LIGHT0, GL10.GL_SPECULAR, lightSpecular, 0);
            // MODULATE multiplies texels by the lit or glColor4f colour, which is how tree tints,
            // the water tint and particle alpha take effect.
            gl10.glTexEnvf( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );  
            
            // Six floats: the light direction times 100, giving (0, 100, 100), then three zeros.
            float[] lightData = new float[6];
            lightData[0] = lightPosition[0]*100.0f;
            lightData[1] = lightPosition[1]*100.0f;
            lightData[2] = lightPosition[2]*100.0f;
            lightData[3] = 0.0f;
            lightData[4] = 0.0f;
            lightData[5] = 0.0f;
            // Float.SIZE/8 is 4 bytes per float, so 24 bytes are allocated.
            lightBuffer = app.ui.MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(lightData.length * (Float.SIZE/8)));
            lightBuffer.put(lightData);
            // Rewinds to 0 so any later read starts at the first element.
            lightBuffer.position(0);
                 
            /* Load Camera Keyframes */
            keyframes = new Keyframe[20];
            // Each slot gets its own Keyframe object; addKeyframe writes into these rather than
            // allocating.
            for(int idx = 0; idx<keyframes.length; idx++)
                keyframes[idx] = new Keyframe();
            // Eleven keyframes form a closed loop over 80 time units: the last point repeats the
            // first, (50, 10, 50), at time 80, and onDrawFrame wraps the camera time by that last
            // time.
            addKeyframe(  0,   50,    10,    50);
            addKeyframe(  7,   60,    10,   -45);
            addKeyframe( 10,   50,    10,   -60);
            addKeyframe( 15,   50,    17,   -60);
            addKeyframe( 25,  -20,    15,   -50);
            addKeyframe( 30,  -10,     5,     0);
            addKeyframe( 40,  -10,    15,     0);
            addKeyframe( 50,  -70,    15,   -50);
            addKeyframe( 55,  -60,    15,    50);
            addKeyframe( 60,  -70,    15,   -50);
            addKeyframe( 80,   50,    10,    50);
            
            /* Configure Fog */
            float fogColor[] = { 0.98f, 0.98f, 0.98f, 1.0f };

            gl10.glEnable(GL10.GL_FOG);    
            gl10.glFogfv(GL10.GL_FOG_COLOR, fogColor, 0 );             
            // Linear fog from distance 100 to 300 blends distant geometry toward near-white;
            // beyond 300 fragments take the fog colour fully.
            gl10.glFogf(GL10.GL_FOG_START, 100); 
            gl10.glFogf(GL10.GL_FOG_END, 300);  
            gl10.glFogx( GL10.GL_FOG_MODE, GL10.GL_LINEAR ); 
             
            /* Optimize Rendering */
            gl10.glHint(GL10.GL_FOG_HINT, GL10.GL_NICEST);
            
            /* Construct Scene Objects */
            waterPlane = new WaterPlane(appContext,gl10);
            // terrainDetail (100 or 50) is passed to the seafloor; its vertices array is read
            // below for tree placement, so the seafloor must exist before trees are placed.
            terrain = new Seafloor(appContext,gl10, terrainDetail);
            billboards = new Forest(appContext,gl10, billboardCount);
            
            /* Initialize Tree Positions in World Coordinates */
            float[] boundaries = {-100,100,-100,100};
            // Flat xyz triples, so vertex i lies at offsets 3i, 3i+1 and 3i+2.
            float[] terrainVertices = terrain.vertices;
            // The fixed seed 777 gives the same tree layout on every run, keeping the benchmark
            // workload repeatable.
            Random tmpRnd = new Random(777);
            int vertexCount = terrainVertices.length / 3;
            // A rejected candidate decrements idx, so the same slot is retried with another random
            // vertex; the loop ends only when every slot holds an accepted position.
            for(int idx = 0; idx<billboards.count; idx++)
            {
                /* Grab Random XYZ position from Terrain Vertices */
                int vertexPos = (int)( tmpRnd.nextFloat() * vertexCount );
                
                // nextFloat is in [0, 1), so this clamp only guards the index against float
                // rounding at the top end.
                if( vertexPos >= vertexCount )
                    vertexPos = vertexCount - 1;
                else if( vertexPos < 0 )
                    vertexPos = 0;
                billboards.trees[idx].position[0] = terrainVertices[vertexPos * 3]; // X
                billboards.trees[idx].position[1] = terrainVertices[vertexPos * 3 + 1]; // Y
                billboards.trees[idx].position[2] = terrainVertices[vertexPos * 3 + 2]; // Z
                
                /* Verify trees are minimum X/Z distance from each other */
                boolean treeVerified = true;
                // Only earlier slots are checked, since later ones have not been placed yet.
                for(int idx2 = 0; idx2 < idx; idx2++)
                {
                    float deltaX = Math.abs( billboards.trees[idx].position[0] - billboards.trees[idx2].position[0] );
                    float deltaZ = Math.abs( billboards.trees[idx].position[2] - billboards.trees[idx2].position[2] );
                    // A squared X/Z distance under 10 means the trees are closer than about 3.16
                    // units; deltas of 2 and 2 give 8, which rejects the candidate.
                    if( 10 > (deltaX*deltaX) + (deltaZ*deltaZ) )
                    {
                        treeVerified = false;
                        break;
                    }
                }
                
                /* Refresh Tree if Invalid or Underwater */
                if( !treeVerified || billboards.trees[idx].position[1] <= 0 || 
                    billboards.trees[idx].position[0] < boundaries[0] || billboards.trees[idx].position[0] > boundaries[1] ||
                    billboards.trees[idx].position[2] < boundaries[2] || billboards.trees[idx].position[2] > boundaries[3] )
                {
                    // Rejection covers a candidate too close to another tree, at or below height
                    // 0, or outside the ±100 square in X or Z.
                    idx--;
                }
                else
                {
                    /* Adjust Tree Position Slightly */
                    billboards.trees[idx].position[1] -= 0.5f;
                    billboards.trees[idx].position[0] -= 0.02f;
                }
            }
            
            /* Initialize Particle System on Higher Quality Only */
            if(highQuality)
                particles = new ParticleSystem(appContext, gl10, particleCount);            
                
            // Sprites are built at both quality levels; only their count differs, 10 or 5.
            sprites = new ExplosionEffect[spriteCount];
            for( int idx = 0; idx<sprites.length; idx++ )
                sprites[idx] = new ExplosionEffect(appContext,gl10);      
            
            helicopters = new HelicopterRenderer(appContext,gl10);
            // planeCount is 3 on both paths; onDrawFrame reads it back as planes.planeCount.
            planes = new PlaneModel(appContext,planeCount);
            /* Setup Animation Frame */                
            angle = 1.0f;
            // The first frame therefore runs with time 1.1.
            angleStep = 0.1f;            
            // Set after all loading, so the two-second warm-up measured in onDrawFrame excludes
            // scene construction.
            startNanos = System.nanoTime();            
        }
        
        @Override
        public final void onSurfaceChanged(GL10 gl10, int width, int height) 
        {
            // Rebuilds the projection on every size change, with a 90-degree vertical field of
            // view, near plane 0.1 and far plane 1000. A height of 0 is replaced by 1 to avoid
            // dividing by zero; 1920 by 1080 gives an aspect of about 1.78.
            gl10.glViewport(0, 0, width, height);
            gl10.glMatrixMode( GL10.GL_PROJECTION );
            gl10.glLoadIdentity();
            GLU.gluPerspective( gl10, 90.0f, (float)width / (height == 0 ? 1.0f : height), 0.1f, 1000.0f );
            gl10.glMatrixMode( GL10.GL_MODELVIEW );
            gl10.glLoadIdentity();   
        }
        
        /* Add Keyframe to the Camera Pathing */     
        public final void addKeyframe( float time, float posX, float posY, float posZ ) 
        {
            // Calls past the twentieth are dropped without error.
            if(keyframeCount < 20)
            {
                keyframes[keyframeCount].time = time;
                keyframes[keyframeCount].posX = posX;
                keyframes[keyframeCount].posY = posY;
                keyframes[keyframeCount].posZ = posZ;
                keyframeCount++;
            }
        }            
        
        /**
         * Each frame advances time, updates the animation state (helicopter matrices, camera,
         * shake, depth sorts, planes, particles), draws in a fixed pass order and then updates the
         * timing. The push at the start and the pop at the end keep the modelview stack balanced
         * across frames.
         */
        @Override 
        public final void onDrawFrame( GL10 gl10 ) 
        {
            /* Setup and clear frame buffer */
            gl10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
            gl10.glPushMatrix();
            // Loading identity before gluLookAt rebuilds the camera matrix from scratch each
            // frame; time then takes angle after its increment.
            gl10.glLoadIdentity();

            /* Calculate Angle */
            time = angle += angleStep;
            
            /* Matrices for Helicopter Renderer */
            float[] tmpMatrix = new float[16];
            // New arrays each frame; every Matrix call below fully overwrites its output, so no
            // clearing is needed.
            float[] rotMatrix = new float[16];
            float[] rotateMatrixX = new float[16];
            float[] scaleMatrix = new float[16];                        
            float[] translateMatrix = new float[16];
            
            /* Setup Helicopter Transformations */
            float leadX,leadZ;
            // tmpMatrix stays identity and is the base for each rotate, scale and translate below,
            // so each result holds exactly one transform.
            Matrix.setIdentityM(tmpMatrix, 0);
            // The lead follows a circle of radius 60 centred at (-2, -5) at height 20. At time
            // 3.14, sin(1.57) is about 1, giving leadX ≈ 58 and leadZ ≈ -5; one lap takes 4π ≈
            // 12.6 time units, about 126 frames.
            leadX = (float)Math.sin(time/2) * 60 - 2;
            leadZ = (float)Math.cos(time/2) * 60 - 5;                        
            // A yaw about Y from half the time, and a roll about Z whose argument swings between 0
            // and 0.8 with sin(time/2).
            Matrix.rotateM(rotMatrix, 0, tmpMatrix, 0, time/2-(float)Math.PI/2, 0.0f, 1.0f, 0.0f);
            Matrix.rotateM(rotateMatrixX, 0, tmpMatrix, 0, .4f *(1+(float)Math.sin(time/2)), 0.0f, 0.0f, 1.0f);
            Matrix.scaleM(scaleMatrix, 0, tmpMatrix, 0, 10.0f, 10.0f, 10.0f);
            Matrix.translateM(translateMatrix, 0, tmpMatrix, 0, leadX, 20, leadZ);            
            
            /* Build Hierarchial Helicopter Model */
            Matrix.multiplyMM(helicopters.leadMatrix, 0, rotMatrix, 0, rotateMatrixX, 0);
            // The three products give translate × scale × yaw × roll, so a vertex is rolled,
            // yawed, scaled by 10 and then moved to the lead position.
            Matrix.multiplyMM(helicopters.leadMatrix, 0, scaleMatrix, 0, helicopters.leadMatrix, 0);            
            Matrix.multiplyMM(helicopters.leadMatrix, 0, translateMatrix, 0, helicopters.leadMatrix, 0);
            
            /* Setup Blade Matrices */
            float rotateAngle, heliX=0,heliY=0,heliZ=0;
            // Three followers, each lagging the lead by (idx2+1)/3 time units. idx2 0 flies radius
            // 56 at height 24.5, idx2 1 flies radius 62 at height 28, and idx2 2 flies radius 48
            // at height 26, all around the origin.
            for(int idx2 = 0; idx2<3; idx2++)
            {
                rotateAngle = time - (idx2+1)/3.0f;
                
                if(idx2 == 0)
                {                    
                    heliX =  (60-4*(idx2+1)) * (float)Math.sin(rotateAngle/2);
                    heliZ = (float)( (60-4*(idx2+1)) * Math.cos(rotateAngle/2) );
                    // These angles are turned into degrees with 180/π before Matrix.rotateM: the
                    // yaw is half the lagged angle plus π, and the pitch about X is 0.4·(1+cos),
                    // between 0 and 0.8 radians.
                    Matrix.rotateM(rotMatrix, 0, tmpMatrix, 0, (rotateAngle/2+(float)Math.PI) * (180/(float)Math.PI), 0.0f, 1.0f, 0.0f);
                    Matrix.rotateM(rotateMatrixX, 0, tmpMatrix, 0, (float)(.4f *(1+Math.cos(rotateAngle/2))) * (180/(float)Math.PI), 1.0f, 0.0f, 0.0f);                    
                    heliY = 24.5f;
                }
                else if(idx2%2 == 0)
                {
                    // With idx2 0 handled above, this branch is reached only by idx2 = 2 in the
                    // three-pass loop.
                    heliX = (60-4*(idx2+1)) * (float)Math.sin(rotateAngle/2);
                    heliZ = (float)( (60-4*(idx2+1)) * Math.cos(rotateAngle/2) );
                    Matrix.rotateM(rotMatrix, 0, tmpMatrix, 0, (rotateAngle/2+(float)Math.PI) * (180/(float)Math.PI), 0.0f, 1.0f, 0.0f);
                    Matrix.rotateM(rotateMatrixX, 0, tmpMatrix, 0, (float)(.4f *(1+Math.cos(rotateAngle/2))) * (180/(float)Math.PI), 1.0f, 0.0f, 0.0f);                                        
                    heliY = 20 + 2*(idx2+1);
                }
                else
                {
                    heliX = (70-4*(idx2+1)) * (float)Math.sin(rotateAngle/2);
                    heliZ = (float)( (70-4*(idx2+1)) * Math.cos(rotateAngle/2) );
                    Matrix.rotateM(rotMatrix, 0, tmpMatrix, 0, (rotateAngle/2+(float)Math.PI) * (180/(float)Math.PI), 0.0f, 1.0f, 0.0f);
                    Matrix.rotateM(rotateMatrixX, 0, tmpMatrix, 0, (float)(.4f *(1+Math.cos(rotateAngle/2))) * (180/(float)Math.PI), 1.0f, 0.0f, 0.0f);                    
                    heliY = 28;
                }
                
                // The lead's uniform scale of 10 in scaleMatrix is reused for every follower.
                Matrix.translateM(translateMatrix, 0, tmpMatrix, 0, heliX, heliY, heliZ);
                
                /* Combine Blade Matrices */
                Matrix.multiplyMM(helicopters.matrices[idx2].matrix, 0, rotMatrix, 0, rotateMatrixX, 0);
                // Combined in the same translate × scale × yaw × pitch order as the lead.
                Matrix.multiplyMM(helicopters.matrices[idx2].matrix, 0, scaleMatrix, 0, helicopters.matrices[idx2].matrix, 0);            
                // After the loop, heliX/Y/Z keep the idx2 = 2 values; the particle emitter
                // below is placed there.
                Matrix.multiplyMM(helicopters.matrices[idx2].matrix, 0, translateMatrix, 0, helicopters.matrices[idx2].matrix, 0);
            }
            
            /* Acquire Time Position and Target Keyframes for Camera Path */
            int[] keyframe = new int[2];
            // The wrap length is the last keyframe's time, 80, and 1.8 is subtracted first; time
            // 20 gives a cameraTime of 18.2.
            float cameraTime = (time - 1.8f) % keyframes[keyframeCount-1].time; // Correct Camera Time Offset
            // Takes the first keyframe later than cameraTime and pairs it with the one before; at
            // index 0 the previous one wraps to the last keyframe. For 18.2 this picks slots 3
            // (time 15) and 4 (time 25).
            for(int idx2 = 0; idx2 < keyframeCount; idx2++)            
                if(keyframes[idx2].time > cameraTime)
                {
                    keyframe[1] = idx2;
                    keyframe[0] = idx2 - 1;
                    if(idx2 == 0)
                        keyframe[0] = keyframeCount-1;
                    break;
                }
            
            /* Calculate Linear Interpolation Position via Animation Time */
            float alpha = Math.abs(cameraTime - keyframes[keyframe[0]].time) / Math.abs(keyframes[keyframe[1]].time - keyframes[keyframe[0]].time);            
            // alpha is the fraction of the way between the pair: for 18.2 it is 3.2/10 = 0.32, so
            // X = 50 + (-20-50)·0.32 = 27.6, Y = 17 - 2·0.32 = 16.36 and Z = -60 + 10·0.32 =
            // -56.8.
            float interpolatedX = keyframes[keyframe[0]].posX + (keyframes[keyframe[1]].posX - keyframes[keyframe[0]].posX) * alpha;
            float interpolatedY = keyframes[keyframe[0]].posY + (keyframes[keyframe[1]].posY - keyframes[keyframe[0]].posY) * alpha;
            float interpolatedZ = keyframes[keyframe[0]].posZ + (keyframes[keyframe[1]].posZ - keyframes[keyframe[0]].posZ) * alpha;

            /* Camera Shake Offset */
            float shakeX=0,shakeY=0,shakeZ=0;

            /* Detect Explosions Within Range of the Camera and Build Earthquake Direction Vector */
            for(int idx2 = 0; idx2 < spriteCount; idx2++)
            {
                // Only explosions whose time lies strictly between 0 and 0.6 can shake the camera.
                if( sprites[idx2].time < 0.6 && sprites[idx2].time > 0 ) // Explosion Started & Within Range
                {
                    /* Compute Distance Between Camera and Explosion */
                    float tmpX=0,tmpY=0,tmpZ=0;
                    tmpX = interpolatedX - sprites[idx2].x;
                    tmpY = interpolatedY - sprites[idx2].y;
                    tmpZ = interpolatedZ - sprites[idx2].z;            
                    float distance = (float)Math.sqrt( tmpX*tmpX + tmpY*tmpY + tmpZ*tmpZ );
                    // Strength falls linearly with distance: at 30 units each axis moves by
                    // (50-30)/50 = 0.4, and several nearby explosions add up.
                    if(distance < 50.0f)
                    {
                        /* Alternating Direction for Displacement Causing Quake-like Effect */
                        if(frameCount%2==0)
                        {
                            // The sign flips with frameCount parity, so the offset jitters back
                            // and forth from frame to frame.
                            shakeX += (50.0f-distance) / 50.0f;
                            shakeY -= (50.0f-distance) / 50.0f;
                            shakeZ += (50.0f-distance) / 50.0f;
                        }
                        else
                        {
                            shakeX -= (50.0f-distance) / 50.0f;
                            shakeY += (50.0f-distance) / 50.0f;
                            shakeZ -= (50.0f-distance) / 50.0f;                            
                        }
                    }
                }
            }
            
            /* Build Camera view matrix */
            GLU.gluLookAt( gl10, interpolatedX + shakeX, interpolatedY + shakeY, interpolatedZ + shakeZ, leadX,  20 , leadZ, 0.0f, 1.0f, 0.0f);
            
            /* Sort Trees from Farthest to Nearest Depth Order */
            float viewDirZ, viewDirX, billboardAngle;                      
            // X/Z direction from the shaken camera to the lead helicopter, the gluLookAt target; Y
            // is left out because billboards only yaw.
            viewDirX = leadX - (interpolatedX + shakeX);
            viewDirZ = leadZ - (interpolatedZ + shakeZ);            
            // The branch keeps the angle on the correct half-circle when the view direction has
            // negative X. A viewDirX of 0 gives a division result of ±Infinity, which atan
            // maps to ±PI/2.
            if(viewDirX >= 0)
                billboardAngle = (float)((float)Math.PI/2 - Math.atan(viewDirZ/viewDirX));
            else
                billboardAngle = (float)(-(float)Math.PI/2 - Math.atan(viewDirZ/viewDirX) );
            
            /* Sort the Trees via Depth */
            {
                // billboards.yawDegrees is the billboard yaw; trees, explosion
                // sprites and particles all rotate by it.
                billboards.yawDegrees = billboardAngle*(180/(float)Math.PI);
                // Trees are sorted in place by their projection on the view direction, and the
                // forest pass draws in this array order, which matters because trees are blended.
                // Explosion sprites are then sorted with DepthComparator on the same direction.
                Forest.TreeDepthComparator treeDepth = new Forest.TreeDepthComparator(viewDirX, viewDirZ);
                Arrays.sort(billboards.trees, treeDepth);  
                
                /* Face explosion sprites toward the camera */
                for(int idx2 = 0; idx2<spriteCount; idx2++)
                    sprites[idx2].angle = billboards.yawDegrees;
            }            
            
            /* Sort Explosions from Farthest to Nearest Depth Order */
            Arrays.sort(sprites, new DepthComparator(viewDirX, viewDirZ));         
            
            /* Calculate Plane Path and Orientation */
            int state = planes.passFrame;
            // These locals alias the PlaneModel arrays, so writes through them update the model
            // directly; passFrame is copied into state and written back after incrementing.
            float[] currentPosition = planes.currentPosition;
            float[] endPoint = planes.endPoint;
            float[] startPoint = planes.startPoint;
            
            // State 0 starts a new pass. The start point sits on one edge at ±160, with the other
            // coordinate in [-140, 139]. The end point is on the opposite edge.
            if(state == 0)
            {
                // Picks the edge the pass starts from; case 0, for instance, flies from Z = -160
                // to Z = 160 with X values from nextInt(280) - 140, that is -140 to 139.
                switch(planes.random.nextInt(4))
                {
                case 0:
                    startPoint[0] = (float)(planes.random.nextInt(280)) - 140;
                    startPoint[2] = -160;
                    endPoint[0] = (float)(planes.random.nextInt(280)) - 140;
                    endPoint[2] = 160;
                break;
                case 1:
                    startPoint[0] = (float)(planes.random.nextInt(280)) - 140;
                    startPoint[2] = 160;
                    endPoint[0] = (float)(planes.random.nextInt(280)) - 140;
                    endPoint[2] = -160;                       
                break;
                case 2:
                    startPoint[0] = 160;
                    startPoint[2] = (float)(planes.random.nextInt(280)) - 140;
                    endPoint[0] = -160;
                    endPoint[2] = (float)(planes.random.nextInt(280)) - 140;                                    
                break;
                case 3:
                    startPoint[0] = -160;
                    startPoint[2] = (float)(planes.random.nextInt(280)) - 140;
                    endPoint[0] = 160;
                    endPoint[2] = (float)(planes.random.nextInt(280)) - 140;                    
                break;
                }
                
                // Flight height is between 55 and 64.
                currentPosition[1] =  (float)(planes.random.nextInt(10)) + 60 - 5;
                
                float deltaX,deltaZ;
                // The delta points from end to start; start (40, -160) and end (-20, 160) give
                // deltaX 60, deltaZ -320 and a pathLength of √106000 ≈ 325.6.
                deltaX = startPoint[0] - endPoint[0];
                deltaZ = startPoint[2] - endPoint[2];
                
                /* Length of the Flight Path */
                planes.pathLength = (float)Math.sqrt(deltaX*deltaX + deltaZ*deltaZ);
                
                /* Heading Calculation */
                planes.headingRadians = (float)(Math.atan(deltaX/deltaZ));
                
                // atan covers only (-90°, 90°), so π is added when deltaZ is negative; the example
                // gives atan(60/-320) ≈ -0.185 and a heading of about 169.4°. A deltaZ of 0
                // divides to ±Infinity and atan returns ±π/2.
                if(deltaZ < 0)
                    planes.aircraftHeading = (float)((planes.headingRadians+Math.PI)*180 / Math.PI);
                else
                    planes.aircraftHeading = (float)(planes.headingRadians*180.0f / Math.PI);
            }
            
            // passFrame is wrapped into 0..29 at the end of each frame, so after that this branch
            // runs on every frame.
            if(state < 30)
            {
                // Distance travelled is state/30 of the path; in the example, state 15 gives
                // 162.8.
                float delta = (float)state/30 * planes.pathLength;
                // X moves by |sin(heading)|·delta toward the end point, the sign chosen by
                // comparing start and end; the example gives 40 - 0.184·162.8 ≈ 10, the midpoint.
                if(startPoint[0] < endPoint[0])
                    currentPosition[0] = (float)Math.abs(Math.sin(planes.headingRadians)) * delta + startPoint[0]; 
                else
                    currentPosition[0] = startPoint[0] - (float)Math.abs(Math.sin(planes.headingRadians)) * delta; 

                
                // cos of an atan result is never negative, so the comparison alone sets the
                // direction; the example gives -160 + 0.983·162.8 ≈ 0.
                if(startPoint[2] < endPoint[2])
                    currentPosition[2] = (float)Math.cos(planes.headingRadians) * delta + startPoint[2]; 
                else
                    currentPosition[2] = startPoint[2] - (float)Math.cos(planes.headingRadians) * delta; 

                // Scale rises from 0 at state 0 to 20 at state 15 and falls to about 2.1 at state
                // 29, so the planes grow in and shrink out over a pass.
                planes.scale = (float)(Math.sin((float)planes.passFrame/30 * Math.PI) * 20);
            }
            
            // After 29 the counter wraps to 0, which starts a new pass on the next frame, so each
            // pass lasts 30 frames and stops short of the end point.
            state++;
            if(state < 30)
                planes.passFrame = state;
            else
                planes.passFrame = 0;            
            
            /* Update High Quality FX */
            if(highQuality)
            {
                /* Calculate Particle Acceleration Vectors from the Helicopter's Direction of Travel */
                float deltaTZ,deltaTX,distance;                      
                // Difference between the lead's current position and its position one angleStep
                // later, a vector pointing against the direction of travel.
                deltaTX = leadX - ((float)Math.sin((time + angleStep)/2) * 60 - 2);
                deltaTZ = (float)(leadZ - (Math.cos((time + angleStep)/2) * 60 - 5));            
                distance = (float)Math.sqrt( (float)(deltaTX*deltaTX + deltaTZ*deltaTZ) );
                float acceleration = 10.0f;
                float velocityX,velocityZ;
                // Normalised and divided by 10, so every particle gets an acceleration of length
                // 0.1 opposite to the lead's motion.
                velocityX = (float)(deltaTX/distance) / acceleration;
                velocityZ = (float)(deltaTZ/distance) / acceleration;
                for(int idx2 = 0; idx2 < particles.count; idx2++)
                {
                    float[] particleAccel = particles.particles[idx2].acceleration;
                    particleAccel[0] = velocityX;
                    particleAccel[1] = 0.0f;
                    particleAccel[2] = velocityZ;
                }
                
                /* Prepare Particle System */
                particles.origin[0] = heliX;
                particles.origin[1] = heliY;
                particles.origin[2] = heliZ;
                // Copies the tree yaw so the particle quads face the camera like the trees.
                particles.yawDegrees = billboards.yawDegrees;
                for(int idx2 = 0; idx2 < particles.count; idx2++)
                {
                    /* Integrate Motion and Decay Life */
                    ParticleSystem.Particle particle = particles.particles[idx2];
                    // Explicit Euler step: velocity gains the acceleration, then position gains
                    // the new velocity.
                    particle.velocity[0] += particle.acceleration[0];
                    particle.velocity[1] += particle.acceleration[1];
                    particle.velocity[2] += particle.acceleration[2];
                    particle.position[0] += particle.velocity[0];
                    particle.position[1] += particle.velocity[1];
                    particle.position[2] += particle.velocity[2];
                    // nextInt % 25 is an integer from 0 to 24 before the float division, so life
                    // drops by 0 to 2.4 per frame in steps of 0.1.
                    particle.life -= particles.random.nextInt(Integer.MAX_VALUE) % 25 / 10.0f;
                    // Acceleration is cleared after use; it is written again at the start of the
                    // next frame's high-quality block.
                    particles.particles[idx2].acceleration[0] *= 0.0f;
                    particles.particles[idx2].acceleration[1] *= 0.0f;
                    particles.particles[idx2].acceleration[2] *= 0.0f;
                }
                
                /* Sort the particles via Depth */
                ParticleSystem.ParticleDepthComparator particleDepth = new ParticleSystem.ParticleDepthComparator(viewDirX, viewDirZ);
                // Sorted far to near so the blended quads composite in depth order.
                Arrays.sort(particles.particles, particleDepth);                
            }
            
            /* Set Light Position */
            gl10.glLightfv( GL10.GL_LIGHT0, GL11.GL_POSITION, lightPosition, 0);    
            
            /* Draw Sky Box without Lighting, Blending and Depth Testing */
            GL11 gl11 = (GL11)gl10;
            {
                // Lighting, blending and depth test are queried, switched off for the sky draw and
                // switched back on only if they were on, leaving the GL state as it was found.
                gl10.glPushMatrix();                
                boolean[] skyStates = new boolean[3];
                gl11.glGetBooleanv( GL10.GL_LIGHTING, skyStates, 0 );
                gl11.glGetBooleanv( GL10.GL_BLEND, skyStates, 1 );
                gl11.glGetBooleanv( GL10.GL_DEPTH_TEST, skyStates, 2 );
                if(skyStates[0])
                    gl10.glDisable( GL10.GL_LIGHTING );
                if(skyStates[1])
                    gl10.glDisable( GL10.GL_BLEND );
                if(skyStates[2])
                    gl10.glDisable( GL10.GL_DEPTH_TEST );
                gl10.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f);
                gl10.glEnableClientState( GL10.GL_VERTEX_ARRAY );
                gl10.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
                gl10.glVertexPointer( 3, GL10.GL_FLOAT, 0, skyBox.vertexBuffer );
                gl10.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, skyBox.texCoordBuffer );
                // Six faces of two triangles each; positioning the index buffer at face*6 selects
                // that face's six byte indices, and each face binds its own texture.
                for(int face = 0; face < 6; face++)
                {
                    gl10.glBindTexture( GL10.GL_TEXTURE_2D, skyBox.textures[face] );
                    skyBox.indexBuffer.position( face * 6 );
                    gl10.glDrawElements( GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, skyBox.indexBuffer );
                }
                gl10.glDisableClientState( GL10.GL_VERTEX_ARRAY );
                gl10.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
                if(skyStates[0])
                    gl10.glEnable( GL10.GL_LIGHTING );
                if(skyStates[1])
                    gl10.glEnable( GL10.GL_BLEND );
                if(skyStates[2])
                    gl10.glEnable( GL10.GL_DEPTH_TEST );
                gl10.glPopMatrix();                    
            }            
            
            /* Draw Planes */
            gl10.glClear( GL10.GL_DEPTH_BUFFER_BIT );
            {
                gl10.glColor4f( 0.0f, 0.0f, 0.0f, 1.0f);
                // Each plane is offset from the shared currentPosition by (10·i, -2·i, -5·i);
                // plane 2 sits 20 units along X, 4 lower and 10 back in Z.
                for(int idx2 = 0; idx2 < planes.planeCount; idx2++)
                {
                    gl10.glPushMatrix();
                    gl10.glTranslatef( 10.0f * idx2 + planes.currentPosition[0], planes.currentPosition[1] - idx2 * 2.0f, planes.currentPosition[2] - idx2 * 5.0f );
                    // Rotation and scale come after the translation, so the model is yawed and
                    // scaled about its own origin.
                    gl10.glRotatef( planes.aircraftHeading, 0.0f, 1.0f, 0.0f );
                    gl10.glScalef( planes.scale, planes.scale, planes.scale );
                    planes.model.draw( gl10 );
                    gl10.glPopMatrix();
                }
            }
            // Resets the current colour to white so later textured draws are not tinted by the
            // black used for the planes.
            gl10.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f);
                    
            /* Draw Clouds */
            {
                // Saves blend, depth test and lighting in that order, sets blending on and depth
                // test and lighting off, and restores each of them after the layers are drawn.
                boolean[] cloudStates = new boolean[3];
                gl11.glGetBooleanv( GL10.GL_BLEND, cloudStates, 0 );
                gl11.glGetBooleanv( GL10.GL_DEPTH_TEST, cloudStates, 1 );
                gl11.glGetBooleanv( GL10.GL_LIGHTING, cloudStates, 2 );
                if(!cloudStates[0])
                    gl10.glEnable( GL10.GL_BLEND );
                if(cloudStates[1])
                    gl10.glDisable( GL10.GL_DEPTH_TEST );
                if(cloudStates[2])
                    gl10.glDisable( GL10.GL_LIGHTING );
                gl10.glEnableClientState( GL10.GL_VERTEX_ARRAY );
                gl10.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
                gl10.glVertexPointer( 3, GL10.GL_FLOAT, 0, clouds.vertexBuffer );
                gl10.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, clouds.texCoordBuffer );
                gl10.glEnable( GL10.GL_BLEND );
                gl10.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
                gl10.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f);
                // Layers draw from index 2 down to 0; each is one 6-vertex quad moved to its layer
                // height and stretched 150 times in X and Z.
                for(int layer = 2; layer > -1; layer--)
                {
                    gl10.glBindTexture( GL10.GL_TEXTURE_2D, clouds.textureIds[layer] );
                    gl10.glPushMatrix();
                    gl10.glTranslatef( 0.0f, clouds.layerHeights[layer], 0.0f );
                    gl10.glScalef( 150.0f, 1.0f, 150.0f );
                    gl10.glDrawArrays( GL10.GL_TRIANGLES, 0, 6 );
                    gl10.glPopMatrix();
                }
                gl10.glDisableClientState( GL10.GL_VERTEX_ARRAY );
                gl10.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
                if(!cloudStates[0])
                    gl10.glDisable( GL10.GL_BLEND );
                if(cloudStates[1])
                    gl10.glEnable( GL10.GL_DEPTH_TEST );
                if(cloudStates[2])
                    gl10.glEnable( GL10.GL_LIGHTING );
            }
            
            /* Draw Terrain */
            gl10.glMaterialfv( GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, materialAmbient, 0 );
            // Set for both faces; these values stay active until the water pass replaces them.
            gl10.glMaterialfv( GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, materialDiffuse, 0 );
            gl10.glMaterialfv( GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, materialSpecular, 0 );            
            gl10.glBindTexture( GL10.GL_TEXTURE_2D, terrain.texture );
            gl10.glEnableClientState( GL10.GL_VERTEX_ARRAY );
            gl10.glEnableClientState( GL10.GL_NORMAL_ARRAY );
            gl10.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
            gl10.glVertexPointer( 3, GL10.GL_FLOAT, 0, terrain.vertexBuffer );
            gl10.glNormalPointer( GL10.GL_FLOAT, 0, terrain.normalBuffer );
            gl10.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, terrain.texCoordBuffer );
            // Face culling is enabled only around the seafloor draw and turned off right after, so
            // no other pass culls.
            gl10.glEnable( GL10.GL_CULL_FACE );
            // terrain.vertexCount vertices are drawn as separate triangles, three vertices each.
            gl10.glDrawArrays( GL10.GL_TRIANGLES, 0, terrain.vertexCount );
            gl10.glDisable( GL10.GL_CULL_FACE );
            gl10.glDisableClientState( GL10.GL_VERTEX_ARRAY );
            gl10.glDisableClientState( GL10.GL_NORMAL_ARRAY );
            gl10.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
            
            /* Draw Water */            
            gl10.glMaterialfv( GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, waterAmbient, 0 );
            gl10.glMaterialfv( GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, waterDiffuse, 0 ); 
            gl10.glMaterialfv( GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, waterSpecular, 0 );   
            {
                gl10.glPushMatrix();
                // Only blending is saved here; depth test stays on, so terrain above the water
                // surface hides it.
                boolean[] blendState = new boolean[1];
                gl11.glGetBooleanv( GL10.GL_BLEND, blendState, 0 );
                if(!blendState[0])
                    gl10.glEnable( GL10.GL_BLEND );
                gl10.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
                // Alpha 0.6 makes the water translucent, so the seafloor drawn just before shows
                // through.
                gl10.glColor4f( 0.0f, 0.38f, 0.5f, 0.6f );
                gl10.glBindTexture( GL10.GL_TEXTURE_2D, waterPlane.texture );
                gl10.glEnableClientState( GL10.GL_VERTEX_ARRAY );
                gl10.glEnableClientState( GL10.GL_NORMAL_ARRAY );
                gl10.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
                gl10.glVertexPointer( 3, GL10.GL_FLOAT, 0, waterPlane.vertexBuffer );
                gl10.glNormalPointer( GL10.GL_FLOAT, 0, waterPlane.normalBuffer );
                gl10.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, waterPlane.texCoordBuffer );
                gl10.glDrawArrays( GL10.GL_TRIANGLES, 0, 6 );
                gl10.glDisableClientState( GL10.GL_VERTEX_ARRAY );
                gl10.glDisableClientState( GL10.GL_NORMAL_ARRAY );
                gl10.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
                if(!blendState[0])
                    gl10.glDisable( GL10.GL_BLEND );
                gl10.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f);
                gl10.glPopMatrix();
            }

            // Lighting is off for the trees so their glColor4f tint and texture alpha apply
            // directly.
            gl10.glDisable( GL10.GL_LIGHTING );            

            /* Draw Forest */
            gl10.glEnableClientState( GL10.GL_VERTEX_ARRAY );
            gl10.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
            gl10.glVertexPointer( 3, GL10.GL_FLOAT, 0, billboards.vertexBuffer );
            gl10.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, billboards.uvBuffer );
            gl10.glEnable( GL10.GL_BLEND );
            gl10.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
            // Binding is skipped when consecutive trees share a texture; since trees are sorted by
            // depth, not by texture, the saving depends on the layout. Starting at 0 forces a bind
            // for the first tree unless its id is 0.
            int boundTexture = 0;
            for(int idx2 = 0; idx2 < billboards.count; idx2++)
            {
                Forest.Tree[] trees = billboards.trees;
                /* Only rebind when the texture changes */
                if(boundTexture != trees[idx2].texture)
                {
                    gl10.glBindTexture( GL10.GL_TEXTURE_2D, trees[idx2].texture );
                    boundTexture = trees[idx2].texture;
                }
                gl10.glColor4f( trees[idx2].color[0], trees[idx2].color[1], trees[idx2].color[2], trees[idx2].color[3] );
                gl10.glPushMatrix();
                // Moves to the tree base, yaws toward the camera, then stretches the unit quad by
                // width and height.
                gl10.glTranslatef( trees[idx2].position[0], trees[idx2].position[1], trees[idx2].position[2] );
                gl10.glRotatef( billboards.yawDegrees, 0.0f, 1.0f, 0.0f );
                gl10.glScalef( trees[idx2].width, trees[idx2].height, 1.0f );
                gl10.glDrawArrays( GL10.GL_TRIANGLES, 0, 6 );
                gl10.glPopMatrix();
            }
            gl10.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f);
            // Blending goes off and lighting back on for the helicopter pass that follows.
            gl10.glDisable( GL10.GL_BLEND );
            gl10.glDisableClientState( GL10.GL_VERTEX_ARRAY );
            gl10.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
            gl10.glEnable( GL10.GL_LIGHTING );            

            /* Draw Helicopters */
            gl10.glBindTexture( GL10.GL_TEXTURE_2D, helicopters.textureId );
            // The three follower matrices built at the start of the frame are multiplied onto the
            // camera matrix; all share one model and one texture.
            for(int idx2 = 0; idx2 < 3; idx2++)
            {
                gl10.glPushMatrix();
                gl10.glMultMatrixf( helicopters.matrices[idx2].matrix, 0 );
                helicopters.model.draw( gl10 );
                gl10.glPopMatrix();
            }

            /* Draw Particles */            
            if(highQuality)
            {
                // Saves lighting and blending, forces lighting off and blending on for the
                // particles, and restores both afterwards.
                boolean[] particleStates = new boolean[2];
                gl11.glGetBooleanv( GL10.GL_LIGHTING, particleStates, 0 );
                gl11.glGetBooleanv( GL10.GL_BLEND, particleStates, 1 );
                if(particleStates[0])
                    gl10.glDisable( GL10.GL_LIGHTING );
                if(!particleStates[1])
                    gl10.glEnable( GL10.GL_BLEND );
                gl10.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
                gl10.glBindTexture( GL10.GL_TEXTURE_2D, particles.textures[0] );
                gl10.glEnableClientState( GL10.GL_VERTEX_ARRAY );
                gl10.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
                gl10.glVertexPointer( 3, GL10.GL_FLOAT, 0, particles.vertexBuffer );
                gl10.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, particles.uvBuffer );
                gl10.glPushMatrix();
                gl10.glTranslatef( particles.origin[0], particles.origin[1], particles.origin[2] );
                for(int idx2 = 0; idx2 < particles.count; idx2++)
                {
                    ParticleSystem.Particle particle = particles.particles[idx2];
                    float life = particle.life;
                    // Live particles draw with alpha life/100 and size 2.5/(life/100): life 50
                    // gives alpha 0.5 and size 5, and life 10 gives 0.1 and 25, so particles fade
                    // while they grow. Dead ones are reset instead of drawn this frame.
                    if(life > 0.0f)
                    {
                        /* Fade and Grow as Life Runs Out */
                        float fade = life / 100.0f;
                        gl10.glColor4f( 1.0f, 1.0f, 1.0f, fade );
                        float size = 2.5f / fade;
                        gl10.glPushMatrix();
                        gl10.glTranslatef( particles.particles[idx2].position[0], particles.particles[idx2].position[1], particles.particles[idx2].position[2] );
                        gl10.glRotatef( particles.yawDegrees, 0.0f, 1.0f, 0.0f );
                        gl10.glScalef( size, size, 1.0f );
                        // Four vertices as a triangle strip form the particle quad.
                        gl10.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, 4 );
                        gl10.glPopMatrix();
                    }
                    else
                    {
                        particles.resetParticle( particle );
                    }
                }
                gl10.glDisableClientState( GL10.GL_VERTEX_ARRAY );
                gl10.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
                gl10.glPopMatrix();
                if(particleStates[0])
                    gl10.glEnable( GL10.GL_LIGHTING );
                if(!particleStates[1])
                    gl10.glDisable( GL10.GL_BLEND );
            }
            
            /* Draw Explosion Sprites */
            for(int idx2 = 0; idx2 < spriteCount; idx2++)
                sprites[idx2].draw(gl10);
            
            // Matches the push at the top of onDrawFrame.
            gl10.glPopMatrix();
            
			/* FPS Calculation if Not Loaded Yet */
			if (warmedUp == false) {
				/* Measure Warm Up Time */
				elapsedNanos = System.nanoTime() - startNanos;
				
				/* Allow Minimum of 2 Seconds of Warm Up Time */
				if (elapsedNanos > 2000000000L) {
					// Frames up to here are excluded: frameCount is still 0 and startNanos
					// restarts, so the FPS window begins now.
					warmedUp = true;
					/* Reset Time */
					startNanos = System.nanoTime();
				}
			} else if ((++frameCount % 32) == 0) {
				/* Recalculate FPS Every 32 Frames */

				/* Calculate Elapsed Time */
				elapsedNanos = System.nanoTime() - startNanos;

				/* Pass FPS to Handler to Update Label */
				Message msg = new Message();
				// FPS is frames counted since warm-up divided by seconds since warm-up; 640 frames
				// over 16 s gives 40.0. It is a running average over the whole window, not the
				// rate of the last 32 frames.
				Bundle b = new Bundle();

				/* Display FPS Updated In UI */
				msg.arg1 = 0;
				b.putDouble("FPS", (double) frameCount / ((double) elapsedNanos / (1E9)));
				msg.setData(b);
				// The label cannot be changed from this GL thread, so the value travels through
				// the handler.
				G3DComplex.fpsHandler.sendMessage(msg);
				
				/* Benchmark Timeout if Exceeding 25 seconds */
				if (elapsedNanos > 25000000000L) {
					/* Signal Test for End */
					Intent result = new Intent();
					// The 25-second limit is checked only on every 32nd frame, so the run ends on
					// the first such frame after 25 s, reporting that same running average.
					result.putExtra("RequestCode", 5);
					result.putExtra("TestIdx", 1);
					result.putExtra("TestName", BenchmarkTestRunner.TEST_NAMES[1]);
					result.putExtra("Results", (double) frameCount / ((double) elapsedNanos / (1E9)));
					// setResult comes before finish so the caller receives RESULT_OK together with
					// the score.
					G3DComplex.this.setResult(Activity.RESULT_OK, result);
					
					/* Finish Benchmarks */
					G3DComplex.this.finish();
				}
			}
        }      
        
        /* Custom Comparer to Sort Explosion Sprites in Farthest to Nearest Depth Order */
        public final class DepthComparator implements Comparator 
        {
            /**
             * Horizontal view direction; a sprite's depth is its dot product with the sprite's x
             * and z, so larger values lie farther along the view.
             */
            public final float dirX,dirZ;
            
            public DepthComparator( float dirX, float dirZ )
            {
                this.dirX = dirX;
                this.dirZ = dirZ;
            }
            
            @Override
            public final int compare( Object obj1, Object obj2 ) 
            {
                // The casts rely on the sorted array holding only ExplosionEffect objects, as
                // sprites does.
                ExplosionEffect sprite1 = (ExplosionEffect)obj1;
                ExplosionEffect sprite2 = (ExplosionEffect)obj2;

                float sprite1Depth = sprite1.x * dirX + sprite1.z * dirZ;
                float sprite2Depth = sprite2.x * dirX + sprite2.z * dirZ;

                // Returns 1 when sprite1 is nearer, so larger depths sort first and the sprites
                // draw far to near.
                return sprite1Depth < sprite2Depth ? 1 : -1;
            }
        }
        
        /* Camera Keyframe */
        public final class Keyframe 
        {
            /**
             * Animation time at which the camera reaches posX, posY, posZ.
             */
            public float time;
            public float posX;
            public float posY;
            public float posZ;
        }
        
    }

    /* Custom GL Surface View */
    public final class GameView extends GLSurfaceView
    {       
        /**
         * setRenderer starts GLSurfaceView's render thread; the renderer is an inner class and
         * reads appContext from the enclosing activity, which onCreate sets before building this
         * view.
         */
        public GameView(Context context) 
        {
           super(context);
           setRenderer(new SceneRenderer());             
        }
    }
}
