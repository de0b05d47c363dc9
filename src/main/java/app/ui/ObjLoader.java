package app.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Loads an OBJ 3D model file into per-group vertex, normal and texture
 * coordinate buffers. The loader parses vertex, texture coordinate, and
 * normal data, organizing it into renderable mesh parts.
 */
public final class ObjLoader {

    /**
     * Helper class for storing vertices in OBJ files.
     */
    public static final class ObjVertex {
        public float x;
        public float y;
        public float z;
    }

    /**
     * Helper class for storing normals in OBJ files.
     */
    public static final class ObjNormal {
        public float x;
        public float y;
        public float z;
    }

    /**
     * Helper class for storing texture coordinates in OBJ files.
     */
    public static final class ObjTexCoord {
        public float u;
        public float v;
    }

    /**
     * Helper class for storing faces in OBJ files.
     */
    public static final class ObjFace {
        public final int[] vertexIndices = new int[3];
        public final int[] texCoordIndices = new int[3];
        public final int[] normalIndices = new int[3];
    }

    /**
     * Helper class for storing groups in OBJ files.
     */
    public static final class ObjGroup {
        public final ArrayList<ObjFace> faces = new ArrayList<>();
    }

    /**
     * Parses a .obj file into a renderable structure.
     * @param inputStream The obj file data input stream
     * @return Model containing the data required for rendering, or null if no group with faces was read.
     */
    public static ModelRenderer parseObj(InputStream inputStream) {
        // Sets up the ModelRenderer object for data return.
        ModelRenderer model = new ModelRenderer();

        // Currently loading this into temporary array lists. We don't know how
        // many indices of each we might have till we actually count them. When
        // this is done we'll read the de-indexed values into the model arrays.
        // We can also do the averaging and scaling on the lists.
        ArrayList<ObjGroup> modelData = new ArrayList<>();              // temp model
        ArrayList<ObjVertex> modelVertices = new ArrayList<>();         // temp
        ArrayList<ObjNormal> modelNormals = new ArrayList<>();          // temp
        ArrayList<ObjTexCoord> modelTextureCoordinates = new ArrayList<>();  // temp
        // Running sums, divided by the vertex count only after parsing, so the model is centred on
        // its mean vertex.
        float averageX = 0;
        float averageY = 0;
        float averageZ = 0;

        // Expected min/max values for scaling during loading.
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        // These seeds are never used as bounds because the first vertex overwrites all six, so
        // only real vertices decide the extent.
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;
        float maxZ = Float.MIN_VALUE;

        ObjGroup tempGroup = null;

        try {
            // Decoded with the platform default charset. An IOException ends parsing but keeps
            // whatever was already read.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;

            while ((line = reader.readLine()) != null) {
                // Only spaces separate tokens, so a tab-separated line is read as one token. Lines
                // with at most one token are skipped, including blank lines and a bare "g", so an
                // unnamed group line does not start a new group.
                StringTokenizer tokens = new StringTokenizer(line, " ");
                if (tokens.countTokens() <= 1) {
                    continue;
                }

                String ident = tokens.nextToken();
                if (ident.equals("v")) {
                    // We're loading a vertex.
                    ObjVertex v = new ObjVertex();
                    // A missing or non-numeric coordinate throws NoSuchElementException or
                    // NumberFormatException. The IOException handler does not catch these.
                    v.x = Float.valueOf(tokens.nextToken());
                    v.y = Float.valueOf(tokens.nextToken());
                    v.z = Float.valueOf(tokens.nextToken());
                    modelVertices.add(v);

                    averageX += v.x;
                    averageY += v.y;
                    averageZ += v.z;

                    if (modelVertices.size() == 1) {
                        minX = maxX = v.x;
                        minY = maxY = v.y;
                        minZ = maxZ = v.z;
                    } else {
                        // We have enough values to measure relative size.
                        if (v.x < minX) {
                            minX = v.x;
                        }
                        if (v.x > maxX) {
                            maxX = v.x;
                        }
                        if (v.y < minY) {
                            minY = v.y;
                        }
                        if (v.y > maxY) {
                            maxY = v.y;
                        }
                        if (v.z < minZ) {
                            minZ = v.z;
                        }
                        if (v.z > maxZ) {
                            maxZ = v.z;
                        }
                    }
                } else if (ident.equals("vt")) {
                    // We're loading a texture coordinate.
                    ObjTexCoord vt = new ObjTexCoord();
                    vt.u = Float.valueOf(tokens.nextToken());
                    vt.v = Float.valueOf(tokens.nextToken());
                    modelTextureCoordinates.add(vt);
                } else if (ident.equals("vn")) {
                    // We're loading a normal vector.
                    ObjNormal vn = new ObjNormal();
                    vn.x = Float.valueOf(tokens.nextToken());
                    vn.y = Float.valueOf(tokens.nextToken());
                    vn.z = Float.valueOf(tokens.nextToken());
                    modelNormals.add(vn);
                } else if (ident.equals("g")) {
                    // We're starting a new group.
                    if (tempGroup == null) {
                        tempGroup = new ObjGroup();
                    } else {
                        if (!tempGroup.faces.isEmpty()) {
                            modelData.add(tempGroup);
                            tempGroup = new ObjGroup();
                        }
                    }
                } else if (ident.equals("f")) {
                    // We're loading a face. Only the first three vertices are read.
                    if (tempGroup == null) {
                        tempGroup = new ObjGroup();
                    }
                    ObjFace f = new ObjFace();
                    // A quad or larger polygon keeps only its first triangle, and its remaining
                    // vertices are dropped.
                    for (int vertexCount = 0; vertexCount < 3; vertexCount++) {
                        String vertexData = tokens.nextToken();
                        String[] vertexData2 = vertexData.split("/");
                        // OBJ indices are 1-based, so "f 3/5/2" stores vertex 2, texture 4 and
                        // normal 1.
                        f.vertexIndices[vertexCount] = Integer.valueOf(vertexData2[0]) - 1;
                        // A bare "7" gives one part and leaves the texture and normal indices at
                        // 0. String.split drops trailing empty strings, so "7/4/" arrives as two
                        // parts, while "7//2" keeps an empty middle part.
                        if (vertexData2.length == 2) {
                            // Vertex/Texture Coordinate.
                            f.texCoordIndices[vertexCount] = Integer.valueOf(vertexData2[1]) - 1;
                        } else {
                            if (vertexData2.length == 3) {
                                // Vertex/Texture Coordinate/Normal.
                                if (!vertexData2[1].equals("")) {
                                    f.texCoordIndices[vertexCount] = Integer.valueOf(vertexData2[1]) - 1;
                                }
                                if (!vertexData2[2].equals("")) {
                                    f.normalIndices[vertexCount] = Integer.valueOf(vertexData2[2]) - 1;
                                }
                            }
                        }
                    }
                    tempGroup.faces.add(f);
                }
            }

        } catch (IOException e) {
            // This is bad. Log it.
            e.printStackTrace();
        }

        // Keep the last group if it has faces.
        if (tempGroup != null && !tempGroup.faces.isEmpty()) {
            modelData.add(tempGroup);
        }

        // Process the model data into the renderable structure.
        if (!modelData.isEmpty()) {
            // One mesh part per group.
            model.meshes = new ModelRenderer.MeshPart[modelData.size()];

            // Calculate average and scale factors.
            averageX /= modelVertices.size();
            averageY /= modelVertices.size();
            averageZ /= modelVertices.size();

            float xExtent = maxX - minX;
            float yExtent = maxY - minY;
            float zExtent = maxZ - minZ;

            // Scale is the reciprocal of the widest extent. For example, extents 4, 2 and 1 give
            // scale 0.25, so the centred model spans 1 unit along its widest axis.
            float scale = (xExtent >= yExtent && xExtent >= zExtent) ? xExtent : (yExtent >= xExtent && yExtent >= zExtent) ? yExtent : zExtent;
            scale = 1.0f / scale;

            // Unroll and process the OBJ model data into the renderable structure.
            for (int meshPart = 0; meshPart < modelData.size(); meshPart++) {
                // Get the current group & counters.
                int currentVertex = 0;
                int currentNormal = 0;
                int currentTexCoord = 0;

                // These flags cover the whole file. Once any normal or texture coordinate exists,
                // every face looks one up, and a face that gave no such index uses entry 0.
                boolean hasNormalData = !modelNormals.isEmpty();
                boolean hasTextureData = !modelTextureCoordinates.isEmpty();

                ObjGroup currentGroup = modelData.get(meshPart);

                // Set up the MeshPart object for rendering.
                model.meshes[meshPart] = new ModelRenderer.MeshPart();
                // Vertices are fully de-indexed: each face contributes three separate vertices, so
                // a shared vertex is copied once per face.
                model.meshes[meshPart].vertexCount = currentGroup.faces.size() * 3;

                // Vertexes are always present in an OBJ.
                model.meshes[meshPart].vertexData = new float[model.meshes[meshPart].vertexCount * 3];

                // Normals are not always present.
                if (hasNormalData) {
                    model.meshes[meshPart].normalData = new float[model.meshes[meshPart].vertexCount * 3];
                }

                // Texture data is not always present.
                if (hasTextureData) {
                    model.meshes[meshPart].texCoordData = new float[model.meshes[meshPart].vertexCount * 2];
                }

                // Unroll the model data into the renderable structure.
                for (int i = 0; i < currentGroup.faces.size(); i++) {
                    ObjFace face = currentGroup.faces.get(i);
                    // Vertexes.
                    for (int j = 0; j < 3; j++) {
                        ObjVertex v = modelVertices.get(face.vertexIndices[j]);
                        model.meshes[meshPart].vertexData[currentVertex++] = (v.x - averageX) * scale;
                        model.meshes[meshPart].vertexData[currentVertex++] = (v.y - averageY) * scale;
                        model.meshes[meshPart].vertexData[currentVertex++] = (v.z - averageZ) * scale;

                        // Normals.
                        if (hasNormalData) {
                            ObjNormal vn = modelNormals.get(face.normalIndices[j]);
                            model.meshes[meshPart].normalData[currentNormal++] = vn.x;
                            model.meshes[meshPart].normalData[currentNormal++] = vn.y;
                            model.meshes[meshPart].normalData[currentNormal++] = vn.z;
                        }

                        // Textures.
                        if (hasTextureData) {
                            ObjTexCoord vt = modelTextureCoordinates.get(face.texCoordIndices[j]);
                            model.meshes[meshPart].texCoordData[currentTexCoord++] = vt.u;
                            model.meshes[meshPart].texCoordData[currentTexCoord++] = vt.v;
                        }
                    }
                }

                // Set the data buffers for the MeshPart object.
                FloatBuffer bbVertex = MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(
                        model.meshes[meshPart].vertexData.length * 4));
                // The buffer above holds 4 bytes per float, so 12 faces give 36 vertices, 108
                // floats and 432 bytes.
                model.meshes[meshPart].vertexBuffer = bbVertex;
                // put leaves the position at the end, so it is rewound to 0 and reading starts at
                // the first float. Calling position through Buffer avoids the FloatBuffer override
                // added in Java 9, which older runtimes lack.
                model.meshes[meshPart].vertexBuffer.put(model.meshes[meshPart].vertexData);
                ((Buffer) model.meshes[meshPart].vertexBuffer).position(0);

                if (model.meshes[meshPart].normalData != null) {
                    FloatBuffer bbNormal = MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(
                            model.meshes[meshPart].normalData.length * 4));
                    model.meshes[meshPart].normalBuffer = bbNormal;
                    model.meshes[meshPart].normalBuffer.put(model.meshes[meshPart].normalData);
                    ((Buffer) model.meshes[meshPart].normalBuffer).position(0);
                }

                if (model.meshes[meshPart].texCoordData != null) {
                    FloatBuffer bbTexCoord = MathUtil.asNativeFloatBuffer(ByteBuffer.allocateDirect(
                            model.meshes[meshPart].texCoordData.length * 4));
                    model.meshes[meshPart].texCoordBuffer = bbTexCoord;
                    model.meshes[meshPart].texCoordBuffer.put(model.meshes[meshPart].texCoordData);
                    ((Buffer) model.meshes[meshPart].texCoordBuffer).position(0);
                }

            }
        } else {
            // No group gained a face, so callers receive null rather than an empty model.
            model = null;
        }

        return model;
    }
}
