/*
 * Reads an OBJ stream line by line into flat position, texture and normal lists and into
 * per-material groups of face indices. It then unrolls those indices into one interleaved vertex
 * array, with one primitive per non-empty group. parse drives the read, calls loadMaterials when
 * an mtllib line appears and getGroup when a usemtl line appears, and finishes with buildModel.
 * The list fields are shared state across these calls and are cleared only at the end of
 * buildModel or on a parse error, so one instance should not parse two streams at once.
 */
package com.uc.falcon.source.parser;

import com.uc.falcon.Falcon;
import com.uc.falcon.State;
import com.uc.falcon.base.ILogger;
import com.uc.falcon.base.IReporter;
import com.uc.falcon.base.Output;
import com.uc.falcon.base.model.Input;
import com.uc.falcon.graphics.core.DataUsage;
import com.uc.falcon.mesh.MeshData;
import com.uc.falcon.mesh.ModelData;
import com.uc.falcon.mesh.Primitive;
import com.uc.falcon.mesh.VertexAttribute;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses an OBJ text stream into a ModelData. Vertex data builds up in the list fields across lines,
 * and it is cleared after each build, or when parsing fails.
 */
public class ObjModelLoader implements Output {
    /**
     * Flat x, y, z triples, so vertex n starts at 3n; parse passes size()/3 to parseIndex as the
     * count for negative indices.
     */
    private ArrayList<Float> positions = new ArrayList<>();
    private ArrayList<Float> normals = new ArrayList<>();
    /**
     * Flat u, v pairs, with v already flipped on the way in.
     */
    private ArrayList<Float> texCoords = new ArrayList<>();
    /**
     * Groups in the order their names first appear; this order fixes the order of vertices and
     * primitives in buildModel.
     */
    private ArrayList<MaterialGroup> groups = new ArrayList<>();

    /**
     * Casts the argument to Input, so any other type fails with a ClassCastException.
     */
    @Override
    public Object output(Object obj) {
        return parse((Input) obj);
    }

    /**
     * Returns null for any input that is not a STREAM, and for any stream whose parse throws.
     */
    public ModelData parse(Input input){
        if(input.getType() == Input.Type.STREAM){
            BufferedReader br = new BufferedReader(new InputStreamReader(input.getData()), 4096);
            String line;
            String[] params;
            HashMap<String, MeshData> materials = null;
            // Faces that come before any usemtl line go into this group; if there are none, it
            // stays empty and buildModel skips it.
            MaterialGroup currentGroup = getGroup("default");
            try {
                while((line = br.readLine()) != null) {
                    // Tokens are split on single spaces, so a blank line gives an empty keyword
                    // that matches no case, and unknown keywords are ignored.
                    params = line.split(" ");
                    switch(params[0].toLowerCase()) {
                        case "v":
                            positions.add(Float.parseFloat(params[1]));
                            positions.add(Float.parseFloat(params[2]));
                            positions.add(Float.parseFloat(params[3]));
                            break;
                        case "vn":
                            normals.add(Float.parseFloat(params[1]));
                            normals.add(Float.parseFloat(params[2]));
                            normals.add(Float.parseFloat(params[3]));
                            break;
                        case "vt":
                            texCoords.add(Float.parseFloat(params[1]));
                            // The v coordinate is stored as 1 - v, so 0.25 in the file becomes
                            // 0.75.
                            texCoords.add(1.0f - Float.parseFloat(params[2]));
                            break;
                        case "g":
                            // groups are ignored
                            break;
                        case "usemtl":
                            // A repeated material name reuses its existing group, so its later
                            // faces append to the same index list.
                            currentGroup = getGroup(params[1]);
                            currentGroup.materialName = params[1];
                            break;
                        case "mtllib":
                            // The material file is resolved next to the OBJ: for an input named
                            // models/car.obj and mtllib ./car.mtl, index points at the slash and
                            // the path becomes models/car.mtl. With no slash, index is -1 and the
                            // bare name is used.
                            int index = input.toString().lastIndexOf("/");
                            String materialFile = input.toString().substring(0, index + 1) + params[1].replaceFirst("\\./", "");
                            materials = loadMaterials(materialFile);
                            break;
                        case "f":
                            ArrayList<Short> indices = currentGroup.indices;
                            // fan triangulation: every triangle starts at the face's first vertex
                            for(int i = 1; i < params.length - 2; i--) {
                                // Trace for f a b c d (length 5): i=1 reads params[1], [2], [3];
                                // the two increments and the i-- leave i at 2, which gives
                                // params[1], [3], [4]; then i=3 ends the loop, so a quad yields
                                // two triangles.
                                String[] tuple = params[1].split("/");
                                // Each corner appends its position index, then its texture index
                                // if present, then its normal index, all zero-based; buildModel
                                // reads them back in this same order.
                                indices.add(parseIndex(tuple[0], positions.size() / 3));
                                currentGroup.vertexCount += 1;
                                // A form like 3//5 gives an empty middle token, which counts as no
                                // texture coordinate. The group flags are set only from the first
                                // corner of each triangle.
                                if(tuple.length > 1 && tuple[1].length() > 0) {
                                    currentGroup.hasTexCoords = true;
                                    indices.add(parseIndex(tuple[1], texCoords.size() / 2));
                                }

                                if(tuple.length > 2) {
                                    currentGroup.hasNormals = true;
                                    indices.add(parseIndex(tuple[2], normals.size() / 3));
                                }

                                i++;
                                tuple = params[i].split("/");
                                indices.add(parseIndex(tuple[0], positions.size() / 3));
                                currentGroup.vertexCount += 1;
                                if(tuple.length > 1 && tuple[1].length() > 0) {
                                    indices.add(parseIndex(tuple[1], texCoords.size() / 2));
                                }

                                if(tuple.length > 2) {
                                    indices.add(parseIndex(tuple[2], normals.size() / 3));
                                }

                                i++;
                                tuple = params[i].split("/");
                                indices.add(parseIndex(tuple[0], positions.size() / 3));
                                currentGroup.vertexCount += 1;
                                if(tuple.length > 1 && tuple[1].length() > 0) {
                                    indices.add(parseIndex(tuple[1], texCoords.size() / 2));
                                }

                                if(tuple.length > 2) {
                                    indices.add(parseIndex(tuple[2], normals.size() / 3));
                                }
                            }
                            break;
                    }
                }

                // buildModel also clears the shared lists, which readies the instance for the next
                // stream.
                return buildModel(materials);
            } catch(Exception e) {
                Falcon.log(ILogger.ERROR, "source", "Analysis Obj " + input.toString() + " file failed\uFF1A" + e.getMessage());
                Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_RESOURCE_FORMAT, "Analysis Obj " + input.toString() + " file failed" + "\uFF1A" + e.getMessage(), null);
                // Clearing here keeps partial data from a failed stream out of the next parse.
                positions.clear();
                texCoords.clear();
                normals.clear();
                groups.clear();
            }

        }

        return null;
    }

    /**
     * Turns the indexed group data into a non-indexed vertex array: every face corner gets its own
     * copy of position, texture and normal values, so OBJ vertices shared between faces are
     * duplicated.
     */
    private ModelData buildModel(HashMap<String, MeshData> materials){
        // The attribute list depends on whether any normals or texture coordinates were read at
        // all, while the per-vertex layout below follows each group's own flags.
        boolean hasNormals = normals.size() > 0;
        boolean hasTextureCoordinates = texCoords.size() > 0;
        // attribOffset ends as the attribute count: 1 for position, plus 1 each for normals and
        // texture coordinates, so it is 3 when both exist.
        int attribOffset = hasNormals ? 2 : 1;
        int vertexCount = 0;
        int vertexSize = 0;
        int primitiveCount = 0;
        if(hasTextureCoordinates) attribOffset++;
        for(MaterialGroup mg : groups) {
            vertexCount += mg.vertexCount;
            if(mg.indices.size() > 0) primitiveCount++;
            // Each vertex takes 3 floats, plus 3 for normals and 2 for texture coordinates; a
            // group of 6 vertices with both uses 6 * 8 = 48 floats.
            vertexSize += mg.vertexCount * 3;
            if(mg.hasNormals) vertexSize += mg.vertexCount * 3;
            if(mg.hasTexCoords) vertexSize += mg.vertexCount * 2;
        }

        ModelData result = new ModelData();
        result.materials = materials;
        result.vertexCount = vertexCount;
        result.vertices = new float[vertexSize];
        result.attributes = new VertexAttribute[attribOffset];
        // Attributes are ordered position, texture, normal, which matches the interleaving written
        // into vertices below.
        result.attributes[0] = new VertexAttribute(DataUsage.Position, 3);
        int bufferIndex = 1;
        if(hasTextureCoordinates) {
            result.attributes[bufferIndex++] = new VertexAttribute(DataUsage.TextureCoordinate, 2);
        }
        if(hasNormals) {
            result.attributes[bufferIndex] = new VertexAttribute(DataUsage.Normal, 3);
        }
        // Only groups with indices get a primitive, which matches the count taken above.
        result.primitives = new Primitive[primitiveCount];
        bufferIndex = 0;
        int technicsIndex = 0;
        int start = 0;
        for(MaterialGroup mg : groups) {
            if(mg.indices.size() > 0) {

                for(int j = 0; j < mg.indices.size();) {
                    // The position index is scaled by 3 to reach the flat list, so index 2 reads
                    // entries 6, 7 and 8.
                    int baseIndex = mg.indices.get(j++) * 3;
                    result.vertices[bufferIndex++] = positions.get(baseIndex++);
                    result.vertices[bufferIndex++] = positions.get(baseIndex++);
                    result.vertices[bufferIndex++] = positions.get(baseIndex++);
                    if(mg.hasTexCoords) {
                        baseIndex = mg.indices.get(j++) * 2;
                        result.vertices[bufferIndex++] = texCoords.get(baseIndex++);
                        result.vertices[bufferIndex++] = texCoords.get(baseIndex++);
                    }
                    if(mg.hasNormals){
                        baseIndex = mg.indices.get(j++) * 3;
                        result.vertices[bufferIndex++] = normals.get(baseIndex++);
                        result.vertices[bufferIndex++] = normals.get(baseIndex++);
                        result.vertices[bufferIndex++] = normals.get(baseIndex++);
                    }
                }

                Primitive p = new Primitive();
                p.name = mg.name;
                // Vertices are already unrolled, so the primitive's indices are just consecutive
                // numbers. start carries over between groups, so a first group of 6 vertices uses
                // 0 to 5 and the next group starts at 6.
                p.indices = new short[mg.vertexCount];
                p.drawMode = 4;
                p.material = mg.materialName;

                for(int j = 0; j < mg.vertexCount; j++) {
                    p.indices[j] = (short)(start++);
                }
                result.primitives[technicsIndex++] = p;
            }
        }
        result.drawMode = 4;
        // Clearing the shared lists resets the loader for the next parse.
        positions.clear();
        texCoords.clear();
        normals.clear();
        groups.clear();
        return result;
    }

    /**
     * Converts an OBJ index to zero-based. Positive values are one-based, so 1 becomes 0. Negative
     * values count back from the items read so far, so -1 with 4 positions gives 3. Null or empty
     * text gives 0.
     */
    private short parseIndex(String string, int filledLength) {
        if(string == null || string.length() == 0){
            return 0;
        }

        int parsedIndex = Integer.parseInt(string);
        return parsedIndex < 0 ? (short)(filledLength + parsedIndex) : (short)(parsedIndex - 1);
    }

    /**
     * Collects one material's faces: the flattened index tuples and how many face corners they
     * hold.
     */
    private class MaterialGroup {
        String materialName;
        boolean hasNormals;
        boolean hasTexCoords;
        /**
         * Holds 1 to 3 indices per corner depending on the flags, so its size is not vertexCount.
         */
        ArrayList<Short> indices = new ArrayList<>();
        int vertexCount = 0;
        String name;

        MaterialGroup(String name) {
            this.name = name;
        }
    }

    /**
     * Finds a group by name with a linear search, or creates and appends one, so each name maps to
     * a single group.
     */
    private MaterialGroup getGroup(String name) {
        for(MaterialGroup mg : groups) {
            if(mg.name.equals(name)) {
                return mg;
            }
        }

        MaterialGroup result = new MaterialGroup(name);
        groups.add(result);
        return result;
    }

    /**
     * Reads a material library into a map keyed by material name, loading it through Falcon.load;
     * an IOException propagates to the catch in parse.
     */
    private HashMap<String, MeshData> loadMaterials(String materialFile) throws IOException {
        // Keeps the trailing slash so that texture file names can be appended directly.
        String directory = materialFile.substring(0, materialFile.lastIndexOf("/") + 1);
        InputStream stream = Falcon.load(materialFile, InputStream.class);
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        String line;
        String[] params;
        HashMap<String, MeshData> materials = new HashMap<>();
        MeshData current = null;
        while(true){
            line = br.readLine();
            if(line == null) break;
            if(line.startsWith("#")) continue;
            params = line.split(" ");
            // newmtl is matched case-sensitively, unlike the property keywords below, which are
            // lowercased; a repeated name replaces the earlier entry.
            if("newmtl".equals(params[0])){
                current = new MeshData();
                current.name = params[1];
                materials.put(params[1], current);
                continue;
            }
            // Properties before the first newmtl have no material to attach to and are skipped.
            if(current == null) continue;
            switch (params[0].toLowerCase()){
                case "kd":
                    current.diffuse = new float[]{Float.parseFloat(params[1]), Float.parseFloat(params[2]), Float.parseFloat(params[3])};
                    break;
                case "ka":
                    current.ambient = new float[]{Float.parseFloat(params[1]), Float.parseFloat(params[2]), Float.parseFloat(params[3])};
                    break;
                case "ks":
                    current.specular = new float[]{Float.parseFloat(params[1]), Float.parseFloat(params[2]), Float.parseFloat(params[3])};
                    break;
                case "map_kd":
                    // The texture path is resolved against the library's directory, with a leading
                    // ./ removed.
                    current.texturePath = directory + params[1].replaceFirst("\\./", "");
                    break;
            }
        }

        return materials;
    }

}
