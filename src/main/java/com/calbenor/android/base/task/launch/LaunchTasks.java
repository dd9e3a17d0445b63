/*
 * Maps each LaunchType to a Task named after the enum constant, whose runnable is a static call or
 * one of the setup helpers below. create builds a new Task on every call, so the timing wrapper
 * TaskScheduler installs on one instance never affects another. The helpers call into other
 * components, often passing the application context from AppHolder; a few post delayed work or
 * branch on login or first-launch state instead of acting at once.
 */
package com.calbenor.android.base.task.launch;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.UCMobile.Apollo.Apollo;
import com.ali.android.record.helper.FalconHelper;
import com.ali.android.record.manager.TypefaceManager;
import com.calbenor.android.analytics.PhoneLogInfo;
import com.calbenor.android.banner.BannerPosModel;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.android.base.task.Task;
import com.calbenor.android.base.util.StorageUtils;
import com.calbenor.android.base.util.stetho.StethoInitializer;
import com.calbenor.android.core.badger.IconBadgerCleaner;
import com.calbenor.android.core.manager.ActivityMgr;
import com.calbenor.android.core.manager.CrashReporter;
import com.calbenor.android.core.manager.LoginHelper;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.core.manager.ShortcutHelper;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.core.manager.config.ConfigManager;
import com.calbenor.android.core.receiver.NetStateChangeReceiver;
import com.calbenor.android.core.redpoint.RedPointImpl;
import com.calbenor.android.helper.ApkCommentReporter;
import com.calbenor.android.helper.FeedDataHelper;
import com.calbenor.android.helper.operate.GpRateManager;
import com.calbenor.android.manager.UploadShareManager;
import com.calbenor.android.manager.location.LocationStarter;
import com.calbenor.android.message.push.PushRegistrar;
import com.calbenor.android.player.apollo.ApolloLoader;
import com.calbenor.android.record.RecordInitializer;
import com.calbenor.android.third.TwitterPlatform;
import com.calbenor.android.ui.ugc.feed.PopularFeedPage;
import com.calbenor.android.ui.ugc.registry.UGCViewHolderRegistry;
import com.calbenor.android.ui.ugc.videodetail.Interaction.DownloadRecordManager;
import com.calbenor.base.analytics.MediaLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.appflyer.AppsFlyerHelper;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.download.DownloadManager2;
import com.calbenor.base.language.LanguageManager;
import com.calbenor.base.network.base.common.MGHttpConst;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.AdvertisingIdClient;
import com.calbenor.base.util.WindowUtils;
import com.calbenor.base.widget.parallaxbacklayout.ParallaxBackHelper;
import com.vaka.message.service.ResidentService;

public class LaunchTasks {

    /**
     * There is no default branch, so a LaunchType without a case here returns null; callers must
     * handle that, as recordInit does with its null check, and TaskScheduler.add expects a
     * non-null task.
     */
    public static Task create(LaunchType type) {
        switch (type) {
            case FILE_MANAGER_INIT:
                return new Task(type.name(), () -> initFileManager());
            case RUNTIME_INIT:
                // A method reference to a static method is not invoked here; the target runs only
                // when the task executes.
                return new Task(type.name(), RunTime::init);
            case HTTPCONST_INIT:
                return new Task(type.name(), () -> initHttpConst());
            case LOCALE_INIT:
                return new Task(type.name(), LaunchTasks::initLanguage);
            case USERMANAGER_INIT:
                return new Task(type.name(), UserManager::loadUserFromCache);
            case TWITTER_INIT:
                return new Task(type.name(), TwitterPlatform::initTwitter);
            case STETHO_INSTALL:
                return new Task(type.name(), () -> installStetho());
            case UTDID_INIT:
                return new Task(type.name(), () -> initUtdid());
            case CONFIGMANAGER_INIT:
                return new Task(type.name(), ConfigManager::reload);
            case NETSTATE_RECEIVER:
                return new Task(type.name(), NetStateChangeReceiver::register);
            case APOLLO_INIT:
                return new Task(type.name(), () -> initApollo());
            case CRASHSDK_INIT:
                return new Task(type.name(), () -> initCrashSdk());
            case LOCATION_UPDATE:
                return new Task(type.name(), LocationStarter::start);
            case RECORDBRIDGE_INIT:
                return new Task(type.name(), RecordInitializer::init);
            case FEEDAPI_INIT:
                return new Task(type.name(), UGCViewHolderRegistry::registerViewHolders);
            case FEEDDATA_PREPARE:
                return new Task(type.name(), () -> prepareFeedData());

            case CONFIG_UPDATE:
                return new Task(type.name(), ConfigManager::fetchOnlineConfig);
            case SHORTCUT_INSTALL:
                return new Task(type.name(), ShortcutHelper::initShortcutsOnce);
            case LAUNCH_INIT:
                return new Task(type.name(), () -> launchInit());

            case ACTIVITY_LIFECYCLE:
                return new Task(type.name(), () -> registerLifecycle());

            case AGOO_INIT:
                return new Task(type.name(), () -> initAgoo());
            case DOWNLOAD_MANAGER_INIT:
                return new Task(type.name(), () -> initDownloadManager());
            case SERVICE_INIT:
                return new Task(type.name(), () -> initService());
            case FALCON_INIT:
                return new Task(type.name(), () -> initFalcon());
            case TO_FOREGROUND:
                return new Task(type.name(), () -> toForeground());
            case TO_BACKGROUND:
                return new Task(type.name(), () -> toBackground());
            case UPLOAD_SHARE_INIT:
                // Running this task calls getInstance and discards the result, so its effect is
                // limited to what getInstance itself does.
                return new Task(type.name(), UploadShareManager::getInstance);
            case MAIN_PROC_BG_TASK:
                return new Task(type.name(), () -> initMainProcBg());
            case BANNER_POS_DATA_INIT:
                return new Task(type.name(), () -> initBannerPosData());
            case BANNER_POS_DATA_SYNC:
                return new Task(type.name(), () -> syncBannerPosData());
            case MAIN_FOLLOW_RED_POINT:
                return new Task(type.name(), () -> initMainFollowRedPoint());
            case ACTIVITY_STACK_CLEAR:
                return new Task(type.name(), () -> clearActivityStack());
        }
        return null;
    }

    // ---------------------Tasks-----------------------

    private static void installStetho() {
        StethoInitializer.install(AppHolder.getContext());
    }

    private static void initFileManager() {
        Context context = AppHolder.getContext();
        AppStorage.getInstance().init(context);
    }

    private static void registerLifecycle() {
        // The cast requires AppHolder.getContext to return the Application object itself; any
        // other Context type would throw ClassCastException.
        Application application = (Application) AppHolder.getContext();
        // In initUi this is a flag-0 task listed before DOWNLOAD_MANAGER_INIT, so ActivityMgr is
        // registered for lifecycle callbacks before initDownloadManager attaches its foreground
        // listener to it.
        application.registerActivityLifecycleCallbacks(ParallaxBackHelper.getInstance());
        application.registerActivityLifecycleCallbacks(ActivityMgr.getInstance());
    }

    private static void initApollo() {
        Apollo.setLoadLibraryFromAppLibPath(true);
        Apollo.updateAppLibPath(AppHolder.getContext());
    }

    private static void initCrashSdk() {
        // Scheduled by initUi with flag 2 in the main process only, so both calls run on a pool
        // thread.
        CrashReporter.getInstance().loadNativeLibrary();
        CrashReporter.getInstance().uploadLogs();
    }

    private static void initUtdid() {
        // Scheduled with flag 2 in every process, so these calls run on a pool thread that can
        // overlap initUi's flag-0 tasks; if one throws, the later ones are skipped.
        AdvertisingIdClient.loadAdvertisingId();
        AppHolder.loadDebugMode();
        RunTime.getInstance().ensureClientId();
    }

    private static void initHttpConst() {
        MGHttpConst.initUserAgent(AppHolder.getContext());
    }

    public static void initLanguage() {
        LanguageManager.getInstance().init(AppHolder.getContext());
        TypefaceManager.applyTypefaces(AppHolder.getContext());
    }

    private static void launchInit() {
        // These six steps run in sequence on one pool thread the first time runForegroundTasks
        // fires; if any step throws, the later ones do not run and TaskTimer logs nothing.
        ApkCommentReporter.reportApkComment();
        IconBadgerCleaner.clearBadge();
        CrashReporter.getInstance().reportStats(false);
        ApolloLoader.init(AppHolder.getContext());
        LoginHelper.createGuestIfNeeded();
        StorageUtils.logStorageInfo();
    }

    private static void initBannerPosData() {
        // BANNER_POS_DATA_INIT uses flag 2 in initUi's main-process block, so the cache load
        // happens on a pool thread while the calling thread continues.
        BannerPosModel.getInstance().loadFromCache();
    }

    private static void syncBannerPosData() {
        BannerPosModel.getInstance().syncFromServer();
    }

    private static void initMainProcBg() {
        AppsFlyerHelper.init();
    }

    private static void initAgoo() {
        // AGOO_INIT is in initUi's base set with flag 2, so registration runs on a pool thread in
        // every process, not only the main one.
        PushRegistrar.register(AppHolder.getContext());
    }

    private static void initDownloadManager() {
        DownloadManager2.setForegroundDetector(ActivityMgr.getInstance());
        // The listener forwards foreground and background transitions reported by ActivityMgr to
        // DownloadManager2; the first-activity callback does nothing.
        ActivityMgr.getInstance().addForegroundListener(new ActivityMgr.ForegroundListener() {
            @Override
            public void onForeground(Activity activity) {
                DownloadManager2.getInstance().notifyAppForeground();
            }

            @Override
            public void onBackground(Activity activity) {
                DownloadManager2.getInstance().notifyAppBackground();
            }

            @Override
            public void onFirstActivityCreated(Activity activity) {
            }
        });
    }

    private static void initService() {
        // SERVICE_INIT is a flag-0 entry in initUi's main-process block, so this runs
        // synchronously on the calling thread and only in the main process.
        ResidentService.startResidentService(AppHolder.getContext());
    }

    private static void initFalcon() {
        FalconHelper.init(AppHolder.getContext());
    }

    private static void toForeground() {
        // Runs on every foreground transition, 300 ms after scheduleForeground(true), on a pool
        // thread.
        UserManager.syncTokenToServer();
        GpRateManager.onLaunch();
        // The returned instance is discarded; the call only has whatever effect getInstance itself
        // has.
        DownloadRecordManager.getInstance();
    }

    private static void toBackground() {
        // This task only posts the real work 500 ms later, so the cost TaskTimer logs for
        // TO_BACKGROUND covers the posting, not delayedBackgroundWork.
        AppHolder.postDelayed(() -> delayedBackgroundWork(), 500L);
    }

    private static void delayedBackgroundWork() {
        WindowUtils.init(AppHolder.getContext());
        MediaLogInfo.report();
    }

    private static void initMainFollowRedPoint() {
        // Without a valid login the red point is not refreshed and the task does nothing.
        if (UserManager.checkLoginValid()) {
            RedPointImpl.getInstance().refreshRedPoint("main_follow");
        }
    }

    private static void clearActivityStack() {
        // Same pattern as toBackground with a 300 ms delay: the logged cost of
        // ACTIVITY_STACK_CLEAR excludes delayedStackClearWork.
        AppHolder.postDelayed(() -> delayedStackClearWork(), 300L);
    }

    private static void delayedStackClearWork() {
        FeedDataHelper.requestPopularFeed();
        PhoneLogInfo.reportPhoneInfo();
    }

    private static void prepareFeedData() {
        PopularFeedPage feed = PageCacheManager.getInstance().getFeedModel();
        // getBoolean defaults to true, so a missing key counts as a first launch; this method only
        // reads the flag and never sets it, and when the flag is false and the loader has no
        // cache, nothing is loaded.
        if (RunTime.getBoolean("feed_first_launch", true)) {
            // 如果是第一次启动，直接从预置缓存取数据
            feed.loadFromSource(DataObserver.DataSource.PRESET_ASSET, true);
        } else if (feed.getLoader().hasCache()) {
            // 否则从历史数据获取
            feed.loadFromSource(DataObserver.DataSource.HISTORY, true);
        }
    }
}
