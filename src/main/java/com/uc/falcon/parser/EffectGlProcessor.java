/*
 * setEffect runs on the caller's thread. It loads and builds an effect, then hands the built
 * filter over through pendingFilter under lock. glProcess, on the GL thread, re-runs glInit when
 * the GL context changes and rebuilds the FBO on a size change. It then swaps in the pending
 * filter, runs face detection when the action code asks for it, and composes the frame in
 * renderFrame. Detection calls back onDetect, which replaces the shared event and works out scene
 * changes from the effect's triggers. renderFrame then passes that event to the filters.
 */
package com.uc.falcon.parser;

import static android.opengl.GLES20.glGetError;

import android.annotation.TargetApi;
import android.opengl.EGL14;

import com.uc.falcon.Falcon;
import com.uc.falcon.common.Tuning;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.IGlProcessor;
import com.uc.falcon.base.IReporter;
import com.uc.falcon.base.ISoundPlayer;
import com.uc.falcon.base.ITime;
import com.uc.falcon.base.OnDetectListener;
import com.uc.falcon.base.TypeCode;
import com.uc.falcon.base.model.DetectResult;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.BeautyFilterFactory;
import com.uc.falcon.graphics.filter.DoubleCacheFBO;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.parser.effect.ActionSceneEffect;
import com.uc.falcon.parser.effect.TriggerCondition;

/**
 * The GlProcessor for effect.
 * 
 */
@TargetApi(17)
public class EffectGlProcessor implements IGlProcessor, OnDetectListener {

	/**
	 * Static, so every instance shares the identity of the last GL context that was initialized.
	 */
	private static long lastGlContext = 0;

	/**
	 * Source of the shared managers, timer, players and State that every method here reads.
	 */
	private EngineContext context;

	/**
	 * The active effect filter. It is replaced only inside glProcess, so it is always initialized
	 * on the GL thread.
	 */
	private IFilter effectFilter;
	private IFilter beautyFilter;
	private IFilter extraFilter;

	/**
	 * 创建的特效
	 */
	private ActionSceneEffect effect;

	/**
	 * 创建好需要使用的特效Filter
	 */
	private IFilter pendingFilter;
	/**
	 * 特效的路径或者类型
	 */
	private String effectPath;
	/**
	 * 特效加载器
	 */
	private FaceDistortionParser effectLoader;

	/**
	 * Created lazily at the view size, and dropped on a size change or in glDestroy.
	 */
	private FBO fbo;
	private FaceDetectProcessor detectProcessor;
	private OnDetectListener detectListener;
	private long frameId = 0;

	// 用于FalconEvent事件
	private FalconEvent event = new FalconEvent();

	// 锁对象
	private final Object lock = new Object();
	// 上一帧的时间
	private long lastTime;
	// 是否加载失败了特效
	private boolean effectFailed = false;
	// 是否刚更换了特效
	private boolean sceneChanged = false;

	// 是否已经完成GL初始化
	private boolean initialized = false;

	// 上次的界面记录
	private int lastScene = 0;
	// 目前的界面
	private int currentScene = 0;

	/**
	 * Last frame size seen; 0 after glDestroy, which makes any size count as new.
	 */
	private int viewWidth;
	private int viewHeight;

	public EffectGlProcessor(EngineContext context, OnDetectListener detectListener) {
		this.context = context;
		// 效果参数解析器
		effectLoader = new FaceDistortionParser(context);
		// 人脸识别处理器
		detectProcessor = new FaceDetectProcessor();
		// 设置人脸监听器，用来做识别操作之类的
		detectProcessor.setListener(this);

		// Created once and kept for the processor's whole life; setEffect never replaces it.
		beautyFilter = BeautyFilterFactory.instance().create(context);

		this.detectListener = detectListener;
	}

	/**
	 * 设置一个额外的滤镜
	 * 
	 * @param extraFilter
	 *            the extraFilter to set
	 */
	public void setExtraFilter(IFilter extraFilter) {
		this.extraFilter = extraFilter;
	}

	@Override
	public void glInit() {
		// The hash code of the current EGL context serves as its identity. A different context
		// triggers glDestroy first, so that initialization below runs again.
		long ctx = EGL14.eglGetCurrentContext().hashCode();
		// GL上下文变化时先销毁旧资源
		if (ctx != lastGlContext) {
			glDestroy();
		}

		// Runs once per context; only glDestroy clears initialized and lets it run again.
		if (!initialized) {
			// The managers are initialized before any filter's glInit in this block.
			context.getProgramManager().glInit();
			context.getTextureManager().glInit();

			// 如果滤镜不为null，调用相应的init方法
			if (effectFilter != null) {
				effectFilter.glInit();
			}
			if (beautyFilter != null) {
				beautyFilter.glInit();
			}
			if (extraFilter != null) {
				extraFilter.glInit();
			}

			initialized = true;
			// Recorded only after initialization completes, so the next glInit in this context
			// does nothing.
			lastGlContext = ctx;
		}
	}

	/**
	 * 清理播放器
	 */
	private void cleanPlayer() {
		ISoundPlayer player = context.getPlayer();
		if (player != null) {
			player.clean();
		}
	}

	/**
	 * 设置特效, 可以是 type:// 类型, 也可以是本地的特效路径
	 * 
	 * @param input
	 *            类型或路径
	 * @return 成功或失败
	 */
	@Override
	public int setEffect(String input) {
		// Returns 0 on success and -1 on failure.
		if (input != null) {
			// 这里是特效类型
			if (input.startsWith("type://")) {
				// 不是同一个滤镜
				if (!input.equals(effectPath)) {
					pendingFilter = EffectFilterFactory.createFilter(context, input);
					if (pendingFilter != null) {
						this.effectPath = input;
						return 0;
					}
				}

				return -1;
			}
			// A directory path is turned into its falcon.json, e.g. "a/b/" becomes
			// "a/b/falcon.json". Paths ending in ".json" are kept as they are.
			input = input.endsWith(".json") ? input : input.replaceAll("/$", "") + "/falcon.json";

			// Setting the same path while an effect is loaded only reports the current music state
			// and does not rebuild anything.
			if (input.equals(effectPath) && effect != null) {
				Falcon.report(IReporter.ACTION_SET_BG_MUSIC, 0, context.getState().getCurrentMusicTag(), context.getState().getCurrentMusicAssets());
			} else {
				// Cleared before loading, so the current music tag never names the previous
				// effect's music.
				context.getState().setCurrentMusicTag(null);
				effectLoader.setPath(input);

				if (effect != null) {
					// The old effect is disposed before loading, so after a load failure no effect
					// object remains.
					effect.dispose();
				}

				effect = effectLoader.loadEffect();

				if (effect == null) {
					context.getState().setCurrentEffect(null);
					cleanPlayer();
					// The failure flag makes the next glProcess dispose the filter that is still
					// drawing.
					effectFailed = true;
					return -1;
				}

				if (!effect.hasMusic()) {
					// An effect without music stops whatever the previous effect left playing.
					cleanPlayer();
				}

				// glProcess reads and clears pendingFilter under the same lock, so the filter is
				// handed over whole.
				IFilter builtFilter;
				synchronized (lock) {
					builtFilter = effect.build();
					pendingFilter = builtFilter;
					boolean faceDistortion = effect.hasFaceDistortion();
					context.getState().setFaceDistortion(faceDistortion);
					effectFailed = false;
				}

				// effectFailed makes the next glProcess dispose the active effect filter.
				if (builtFilter == null) {
					context.getState().setCurrentEffect(null);
					effectFailed = true;
					return -1;
				} else {
					context.getState().setCurrentEffect(effect);
				}
			}
		} else {
			// A null input clears the effect. effectPath becomes null, so any later path counts as
			// new.
			context.getState().setCurrentEffect(null);
			if (effect != null) {
				effect.dispose();
				effect = null;
			}

			effectFailed = true;
			cleanPlayer();
		}

		// Only the success paths and the null-input path reach here, so a failed load leaves the
		// old path stored.
		this.effectPath = input;

		return 0;
	}

	/**
	 * Both filters get the event first. Then the texture manager is updated, the input is copied
	 * into the FBO, and the passes run in a fixed order, each with its own event.drawType.
	 * Changing the order changes the composed result.
	 */
	private int renderFrame(int width, int height, int cacheTextureId) {
		if (beautyFilter != null) {
			beautyFilter.onEvent(event);
		}

		domore: if (effectFilter != null) {
			if (event == null) {
				break domore;
			}

			// After a filter swap this runs once, giving lastScene -1 and currentScene 0. They
			// differ, so a SceneTrigger with id 0 fires on the new filter.
			if (sceneChanged) {
				sceneChanged = false;
				event.lastScene = -1;
				event.currentScene = 0;
			}

			effectFilter.onEvent(event);
		}

		context.getTextureManager().update();
		// The input is copied into the FBO first, so every pass draws on the copy and the caller's
		// texture is left unchanged.
		fbo.copy(cacheTextureId);

		if (beautyFilter != null) {
			event.drawType = TypeCode.TYPE_FACE_BUFF;
			beautyFilter.glProcess(fbo, width, height, cacheTextureId);
		}

		if (effectFilter != null) {
			event.drawType = TypeCode.TYPE_FACE_MASK;
			effectFilter.glProcess(fbo, width, height, cacheTextureId);
		}

		if (effectFilter != null) {
			event.drawType = TypeCode.TYPE_FACE_DISTORTION;
			effectFilter.glProcess(fbo, width, height, cacheTextureId);
		}

		if (beautyFilter != null) {
			event.drawType = TypeCode.TYPE_FACE_DISTORTION;
			beautyFilter.glProcess(fbo, width, height, cacheTextureId);
		}

		if (effectFilter != null) {
			event.drawType = TypeCode.TYPE_IMAGE;
			effectFilter.glProcess(fbo, width, height, cacheTextureId);
		}

		if (extraFilter != null) {
			extraFilter.glProcess(fbo, width, height, cacheTextureId);
		}

		// The composed result is the FBO's cache texture, not the input id.
		return fbo.getCacheTextureId();
	}

	@Override
	public int glProcess(int width, int height, int textureId) {
		// 处理一下错误
		glGetError();

		// A zero or negative size passes the input texture through untouched.
		if (width <= 0 || height <= 0) {
			// Returns before glInit, so nothing is created for an empty view.
			return textureId;
		}

		// A size change drops the FBO; it is rebuilt at the new size further down.
		if (viewWidth != width || viewHeight != height) {
			viewWidth = width;
			viewHeight = height;
			if (fbo != null) {
				fbo.dispose();
				fbo = null;
			}
		}

		// Called every frame, but it only does work on a new GL context or after glDestroy.
		glInit();

		ITime time = context.getTimer();
		if (time != null) {
			time.update();
			// The frame delta becomes a rate, e.g. a delta of 40 gives 1000 / 40 = 25. A zero
			// delta skips the division.
			int timeDelta = (int) (time.time() - lastTime);
			if (timeDelta > 0) {
				// Stored in a static field, so it reflects the last processor to draw.
				Tuning.frameRate = 1000 / timeDelta;
			}
			lastTime = time.time();
		}

		if (fbo == null) {
			// Built after any size change above, so it always matches the current frame size.
			fbo = new DoubleCacheFBO(context, width, height);
		}

		// 如果记录了特效加载失败，就去掉
		if (effectFailed) {
			// Handled before the pending swap, so a failed load followed by a successful one in
			// the same frame still ends with the new filter.
			if (effectFilter != null) {
				effectFilter.dispose();
			}
			effectFilter = null;
			effectFailed = false;
		}

		// The swap happens here on the GL thread, so the new filter's glInit runs in the current
		// context.
		synchronized (lock) {
			// 如果有下一个特效加载完成了
			if (pendingFilter != null) {
				// 那么先销毁上次用过的特效Filter
				if (effectFilter != null) {
					effectFilter.dispose();
				}
				glGetError();

				// 置空最近的场景
				lastScene = 0;
				// The pending filter is initialized here, in the current GL context, rather than
				// on the thread that built it.
				effectFilter = pendingFilter;

				// A nonzero result drops the new filter and reports it, leaving no effect filter
				// until the next setEffect.
				int result = effectFilter.glInit();
				if (result != 0) {
					effectFilter.dispose();
					effectFilter = null;
					Falcon.report(IReporter.ACTION_ERROR_REPORT, result, "glInit failed", effectPath);
				}

				pendingFilter = null;
				// 更换了Effect，这里要进行scene变化处理
				sceneChanged = true;
			}
		}

		// 如果action组合码>0需要进行人脸识别
		if (context.getState().getActionCode() > 0) {
			// Detection draws and reads back inside the FBO, not the default framebuffer.
			fbo.bind();
			// Detection reads the caller's input texture, not the FBO copy, and its results arrive
			// through onDetect.
			detectProcessor.detectFrame(context, width, height, textureId);
			fbo.unBind();
		}

		// 进行一轮特技渲染
		return renderFrame(width, height, textureId);
	}

	@Override
	public void glDestroy() {
		// Only acts after glInit. Zeroing the view size makes the next glProcess treat any size as
		// new.
		if (initialized) {
			// Only what belongs to the context is freed here. The beauty filter is re-initialized
			// by the next glInit.
			if (effectFilter != null) {
				effectFilter.dispose();
			}
			if (fbo != null) {
				fbo.dispose();
				fbo = null;

				viewWidth = 0;
				viewHeight = 0;
			}
			if (detectProcessor != null) {
				detectProcessor.dispose();
			}

			if (extraFilter != null) {
				extraFilter.dispose();
			}

			// 销毁纹理
			context.getTextureManager().glDestroy();
			// 程序在这里销毁
			context.getProgramManager().glDestroy();

			glGetError();

			// Lets the next glInit run its full initialization again.
			initialized = false;
		}
	}

	/**
	 * Events from the engine are ignored here; filters receive events only through renderFrame.
	 */
	@Override
	public void onFalconEvent(FalconEvent event) {
	}

	@Override
	public void onDetect(DetectResult result) {

		// 记录用于传入滤镜的事件
		FalconEvent event = new FalconEvent();
		// A new event per detection, so the scene values and drawType from the last frame do not
		// carry over.
		event.detectResult = result;

		this.event = event;

		// Forwarding depends only on bits 0xFF0001 of the effect action code, not on whether an
		// effect is loaded.
		if (detectListener != null && (context.getState().getEffectActionCode() & 0xFF0001L) != 0) {
			detectListener.onDetect(result);
		}

		if (effect == null) {
			return;
		}

		// Triggers run in order from lastScene, and each match transforms the scene, so later
		// triggers see earlier results. Scene fields are written only on a change; otherwise the
		// fresh event keeps its defaults.
		currentScene = lastScene;
		for (int i = 0; i < effect.getTriggerCount(); ++i) {
			TriggerCondition condition = effect.getTrigger(i);
			// Each trigger is tested against the event just stored, which holds this frame's
			// detection result.
			if (condition.matches(this.event)) {
				currentScene = condition.apply(currentScene);
			}
		}

		if (currentScene != lastScene) {
			event.currentScene = currentScene;
			event.lastScene = lastScene;
		}

		lastScene = currentScene;
	}

	@Override
	public boolean isNeedOriginImage() {
		// Needs both a listener and its request; with no listener, no original image is asked for.
		return detectListener != null && detectListener.isNeedOriginImage();
	}
}
