package app.ui;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class ModelRenderer
{

    public static final class MeshPart
    {

        public void draw(GL10 gl)
        {
            // Enables GL_VERTEX_ARRAY; vertices are 3 GL_FLOATs each, tightly packed.
            gl.glEnableClientState(32884);
            gl.glVertexPointer(3, 5126, 0, vertexBuffer);
            if(normalBuffer != null)
            {
                // Normals and texture coordinates are optional; their arrays are enabled only when
                // a buffer is present.
                gl.glEnableClientState(32885);
                gl.glNormalPointer(5126, 0, normalBuffer);
            }
            if(texCoordBuffer != null)
            {
                gl.glEnableClientState(32888);
                gl.glTexCoordPointer(2, 5126, 0, texCoordBuffer);
            }
            // Drawn as GL_TRIANGLES, so vertexCount should be a multiple of 3 and the vertex
            // buffer holds vertexCount * 3 floats.
            gl.glDrawArrays(4, 0, vertexCount);
            // Client states are disabled again so a following part without normals or texture
            // coordinates does not read this part's arrays.
            gl.glDisableClientState(32884);
            if(normalBuffer != null)
                gl.glDisableClientState(32885);
            if(texCoordBuffer != null)
                gl.glDisableClientState(32888);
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
        if(meshes != null)
        {
            // Parts are drawn in array order.
            for(int i = 0; i < meshes.length; i++)
                // the tenth part spins a further 45 degrees on every frame
                if(i == 9)
                {
                    // The angle accumulates without wrapping: after 8 frames it is 360.
                    angle += 45F;
                    // Push and pop keep the rotation from affecting the parts drawn after it.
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
