package app.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.util.Random;

public final class PlaneModel {
    public int mode;
    public ModelRenderer model;
    public float aircraftHeading;
    public float altitude;
    public float aircraftSpeed;
    public float flightTime;
    public int modelType;
    public final float[] position;
    public final float[] direction;
    public final float[] velocity;
    public final Random random;

    /**
     * Only the final assignment of mode takes effect. If plane3.obj fails to open, the exception
     * is only logged and model stays null.
     */
    public PlaneModel(Context context, int mode) {
        this.mode = -1;
        this.position = new float[3];
        this.direction = new float[3];
        this.velocity = new float[3];
        this.mode = 3;
        this.random = new Random(777);
        AssetManager assets = context.getAssets();
        try {
            this.model = ObjLoader.parseObj(assets.open("plane3.obj"));
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("PT", "exception " + e);
        }
        this.mode = mode;
    }
}
