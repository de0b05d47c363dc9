/*
 * Draws a model made of mesh parts with OpenGL ES 1.0 client-side arrays, each part pointing GL at
 * its own float buffers. The renderer walks the meshes array in order on every draw call, and
 * turns the part at index 9 about the Y axis by an angle kept across frames.
 */
package app.ui;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class ModelRenderer
{

    /**
     * One drawable piece: vertexBuffer holds 3 floats per vertex and texCoordBuffer 2, and
     * vertexCount vertices are drawn as triangles, each three consecutive vertices forming one.
     */
    public static final class MeshPart
    {

        public void draw(GL10 gl)
        {
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
            if(normalBuffer != null)
            {
                gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
                gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
            }
            if(texCoordBuffer != null)
            {
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
            }
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexCount);
            // Disables exactly the states enabled above, so the next part does not pick up a stale
            // normal or texture pointer.
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            if(normalBuffer != null)
                gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
            if(texCoordBuffer != null)
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }

        public int vertexCount;
        public float vertexData[];
        public float normalData[];
        public float texCoordData[];
        public FloatBuffer vertexBuffer;
        public FloatBuffer normalBuffer;
        public FloatBuffer texCoordBuffer;

        public MeshPart()
        {
            normalData = null;
            texCoordData = null;
            normalBuffer = null;
            texCoordBuffer = null;
        }
    }


    public ModelRenderer()
    {
        meshes = null;
        angle = 0.0F;
    }

    public void draw(GL10 gl)
    {
        // With no meshes assigned nothing is drawn.
        if(meshes != null)
        {
            for(int i = 0; i < meshes.length; i++)
                // the tenth part spins a further 45 degrees on every frame
                if(i == 9)
                {
                    angle += 45F;
                    // Push and pop confine the rotation to this part; after 8 frames angle reaches
                    // 360.
                    gl.glPushMatrix();
                    gl.glRotatef(angle, 0.0F, 1.0F, 0.0F);
                    meshes[i].draw(gl);
                    gl.glPopMatrix();
                } else
                {
                    meshes[i].draw(gl);
                }

        }
    }

    public MeshPart meshes[] = null;
    public float angle;
}
