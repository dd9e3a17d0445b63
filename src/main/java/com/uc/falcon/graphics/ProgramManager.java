/*
 * Holds the named GL shader programs and the shared meshes that filters use. The constructor
 * registers four built-in programs under fixed keys and copies them into the lookup map, so
 * getProgram can find them before glInit runs. glInit compiles every program in that map and
 * glDestroy disposes them. The head model is loaded from a bundled OBJ asset the first time it is
 * requested and then cached.
 */
package com.uc.falcon.graphics;

import com.uc.falcon.Falcon;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.core.Model;
import com.uc.falcon.graphics.program.ExternalAlphaProgram;
import com.uc.falcon.graphics.program.GlProgram;
import com.uc.falcon.graphics.program.ProjectionProgram;
import com.uc.falcon.graphics.program.ProjectionTextureProgram;
import com.uc.falcon.graphics.program.TextureProgram;
import com.uc.falcon.mesh.ModelData;

import java.util.HashMap;
import java.util.Map;

public class ProgramManager {
	private HashMap<String, GlProgram> programs;
	private HashMap<String, GlProgram> builtinPrograms;
	private Model defaultModel;
	private Model headModel;

	public ProgramManager() {
		programs = new HashMap<String, GlProgram>();
		builtinPrograms = new HashMap<String, GlProgram>();
		builtinPrograms.put("base2d", new TextureProgram());
		builtinPrograms.put("default", new ProjectionTextureProgram());
		builtinPrograms.put("fmov_oes", new ExternalAlphaProgram());
		builtinPrograms.put("cullface", new ProjectionProgram());
		// glInit and glDestroy act on this map, which starts out holding the built-in
		// programs.
		programs.putAll(builtinPrograms);
		// One model built with the builder's defaults is shared by every caller of getModel.
		defaultModel = new Model.Builder().build();
	}

	// 这里负责对所有的program进行刷新
	public void glInit() {
		for (Map.Entry<String, GlProgram> pair : programs.entrySet()) {
			pair.getValue().compile();
		}
	}

	public GlProgram getProgram(String key) {
		// An unknown key returns null. Callers such as WaterMarkFilter, which asks for "base2d",
		// depend on the built-in keys.
		if (programs.containsKey(key))
			return programs.get(key);
		return null;
	}

	public Model getModel() {
		return defaultModel;
	}

	public Model getHeadModel(EngineContext context) {
		// Loads only once; later calls return the same Model no matter which context is passed.
		if (headModel == null) {
			ModelData model = Falcon.load("assets://model/head_default.obj",
					ModelData.class);
			headModel = new Model(context, model);
		}
		return headModel;
	}

	public void glDestroy() {
		if (programs != null) {
			for (Map.Entry<String, GlProgram> pair : programs.entrySet()) {
				pair.getValue().dispose();
			}
		}
		if (headModel != null) {
			// Releases the head model's textures but keeps the cached instance, so later calls to
			// getHeadModel return the same object.
			headModel.releaseTextures();
		}
	}
}
