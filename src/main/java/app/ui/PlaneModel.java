/*
 * Loads a plane mesh from the app assets through ObjLoader, which the class keeps as model. It
 * also holds a seeded random source, the plane count and three position arrays. The constructor
 * sets none of the flight fields, such as heading, pathLength, scale or passFrame, so they start
 * at zero.
 */
package app.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.util.Random;

public final class PlaneModel {
    public int planeCount;
    public ModelRenderer model;
    public float aircraftHeading;
    public float pathLength;
    public float headingRadians;
    public float scale;
    public int passFrame;
    public final float[] startPoint;
    public final float[] currentPosition;
    public final float[] endPoint;
    public final Random random;

    /**
     * If plane3.obj fails to open, the exception is only logged and model stays null.
     */
    public PlaneModel(Context context, int planeCount) {
        this.startPoint = new float[3];
        this.currentPosition = new float[3];
        this.endPoint = new float[3];
        // The fixed seed repeats the same random sequence on every construction.
        this.random = new Random(777);
        AssetManager assets = context.getAssets();
        try {
            this.model = ObjLoader.parseObj(assets.open("plane3.obj"));
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("PT", "exception " + e);
        }
        // The count is stored even when loading failed.
        this.planeCount = planeCount;
    }
}
