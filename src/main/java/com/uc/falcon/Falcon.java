/*
 * Engine entry point. The static initSDK stores the app context, the asset manager and one
 * process-wide Config. Each instance built through FalconBuilder is given a detector, a GL
 * processor, sound players and a timer. init sets up the detector on a background pool and marks
 * the engine ready only on success; until then setEffect holds the effect and glProcess passes the
 * input texture through. The static log and report do nothing, and load returns null, when no
 * Config is registered. initSDK must run before createInstance, because the constructor's native
 * load reads the stored context.
 */
package com.uc.falcon;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.uc.falcon.common.NoOpLogger;
import com.uc.falcon.common.NoOpReporter;
import com.uc.falcon.base.IDetector;
import com.uc.falcon.base.IGlProcessor;
import com.uc.falcon.base.ILoader;
import com.uc.falcon.base.ILogger;
import com.uc.falcon.base.IReporter;
import com.uc.falcon.base.ISoundPlayer;
import com.uc.falcon.base.ITime;
import com.uc.falcon.cport.FalconNative;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.ProgramManager;
import com.uc.falcon.graphics.texture.TextureManager;
import com.uc.falcon.source.StringLoader;
import com.uc.falcon.sound.IBgMusicPlayer;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Falcon extends EngineContext {

    /**
     * Process-wide flag, so FalconNative.initSDK runs once however many engines are created.
     * unInitSDK does not clear it.
     */
    private static boolean nativeLoaded = false;

    //for so
    private static Context appContext;
    //for assets
    private static AssetManager assetManager;

    /**
     * Shared by every instance and by the static helpers. Only initSDK replaces it.
     */
    private static Config config;
    private IDetector detector;
    private IGlProcessor glProcessor;
    private ITime timer;
    private ISoundPlayer soundPlayer;
    private IBgMusicPlayer bgMusicPlayer;
    /**
     * Effect requested before the detector finished init. The init task passes it to setEffect,
     * and it is not cleared afterward.
     */
    private String pendingEffect;
    /**
     * Set by the init task from the detector result and cleared by release. It gates glInit,
     * glDestroy, setEffect and glProcess.
     */
    private boolean ready = false;
    private State state;
    private ThreadPoolExecutor executor;
    private TextureManager textureManager;
    private ProgramManager programManager;

    Falcon() {
        loadNativeLibrary();
        state = new State();
        // The queue is unbounded, so only the two core threads ever run and further tasks wait.
        // The maximum of five and the five-second keep-alive never take effect.
        executor = new ThreadPoolExecutor(2, 5, 5L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        textureManager = new TextureManager();
        programManager = new ProgramManager();
    }

    void setDetector(IDetector detector) {
        this.detector = detector;
    }

    void setGlProcessor(IGlProcessor glProcessor) {
        this.glProcessor = glProcessor;
    }

    void setTimer(ITime timer) {
        this.timer = timer;
    }

    void setSoundPlayer(ISoundPlayer soundPlayer) {
        this.soundPlayer = soundPlayer;
    }

    void setBgMusicPlayer(IBgMusicPlayer bgMusicPlayer) {
        this.bgMusicPlayer = bgMusicPlayer;
    }

    /**
     * Returns SUCCESS at once; the real detector result shows only later through ready and the
     * log. Example: if detector.init returns -1, ready stays false and the pending effect is
     * stored again instead of applied.
     */
    public int init() {
        execute(new Runnable() {
            @Override
            public void run() {
                int ret = detector.init();
                ready = ret == State.SUCCESS;
                Falcon.log(1, Constant.DETECTOR, "detector init->" + ret);
                // Runs on the worker thread after ready is set, so on success the pending effect
                // reaches the GL processor from that thread.
                if (!TextUtils.isEmpty(pendingEffect)) {
                    setEffect(pendingEffect);
                }
            }
        });

        return State.SUCCESS;
    }

    /**
     * Skipped while not ready, so a glInit call made before the async init completes does nothing
     * and is not repeated later.
     */
    public void glInit() {
        if (ready) {
            glProcessor.glInit();
        }
    }

    public void glDestroy() {
        if (ready) {
            glProcessor.glDestroy();
        }
    }

    public int setEffect(String effect) {
        if (ready) {
            int ret = glProcessor.setEffect(effect);
            Falcon.report(IReporter.ACTION_SET_EFFECT, ret, "set effect", effect);
            return ret;
        } else {
            // Only the latest request is kept; a newer call overwrites an earlier pending effect.
            pendingEffect = effect;
        }
        return State.SUCCESS;
    }

    public int glProcess(int width, int height, int texture) {
        if (!ready) {
            // Before init succeeds, or after release, the caller's texture id comes back
            // unchanged.
            return texture;
        }
        // Reads and discards one pending GL error flag, so it is not seen by the processor's own
        // error checks.
        GLES20.glGetError();
        return glProcessor.glProcess(width, height, texture);
    }

    public void release() {
        ready = false;
        if (detector != null) {
            detector.release();
        }
        if (executor != null) {
            // shutdown lets queued tasks finish. Later execute calls, including a second init,
            // throw RejectedExecutionException under the executor's default policy.
            executor.shutdown();
        }
    }

    @Override
    public ProgramManager getProgramManager() {
        return programManager;
    }

    @Override
    public TextureManager getTextureManager() {
        return textureManager;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public ISoundPlayer getPlayer() {
        return soundPlayer;
    }

    @Override
    public IDetector getDetector() {
        return detector;
    }

    @Override
    public IBgMusicPlayer getBgMusicPlayer() {
        return bgMusicPlayer;
    }

    @Override
    public ITime getTimer() {
        return timer;
    }

    @Override
    public void execute(@NonNull Runnable runnable) {
        executor.execute(runnable);
    }

    public static void initSDK(Context context, Config cfg) {
        appContext = context;
        assetManager = context.getAssets();
        // Defaults are applied only for a new Config object, and the caller's Config is modified
        // in place. Passing the same instance again leaves it as it is.
        if (config == null || config != cfg) {
            if (cfg.loader == null) {
                cfg.loader = new StringLoader();
            }
            if (cfg.logger == null) {
                cfg.logger = new NoOpLogger();
            }
            if (cfg.reporter == null) {
                cfg.reporter = new NoOpReporter();
            }
            // A non-positive value is replaced by the ActivityManager memory class, which is in
            // megabytes.
            if (cfg.memClass <= 0) {
                Object service = context.getSystemService(Context.ACTIVITY_SERVICE);
                if (service != null) {
                    ActivityManager am = (ActivityManager) service;
                    cfg.memClass = am.getMemoryClass();
                }
            }
            config = cfg;
        }
    }

    public static void initSDK(Context context) {
        initSDK(context, new Config());
    }

    private static void loadNativeLibrary() {
        if (!nativeLoaded) {
            // The library path is only logged with whether the file exists. Native init receives
            // the asset manager stored by initSDK.
            File so = new File(appContext.getApplicationInfo().nativeLibraryDir + "/libfalcon.so");
            Log.d("FalconNative", " " + so.getAbsolutePath() + " exists=" + so.exists());
            FalconNative.initSDK(assetManager);
            nativeLoaded = true;
        }
    }

    public static void unInitSDK() {
        FalconNative.unInitSDK();
    }

    public static Falcon createInstance(FalconBuilder builder) {
        return builder.build();
    }

    /**
     * Returns null when initSDK has not run; otherwise the configured loader decides the result.
     */
    public static <T> T load(String key, Class<T> clazz) {
        T instance = null;
        if (config != null) {
            instance = config.load(key, clazz);
        }
        return instance;
    }

    public static void log(int level, String tag, String msg) {
        if (config != null) {
            config.log(level, tag, msg);
        }
    }

    public static void report(int type, int error, String msg, Object obj) {
        if (config != null) {
            config.onEvent(type, error, msg, obj);
        }
    }

    public static AssetManager getAssets() {
        return assetManager;
    }

    public static int getMemoryClass() {
        if (config != null) {
            return config.memClass;
        }
        return 0;
    }

    public static String getLicensePath() {
        if (config != null) {
            return config.licensePath;
        }
        return "";
    }

    public static int getVersionCode() {
        return 1207;
    }

    /**
     * Holds a pluggable loader, logger and reporter and delegates to them. The delegates stay null
     * until initSDK fills in defaults, so calling load, log or onEvent on a Config that was never
     * registered throws NullPointerException.
     */
    public static class Config implements ILoader<String>, ILogger, IReporter {

        private ILoader<String> loader;
        private ILogger logger;
        private int memClass;
        private IReporter reporter;
        /**
         * Read through getLicensePath and passed by FalconBuilder to the default detector.
         */
        private String licensePath = "assets://model/SenseMEUC20190326.lic";

        public Config setLoader(ILoader<String> loader) {
            this.loader = loader;
            return this;
        }

        public Config setLogger(ILogger logger) {
            this.logger = logger;
            return this;
        }

        public Config setReporter(IReporter reporter) {
            this.reporter = reporter;
            return this;
        }

        public Config setMemClass(int memClass) {
            this.memClass = memClass;
            return this;
        }

        public Config setLicensePath(String licensePath) {
            this.licensePath = licensePath;
            return this;
        }

        public AssetManager getAssets() {
            return assetManager;
        }

        @Override
        public <T> T load(String key, Class<T> clazz) {
            return loader.load(key, clazz);
        }

        @Override
        public void log(int level, String tag, String msg) {
            logger.log(level, tag, msg);
        }

        @Override
        public void onEvent(int type, int error, String msg, Object obj) {
            reporter.onEvent(type, error, msg, obj);
        }
    }
}
