/*
 * Turns a JSON effect description into a tree of effect objects: one ActionSceneEffect holds
 * SceneEffect children, and each scene holds element effects chosen by a "type" string. setPath
 * loads the file's text and records the folder it sits in. loadEffect then parses that text once,
 * in this order: head, hint, actions, scenes. The result is cached until a different path is set.
 * Every file name in the JSON is resolved against that folder and must stay inside it and exist.
 * Problems are sent to Falcon.report, and the bad element or scene is dropped; the whole load
 * fails only when the head, body or scenes tag is missing, the version is out of range, the text
 * is not JSON, or no scene survives.
 */
package com.uc.falcon.parser;

import android.opengl.GLES31;

import com.uc.falcon.Falcon;
import com.uc.falcon.State;
import com.uc.falcon.base.ActionTrigger;
import com.uc.falcon.base.ILogger;
import com.uc.falcon.base.IReporter;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.util.PathExistence;
import com.uc.falcon.util.StringUtils;
import com.uc.falcon.graphics.TriggerPair;
import com.uc.falcon.parser.action.BrowJumpTrigger;
import com.uc.falcon.parser.action.EyeBlinkTrigger;
import com.uc.falcon.parser.action.HandActionTrigger;
import com.uc.falcon.parser.action.HeadPitchTrigger;
import com.uc.falcon.parser.action.HeadYawTrigger;
import com.uc.falcon.parser.action.MouseOpenTrigger;
import com.uc.falcon.parser.action.SceneTrigger;
import com.uc.falcon.parser.action.SmileTrigger;
import com.uc.falcon.parser.effect.ActionSceneEffect;
import com.uc.falcon.parser.effect.AreaEffect;
import com.uc.falcon.parser.effect.BaseEffect;
import com.uc.falcon.parser.effect.DistortionParam;
import com.uc.falcon.parser.effect.DistortionPoint;
import com.uc.falcon.parser.effect.Face2DActionEffect;
import com.uc.falcon.parser.effect.Face2DEffect;
import com.uc.falcon.parser.effect.Face3DEffect;
import com.uc.falcon.parser.effect.FaceActionEffect;
import com.uc.falcon.parser.effect.FaceDirectionEffect;
import com.uc.falcon.parser.effect.FaceDistortionEffect;
import com.uc.falcon.parser.effect.FaceMagicExEffect;
import com.uc.falcon.parser.effect.FaceMaskEffect;
import com.uc.falcon.parser.effect.FaceObjEffect;
import com.uc.falcon.parser.effect.FacePointEffect;
import com.uc.falcon.parser.effect.FaceShapeParams;
import com.uc.falcon.parser.effect.FaceTexture;
import com.uc.falcon.parser.effect.LookupEffect;
import com.uc.falcon.parser.effect.MorphEffect;
import com.uc.falcon.parser.effect.MultiFaceEffect;
import com.uc.falcon.parser.effect.MusicEffect;
import com.uc.falcon.parser.effect.Particle3DEffect;
import com.uc.falcon.parser.effect.ParticleEffect;
import com.uc.falcon.parser.effect.ScreenStickerEffect;
import com.uc.falcon.parser.effect.PlainScreenStickerEffect;
import com.uc.falcon.parser.effect.SceneEffect;
import com.uc.falcon.parser.effect.SegmentEffect;
import com.uc.falcon.parser.effect.ShaderEffect;
import com.uc.falcon.parser.effect.SwapFaceEffect;
import com.uc.falcon.parser.effect.TriggerCondition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps the last path, its text and the parsed effect, so repeated loadEffect calls
 * for the same file reuse one result.
 */
public class FaceDistortionParser {

	/**
	 * Passed unchanged to every effect this parser creates.
	 */
	private EngineContext context;
	
	/**
	 * The effect file path; it is also the last argument of every report and log message.
	 */
	private String path;
	/**
	 * Raw file text from Falcon.load; loadEffect treats null as a missing effect.
	 */
	private String json;
	/**
	 * Everything before the last "/" of path, e.g. "/sdcard/fx/effect.json" gives "/sdcard/fx".
	 * Every resource name is joined onto it.
	 */
	private String baseDir;
	
	/**
	 * Cached result of the last parse, or null after a failed one.
	 */
	private ActionSceneEffect effect;
	
	/**
	 * Set only when setPath receives a different non-null path, and cleared at the start of a
	 * parse.
	 */
	private boolean needsParse = false;
	
	public FaceDistortionParser(EngineContext context) {
		this.context = context;
	}
	
	/**
	 * The path must contain "/": with none, lastIndexOf gives -1 and substring throws. Setting
	 * null loads nothing but still clears this.path, so setting the old path again reloads it.
	 */
	public void setPath(String path) {
		if (path != null && !path.equals(this.path)) {
			json = Falcon.load(path, String.class);
			baseDir = path.substring(0, path.lastIndexOf("/"));
			needsParse = true;
		}
		this.path = path;
	}
	
	/**
	 * Returns the cached effect when the path has not changed, which is null if the last parse
	 * failed. Otherwise it builds a fresh ActionSceneEffect or returns null.
	 */
	public ActionSceneEffect loadEffect() {
		
		try {
			
			if (!needsParse) {
				return effect;
			}
			
			// needsParse stays true here, so every later call reports again until a readable path
			// is set.
			if (json == null) {
				Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_EFFECT_NOT_EXIST, "effect not exist", path);
				return null;
			}
			
			// The flag is cleared before parsing, so a load that fails after this point is not
			// retried until setPath gets a different path. Later calls return the effect field,
			// which a failed load leaves null.
			needsParse = false;
			
			final JSONObject jsonObject = new JSONObject(json);
			// parseHead returns null when the head tag is missing or the version is out of range.
			// That skips the body and ends at the null return below.
			effect = parseHead(jsonObject); // set title,author,version,path
			
			if (effect != null) {
				final JSONObject body = jsonObject.optJSONObject("body");
				if (body == null) {
					Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_EFFECT_TAG_MISSING, "json missing tag : body", path);
					effect = null;
					return null;
				}
				// The return value of parseActions is ignored, so a body without "actions" still
				// loads.
				parseHintInfo(effect, body);
				parseActions(effect, body);
				// Succeeds only when at least one scene kept at least one element.
				if (parseScenes(effect, body)) {
					return effect;
				}
			}
			
		} catch (JSONException e) {
			// Only the JSONObject constructor throws here; every later read uses opt methods,
			// which return defaults instead.
			Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_EFFECT_NOT_EXIST, "effect not a json", path);
			e.printStackTrace();
		}
		
		effect = null;
		return null;
	}
	
	/**
	 * Reads the effect metadata and version. Title, author and formatVersion fall back to defaults
	 * when absent.
	 */
	private ActionSceneEffect parseHead(JSONObject jsonObject) {
		final JSONObject head = jsonObject.optJSONObject("head");
		if (head == null) {
			Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_EFFECT_TAG_MISSING, "json missing tag : head", path);
			return null;
		}
			
		final String title = head.optString("title", "default");
		final String author = head.optString("author", "someone");
		final String formatVersion = head.optString("formatVersion", "0.0.1");
		// The head value is scaled by 100. A value of 12 gives 1200 and is accepted; 13 gives 1300
		// and fails the upper bound; 0 or any negative value fails the lower bound. Accepted head
		// values are therefore 1 to 12.
		final int versionCode = head.optInt("versionCode", 1) * 100;
		
		if (1 > versionCode) {
			Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_EFFECT_VERSION_TOO_LOW, "effect version too low", path);
			return null;
		}
		
		if (1207 < versionCode) {
			Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_EFFECT_VERSION_TOO_HIGH, "effect version too high", path);
			return null;
		}
		
		// The effect keeps the scaled versionCode, not the raw head value.
		return new ActionSceneEffect(context, path, versionCode, formatVersion, title, author);
	}
	
	/**
	 * Each object in "actions" becomes a TriggerCondition: a trigger built from signal, value and
	 * negate, plus a function name and string parameters. Non-object entries are skipped. Returns
	 * whether the array exists.
	 */
	private boolean parseActions(ActionSceneEffect actionSceneEffect, JSONObject body) {
		final JSONArray actions = body.optJSONArray("actions");
		String signal, value, function, param[];
		boolean negate;
		if (actions != null) {
			for (int i = 0; i < actions.length(); ++i) {
				final JSONObject object = actions.optJSONObject(i);
				if (object != null) {
					signal = object.optString("signal", "");
					value = object.optString("value", "");
					// Only the integer 1 counts as negate; 2 or a missing key give false.
					negate = object.optInt("negate", 0)==1;
					function = object.optString("function", "");
					final JSONArray jsonArray = object.optJSONArray("param");
					// A missing "param" gives an empty array, never null.
					param = new String[jsonArray == null ? 0 : jsonArray.length()]; 
					for (int j = 0; j < param.length; ++j) {
						param[j] = jsonArray.optString(j);
					}
					// createTrigger returns null for an unknown signal, and that null is stored in
					// the condition as is.
					actionSceneEffect.addTrigger(new TriggerCondition(createTrigger(signal, value, negate), function, param));
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	private void parseHintInfo(ActionSceneEffect actionSceneEffect, JSONObject body) {
		// Without a default, org.json optString returns "" for a missing key.
		actionSceneEffect.hintInfo = body.optString("hintInfo");
		// hintIcon becomes null when absent, and resolveResource also reports it as a missing
		// resource.
		actionSceneEffect.hintIcon = resolveResource("hintIcon", body);
	}
	
	/**
	 * Builds one SceneEffect per object in "scenes". A scene is named by its JSON position, e.g.
	 * "scene2"; skipped non-objects leave gaps in the numbering. begin defaults to 0 and duration
	 * to -1.
	 */
	private boolean parseScenes(ActionSceneEffect actionSceneEffect, JSONObject body) {
		final JSONArray scenes = body.optJSONArray("scenes");
		if (scenes == null) {
			Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_EFFECT_TAG_MISSING, "json missing tag : scenes", path);
			return false;
		}
		final int n = scenes.length();
		for (int i = 0; i < n; ++i) {
			final JSONObject scene = scenes.optJSONObject(i);
			if (scene != null) {
				final SceneEffect sceneEffect = new SceneEffect(context, "scene" + i);
				
				final long begin = scene.optLong("begin", 0);
				final long duration = scene.optLong("duration", -1);
				sceneEffect.setStartTime(begin);
				sceneEffect.setDuration(duration);
				
				final TriggerPair triggerPair = parseTriggers(scene);
				
				// Missing rect items default to 0, e.g. [0.1, 0.2] gives left 0.1, top 0.2, width
				// 0 and height 0. An empty or missing rect leaves the scene's params unset.
				final JSONArray rect = scene.optJSONArray("rect");
				if (rect != null && rect.length() > 0) {
					final double left = rect.optDouble(0, 0);
					final double top = rect.optDouble(1, 0);
					final double width = rect.optDouble(2, 0);
					final double height = rect.optDouble(3, 0);
					sceneEffect.setParams(left, top, width, height);
				}
				
				// Set even when null, which parseTriggers returns for a scene without triggers.
				sceneEffect.setTrigger(triggerPair);
				
				// A scene with no usable element is discarded.
				if (parseElements(sceneEffect, scene)) {
					actionSceneEffect.addChild(sceneEffect);
				}
			}
		}
		
		return actionSceneEffect.getChildCount() > 0;
	}
	
	/**
	 * Collects start and stop triggers from "triggers". "start" fills the primary slot and "stop"
	 * the secondary; any other response is ignored. A later entry with the same response
	 * overwrites an earlier one. Returns null when the array is missing or empty.
	 */
	private TriggerPair parseTriggers(JSONObject scene) {
		final JSONArray triggers = scene.optJSONArray("triggers");
		if (triggers != null && triggers.length() > 0) {
			TriggerPair triggerPair = new TriggerPair();
			for (int j = 0; j < triggers.length(); ++j) {
				final JSONObject trigger = triggers.optJSONObject(j);
				// Every entry is read as an object.
				final String response = trigger.optString("response");
				final String signal = trigger.optString("signal");
				final String value = trigger.optString("value");
				final boolean negate = (trigger.optInt("negate", 0) == 1);
				
				final ActionTrigger actionTrigger = createTrigger(signal, value, negate);
				if ("start".equals(response)) {
					triggerPair.setPrimaryTrigger(actionTrigger);
				} else if ("stop".equals(response)) {
					triggerPair.setSecondaryTrigger(actionTrigger);
				}
			}
			return triggerPair;
		}
		return null;
	}
	
	/**
	 * Maps a signal name to a trigger. The value goes through StringUtils.parseIntOrDefault with 0
	 * as the fallback. Only HandActionTrigger receives negate; the other signals ignore it. An
	 * unknown signal returns null.
	 */
	private ActionTrigger createTrigger(String signal, String value, boolean negate) {
		if ("sceneSwitch".equals(signal)) {
			return new SceneTrigger(StringUtils.parseIntOrDefault(value, 0));
		} else if ("mouseOpen".equals(signal)) {
			return new MouseOpenTrigger(StringUtils.parseIntOrDefault(value, 0));
		} else if ("eyeBlink".equals(signal)) {
			return new EyeBlinkTrigger(StringUtils.parseIntOrDefault(value, 0));
		} else if ("headPitch".equals(signal)) {
			return new HeadPitchTrigger(StringUtils.parseIntOrDefault(value, 0));
		} else if ("headYaw".equals(signal)) {
			return new HeadYawTrigger(StringUtils.parseIntOrDefault(value, 0));
		} else if ("browJump".equals(signal)) {
			return new BrowJumpTrigger(StringUtils.parseIntOrDefault(value, 0));
		} else if ("smile".equals(signal)) {
			return new SmileTrigger(StringUtils.parseIntOrDefault(value, 0));
		} else if ("handAction".equals(signal)) {
			return new HandActionTrigger(StringUtils.parseIntOrDefault(value, 0), negate);
		}
		return null;
	}
	
	/**
	 * Builds one child per element object by its "type". Unknown types are skipped without a
	 * report. Returns true only if this new scene received at least one child.
	 */
	private boolean parseElements(SceneEffect sceneEffect, JSONObject scene) {
	
		final JSONArray elements = scene.optJSONArray("elements");
		if (elements != null && elements.length() > 0) {
			
			BaseEffect baseEffect;
			for (int j = 0; j < elements.length(); ++j) {
				final JSONObject element = elements.optJSONObject(j);
				if (element != null) {
					final String type = element.optString("type", "");
					baseEffect = null;
					// Most elements are named "element" plus their position. faceMask, distortion
					// and distortion2 use the type as the prefix instead, e.g. a distortion at
					// position 4 becomes "distortion4".
					switch (type) {
						case "face3D":
							baseEffect = parseFace3D("element" + j, element);
							break;
						case "faceObj":
							baseEffect = parseFaceObj("element" + j, element);
							break;
						case "face2DAction":
							baseEffect = parseFace2DAction("element" + j, element);
							break;
						case "face2D":
							baseEffect = parseFace2D("element" + j, element);
							break;
						case "screenSticker":
							baseEffect = parseScreenSticker("element" + j, element);
							break;
						case "lookup":
							baseEffect = parseLookup("element" + j, element);
							break;
						case "faceAction":
							baseEffect = parseFaceAction("element" + j, element);
							break;
						case "actionScreenSticker":
							baseEffect = parseActionSticker("element" + j, element);
							break;
						case "faceMask":
							// false is the full-mask default, used when the element has no
							// isFullFaceMask key.
							baseEffect = parseFaceMask("faceMask"+j, element, false);
							break;
						case "music":
							baseEffect = parseMusic("element" + j, element);
							break;
						case "distortion":
							baseEffect = parseDistortion("distortion" + j, element);
							break;
						case "distortion2":
							baseEffect = parseDistortion2("distortion2" + j, element);
							break;
						case "multiFace":
							baseEffect = parseMaterial("element" + j, element);
							break;
						case "morph":
							baseEffect = parseMorph("element" + j, element);
							break;
						case "segment":
							baseEffect = parseSegment("element" + j, element);
							break;
						case "effect":
							baseEffect = parseFrames("element" + j, element);
							break;
						case "facePoint":
							baseEffect = parseFacePoint("element" + j, element);
							break;
						case "faceDirection":
							baseEffect = parseFaceDirection("element" + j, element);
							break;
						case "handArea":
							baseEffect = parseHandArea("element" + j, element);
							break;
						case "particle":
							baseEffect = parseParticle("element" + j, element);
							break;
						case "particle3D":
							baseEffect = parseParticle3D("element" + j, element);
							break;
						case "faceSwap":
							baseEffect = parseFaceSwap("element" + j, element);
							break;
						default:
							break;
					}
					if (baseEffect != null) {
						sceneEffect.addChild(baseEffect);
					}
				}
			}
			
			return sceneEffect.getChildCount() > 0;
		}
		
		return false;
	}
	
	/**
	 * Segment effects need "src". borderColor stays null when absent. When present it starts as
	 * opaque white {1,1,1,1} and takes up to four entries, e.g. [0,0,0] gives {0,0,0,1}.
	 */
	private BaseEffect parseSegment(String name, JSONObject jsonObject) {
		final String src = resolveResource("src", jsonObject);
		if (src == null) {
			return null;
		}
		// The float default widens to about 0.25 as a double and casts back to exactly 0.25f.
		final float smoothStart = (float)jsonObject.optDouble("smoothStart", 0.25f);
		final float smoothEnd = (float)jsonObject.optDouble("smoothEnd", 0.6f);
		final float borderWeight = (float)jsonObject.optDouble("borderWeight", 1);
		final String scaleType = jsonObject.optString("scaleType", "centerCrop");
		
		float[] borderColor = null;
		final JSONArray array = jsonObject.optJSONArray("borderColor");
		if (array != null) {
			borderColor = new float[]{1, 1, 1, 1};
			for (int i = 0; i < array.length() && i < 4; ++i) {
				borderColor[i] = (float)array.optDouble(i);
			}
		}
		
		return new SegmentEffect(context, name).setPath(src)
				.setBorder(borderWeight, borderColor)
				.setScaleType(toScaleType(scaleType))
				.setSmooth(smoothStart, smoothEnd);
	}
	
	/**
	 * "material" is an array of arrays; each non-empty inner array becomes one FaceTexture group.
	 * A missing src leaves that texture's name null but keeps it in the group. Returns null only
	 * when "material" is absent, so an empty list yields an effect with no groups.
	 */
	private BaseEffect parseMaterial(String name, JSONObject jsonObject) {
		final String showType = jsonObject.optString("showType", "random");
		final JSONArray materialList = jsonObject.optJSONArray("material");
		if (materialList != null) {
			final MultiFaceEffect multiMaskEffect = new MultiFaceEffect(context, name);
			multiMaskEffect.setShowType(showType);
			for (int i = 0; i < materialList.length(); ++i) {
				final JSONArray materialItem = materialList.optJSONArray(i);
				if (materialItem.length() > 0) {
					FaceTexture[] multiMaskList = new FaceTexture[materialItem.length()];
					for (int j = 0; j < materialItem.length(); ++j) {
						final JSONObject track = materialItem.optJSONObject(j);
						multiMaskList[j] = new FaceTexture();
						multiMaskList[j].name = resolveResource("src", track);
						multiMaskList[j].refIndex = track.optInt("refIndex", 0);
						multiMaskList[j].pixelOffsetX = track.optInt("offsetX", 0);
						multiMaskList[j].pixelOffsetY = track.optInt("offsetY", 0);
						multiMaskList[j].scale = (float)track.optDouble("scale", 1);
					}
					multiMaskEffect.addFaceGroup(multiMaskList);
				}
			}
			
			return multiMaskEffect;
		}
		
		return null;
	}
	
	/**
	 * Any other string, including the "" that optString gives for a missing key, maps to
	 * GL_CLAMP_TO_EDGE.
	 */
	private int toWrapMode(String wrapMode) {
		switch (wrapMode) {
			case "repeat":
				return GLES31.GL_REPEAT;
			case "mirrorRepeat":
				return GLES31.GL_MIRRORED_REPEAT;
			default:
				return GLES31.GL_CLAMP_TO_EDGE;
		}
	}
	
	/**
	 * Builds a shader effect from "src". timeLoop defaults to 15000, and encoding is on only when
	 * encode is 1. input stays null when "textures" is missing or empty.
	 */
	private BaseEffect parseFrames(String name, JSONObject jsonObject) {
		final String src = resolveResource("src", jsonObject);
		if(src == null) {
			return null;
		}
		final int timeLoop = jsonObject.optInt("timeLoop", 15000);
		final int wraps = toWrapMode(jsonObject.optString("wraps"));
		final int wrapt = toWrapMode(jsonObject.optString("wrapt"));
		final int encode = jsonObject.optInt("encode", 1);
		
		final JSONArray textures = jsonObject.optJSONArray("textures");
		String[] input = null;
		// input has one slot per listed texture, and a texture that fails the checks leaves its
		// slot null, so slots keep their JSON positions. For example, ["a.png", "../x.png"] gives
		// {baseDir/a.png, null}.
		if (textures != null && textures.length() > 0) {
			input = new String[textures.length()];
			for (int j = 0; j < textures.length(); ++j) {
				final String texture = textures.optString(j,"");
				if (texture.length() == 0 || !isInsideBaseDir(texture) || !PathExistence.exists(baseDir + File.separator + texture)) {
					Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_RESOURCE_MISSING, "missing resource " + texture, path);
				} else {
					input[j] = baseDir + File.separator + texture;
				}
			}
		}
		
		return new ShaderEffect(context, name).setShaderPath(src).setMaxLoop(timeLoop)
				.setWrapS(wraps).setWrapT(wrapt)
				.setEncodeEnabled(encode == 1)
				.setInputTextures(input);
	}
	
	/**
	 * loop defaults to -1 and isBgMusic to 0. Using null as the optString default makes tag null
	 * when absent. Triggers are read from the element itself, in the same format as scene
	 * triggers.
	 */
	private BaseEffect parseMusic(String name, JSONObject jsonObject) {
		final String src = resolveResource("src", jsonObject);
		if (src == null) {
			return null;
		}
		final int loop = jsonObject.optInt("loop", -1);
		final int isBgMusic = jsonObject.optInt("isBgMusic", 0);
		final String tag = jsonObject.optString("tag", null);
		
		final TriggerPair triggerPair = parseTriggers(jsonObject);
		
		return new MusicEffect(context, name).setMusicPath(src).setBgMusic(isBgMusic).setLoopTimes(loop).setTag(tag).setTrigger(triggerPair);
	}
	
	/**
	 * Unlike the plain screenSticker, this sticker carries a start/stop trigger pair read from the
	 * element.
	 */
	private BaseEffect parseActionSticker(String name, JSONObject jsonObject) {
		
		final String src = resolveResource("src", jsonObject);
		if (src == null) {
			return null;
		}
		final String scaleType = jsonObject.optString("scaleType", "centerCrop");
		
		final TriggerPair triggerPair = parseTriggers(jsonObject);
		
		return new ScreenStickerEffect(context, name).setStickerPath(src)
				.setScaleType(toScaleType(scaleType)).setNodeTrigger(triggerPair);
	}
	
	/**
	 * Loads a model from "src" with a scale (default 1) and an optional trigger pair.
	 */
	private BaseEffect parseFaceAction(String name, JSONObject jsonObject) {
		
		final String src = resolveResource("src", jsonObject); 
		if (src == null) {
			return null;
		}
		
		final TriggerPair triggerPair = parseTriggers(jsonObject);
		
		jsonObject.optString("start");
		final float scale = (float)jsonObject.optDouble("scale", 1.0f);
		
		return new FaceActionEffect(context, name).setModelPath(src).setScale(scale).setTrigger(triggerPair);
	}
	
	/**
	 * facePoint, handArea, faceDirection and faceSwap read nothing from the JSON and never return
	 * null.
	 */
	private BaseEffect parseFacePoint(String name, JSONObject jsonObject) {
		return new FacePointEffect(context, name);
	}
	
	private BaseEffect parseHandArea(String name, JSONObject jsonObject) {
		return new AreaEffect(context, name);
	}
	
	private BaseEffect parseFaceDirection(String name, JSONObject jsonObject) {
		return new FaceDirectionEffect(context, name);
	}
	
	/**
	 * "single" is passed on as an int, 0 when absent.
	 */
	private BaseEffect parseFaceObj(String name, JSONObject jsonObject) {
		
		final String src = resolveResource("src", jsonObject);
		if (src == null) {
			return null;
		}
		final float scale = (float)jsonObject.optDouble("scale", 1.0f);
		final int singleFlag = jsonObject.optInt("single", 0);
		
		return new FaceObjEffect(context, name).setObjPath(src).setScale(scale).setSingleFlag(singleFlag);
	}
	
	/**
	 * The same fields as faceObj, but it builds a Face3DEffect.
	 */
	private BaseEffect parseFace3D(String name, JSONObject jsonObject) {
		final float scale;
		final int singleFlag;
		final String src = resolveResource("src", jsonObject);
		if (src == null) {
			return null;
		}
		
		scale = (float)jsonObject.optDouble("scale", 1.0f);
		singleFlag = jsonObject.optInt("single", 0);
		
		return new Face3DEffect(context, name).setModelPath(src).setScale(scale).setSingleFlag(singleFlag);
	}
	
	/**
	 * Has no triggers, unlike actionScreenSticker.
	 */
	private BaseEffect parseScreenSticker(String name, JSONObject jsonObject) {
		final String src = resolveResource("src", jsonObject);
		if (src == null) {
			return null;
		}
		
		final String scaleType = jsonObject.optString("scaleType", "centerCrop");
		
		return new PlainScreenStickerEffect(context, name).setPath(src).setScaleType(toScaleType(scaleType));
	}
	
	/**
	 * The 0.3f default widens to about 0.30000001 and casts back to exactly 0.3f.
	 */
	private BaseEffect parseLookup(String name, JSONObject jsonObject) {
		final String src = resolveResource("src", jsonObject);
		if (src == null) {
			return null;
		}
		
		final double weight = jsonObject.optDouble("weight", 0.3f);
		return new LookupEffect(context, name).setLutPath(src).setStrength((float)weight);
	}
	
	/**
	 * offsetX, offsetY and refIndex are ints that default to 0; scale defaults to 1.
	 */
	private BaseEffect parseFace2D(String name, JSONObject jsonObject) {
		
		final String src = resolveResource("src", jsonObject);
		if (src == null) {
			return null;
		}
		
		final double scale = jsonObject.optDouble("scale", 1);
		final int offsetX = jsonObject.optInt("offsetX");
		final int offsetY = jsonObject.optInt("offsetY");
		final int refIndex = jsonObject.optInt("refIndex");
		
		return new Face2DEffect(context, name).setModelPath(src).setScale((float)scale)
				.setOffsetX(offsetX).setOffsetY(offsetY)
				.setRefIndex(refIndex);
	}
	
	/**
	 * Reads the same fields as face2D and also a trigger pair, then applies them through the
	 * apply* setters.
	 */
	private BaseEffect parseFace2DAction(String name, JSONObject jsonObject) {
		
		final String src = resolveResource("src", jsonObject);
		if (src == null) {
			return null;
		}
		
		final double scale = jsonObject.optDouble("scale", 1.0f);
		final int offsetX = jsonObject.optInt("offsetX");
		final int offsetY = jsonObject.optInt("offsetY");
		final int refIndex = jsonObject.optInt("refIndex");
		
		final TriggerPair triggerPair = parseTriggers(jsonObject);
		
		return new  Face2DActionEffect(context, name).setActionPath(src).applyScale((float)scale)
				.applyOffsetX(offsetX).applyOffsetY(offsetY)
				.applyRefIndex(refIndex).setTrigger(triggerPair);
	}
	
	/**
	 * Without defaults, optDouble gives NaN for a missing offsetX or offsetY, and that NaN is
	 * passed on as a float. refIndex defaults to -1 and reference to "screen".
	 */
	private BaseEffect parseParticle(String name, JSONObject jsonObject) {
		
		final String src = resolveResource("src", jsonObject);
		if (src == null) {
			return null;
		}
		
		final String reference = jsonObject.optString("reference", "screen");
		final float offsetX = (float)jsonObject.optDouble("offsetX");
		final float offsetY = (float)jsonObject.optDouble("offsetY");
		final long offsetTime = jsonObject.optLong("offsetTime", 0);
		final int refIndex = jsonObject.optInt("refIndex", -1);
		
		return new ParticleEffect(context, name).setParticlePath(src)
				.setOffsetX(offsetX).setOffsetY(offsetY)
				.setRefIndex(refIndex)
				.setAnchor(reference).setStartTime(offsetTime);
	}
	
	/**
	 * Only "src" is required. A missing "material" is reported but still passed on as null.
	 * offsetZ also becomes NaN when absent.
	 */
	private BaseEffect parseParticle3D(String name, JSONObject jsonObject) {
		
		final String src = resolveResource("src", jsonObject);
		if (src == null) {
			return null;
		}
		
		final String material = resolveResource("material", jsonObject);
		final String reference = jsonObject.optString("reference", "screen");
		final String controlType = jsonObject.optString("controlType", "");
		final float offsetX = (float)jsonObject.optDouble("offsetX");
		final float offsetY = (float)jsonObject.optDouble("offsetY");
		final float offsetZ = (float)jsonObject.optDouble("offsetZ");
		final long offsetTime = jsonObject.optLong("offsetTime", 0);
		final int refIndex = jsonObject.optInt("refIndex", -1);
		
		return new Particle3DEffect(context, name).setMaterial(material).setPath(src)
				.setOffsetX(offsetX).setOffsetY(offsetY).setOffsetZ(offsetZ)
				.setRefIndex(refIndex).setAnchor(reference).setTransformMode(controlType).setStartTime(offsetTime);
	}
	
	/**
	 * Returns baseDir, a separator and the name, e.g. "/sdcard/fx" and "img/a.png" give
	 * "/sdcard/fx/img/a.png". Returns null and reports when the key is missing or empty, the name
	 * leaves baseDir, or the file does not exist. The returned path is not canonicalized.
	 */
	private String resolveResource(String key, JSONObject jsonObject) {
		final String fileName = jsonObject.optString(key, "");
		if (fileName.length() == 0 || !isInsideBaseDir(fileName) || !PathExistence.exists(baseDir + File.separator + fileName)) {
			Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_RESOURCE_MISSING, "missing resource "+fileName, path);
		} else {
			return baseDir +  File.separator + fileName;
		}
		return null;
	}
	
	/**
	 * Compares canonical paths. The trailing separator on base stops a sibling folder from
	 * passing: with base "/a/fx/", the name "../fx2/x" resolves to "/a/fx2/x", which does not
	 * start with "/a/fx/". A failed canonicalization counts as outside.
	 */
	private boolean isInsideBaseDir(String fileName) {
		try {
			String base = new File(baseDir + File.separator).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			final String target = new File(baseDir + File.separator + fileName).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Maps a scale type name to the int code the effects expect. fitXY is 0 and centerCrop, the
	 * default for every caller, is 1. An unknown name is only logged, not reported.
	 */
	private int toScaleType(String scaleType) {
		switch (scaleType) {
			case "centerCrop":
				return 1;
			case "centerInside":
				return 2;
			case "fitXY":
				return 0;
			case "fitStart":
				return 3;
			case "fitEnd":
				return 4;
			case "startCrop":
				return 5;
			case "endCrop":
				return 6;
		}
		Falcon.log(ILogger.ERROR, "parser", "invalidate scaleType in " + path);
		// unknown types fall back to startCrop
		return 5;
	}
	
	/**
	 * Only "src" is required. isFullFaceMask overrides defaultMask when the key is present; if it
	 * is present but neither a boolean nor a boolean string, the result is false.
	 */
	private BaseEffect parseFaceMask(String name, JSONObject jsonObject, boolean defaultMask) {
		
		final String src = resolveResource("src", jsonObject);
		if (src == null) {
			return null;
		}
		
		boolean isFullFaceMask = defaultMask;
		if(jsonObject.has("isFullFaceMask")) {
			isFullFaceMask = jsonObject.optBoolean("isFullFaceMask", false);
		}
		
		FaceMaskEffect faceMaskEffect = new FaceMaskEffect(context, name).setMaskPath(src);
		faceMaskEffect.setFullMask(isFullFaceMask);
		
		// "coord" is copied as flat floats in JSON order, with a non-number becoming 0.
		JSONArray coordArray = jsonObject.optJSONArray("coord");
		if(coordArray != null) {
			float[] points = new float[coordArray.length()];
			for (int i = 0; i < points.length; ++ i) {
				points[i] = (float)coordArray.optDouble(i, 0);
			}
			faceMaskEffect.setPoints(points);
		}
		
		JSONArray indexArray = jsonObject.optJSONArray("index");
		if(indexArray != null) {
			// Each index is cast to short, so values above 32767 wrap, e.g. 40000 becomes -25536.
			short[] indices = new short[indexArray.length()];
			for(int i = 0; i < indices.length; ++i) {
				indices[i] = (short)indexArray.optInt(i);
			}
			faceMaskEffect.setIndices(indices);
		}
		
		return faceMaskEffect;
	}
	
	private BaseEffect parseFaceSwap(String name, JSONObject jsonObject) {
		return new SwapFaceEffect(context, name);
	}
	
	/**
	 * Each object in "params" becomes a DistortionPoint; non-objects are skipped. target, start
	 * and end default to 0, while radius and intensity become NaN when absent. The effect file's
	 * own path is passed as the model path. Returns null when "params" is missing or empty.
	 */
	private BaseEffect parseDistortion(String name, JSONObject jsonObject) {
		final JSONArray params = jsonObject.optJSONArray("params");
		if (params != null && params.length() > 0) {
			final ArrayList<DistortionPoint> points = new ArrayList<>(params.length());
			for (int i = 0; i < params.length(); ++i) {
				final DistortionPoint point = new DistortionPoint();
				final JSONObject object = params.optJSONObject(i);
				if (object != null) {
					point.type = object.optString("type", "");
					point.target = object.optInt("target");
					point.start = object.optInt("start");
					point.end = object.optInt("end");
					point.radius = (float)object.optDouble("radius");
					point.intensity = (float)object.optDouble("intensity");
					points.add(point);
				}
			}
			return new FaceMagicExEffect(context, name).setModelPath(path).setPoints(points);
		}
		return null;
	}
	
	/**
	 * Static, so it works on any effect object without a parser. max defaults to 1 and every other
	 * field to 0. Returns null when "params" is missing or empty. If no entry is an object, the
	 * list is empty but not null.
	 */
	public static ArrayList<DistortionParam> parseDistortionParams(JSONObject effectObj) {
		final JSONArray params = effectObj.optJSONArray("params");
		if (params != null && params.length() > 0) {
			final ArrayList<DistortionParam> points = new ArrayList<>(params.length());
			for (int i = 0; i < params.length(); ++i) {
				final DistortionParam point = new DistortionParam();
				final JSONObject object = params.optJSONObject(i);
				if (object != null) {
					point.type = object.optInt("type", 0);
					point.pos = object.optInt("pos", 0);
					point.angle = object.optInt("angle", 0);
					point.radiusX = (float)object.optDouble("radiusX", 0);
					point.radiusY = (float)object.optDouble("radiusY", 0);
					point.offsetX = (float)object.optDouble("offsetX", 0);
					point.offsetY = (float)object.optDouble("offsetY", 0);
					point.min = (float)object.optDouble("min", 0);
					point.max = (float)object.optDouble("max", 1);
					point.scale = (float)object.optDouble("scale", 0);
					points.add(point);
				}
			}
			effectObj.optDouble("loopDuration", 0);
			
			return points;
		}
		return null;
	}
	
	/**
	 * A null list from parseDistortionParams drops the element.
	 */
	private BaseEffect parseDistortion2(String name, JSONObject effectObj) {
		final ArrayList<DistortionParam> points = parseDistortionParams(effectObj);
		if(points != null) {
			// A missing loopDuration passes 0, which turns the pulsing off.
			float loopDuration = (float)effectObj.optDouble("loopDuration", 0);
			return new FaceDistortionEffect(context, name).setPoints(points).setLoopDuration(loopDuration);
		}
		return null;
	}
	
	/**
	 * Always builds a MorphEffect; every shape value defaults to 0.
	 */
	private BaseEffect parseMorph(String name, JSONObject jsonObject) {
		final FaceShapeParams bean = new FaceShapeParams();
		bean.face = (float)jsonObject.optDouble("face", 0);
		bean.bigEye = (float)jsonObject.optDouble("bigEye", 0);
		bean.smallEye = (float)jsonObject.optDouble("smallEye", 0);
		bean.forehead = (float)jsonObject.optDouble("forehead", 0);
		bean.longChin = (float)jsonObject.optDouble("longChin", 0);
		bean.longNose = (float)jsonObject.optDouble("longNose", 0);
		bean.shortNose = (float)jsonObject.optDouble("shortNose", 0);
		bean.thinNose = (float)jsonObject.optDouble("thinNose", 0);
		// The mouth value is read from the JSON key "mouse", so effect files must use that
		// spelling.
		bean.mouth = (float)jsonObject.optDouble("mouse", 0);
		bean.thinChin = (float)jsonObject.optDouble("thinChin", 0);
		
		return new MorphEffect(context, name).setMorphBean(bean);
	}
	
}
