/*
 * A screen of buttons, each triggering one app feature: navigation, update and config checks, an
 * authorize dialog, third-party login and sharing, video recording, drafts, feedback and banner
 * sync. onCreateView inflates the layout once, and initUI wires every button through bindClick,
 * which needs contentView to exist. The fragment also registers an upload observer that logs
 * upload events. Two helpers bind an Rx timer and a network request to the fragment's lifecycle so
 * both end at ON_DESTROY.
 */
package com.calbenor.android.test.fragment;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bridge.upload.bean.UploadBean;
import com.ali.android.record.bridge.upload.inter.IUploadObserver;
import com.ali.android.record.bridge.upload.manager.UploadManager;
import com.ali.android.record.permission.PermissionHelper;
import com.ali.android.record.ui.activity.VideoRecordActivity;
import com.alibaba.vaka.video.R;
import com.facebook.login.LoginResult;
import com.calbenor.android.banner.BannerPosModel;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.core.manager.checkin.UpgradeChecker;
import com.calbenor.android.core.manager.config.ConfigManager;
import com.calbenor.android.core.manager.user.IUserAuthorizeCallback;
import com.calbenor.android.detail.VideoPlayActivity;
import com.calbenor.android.entity.user.ServerCardModel;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.manager.share.ShareApi;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.third.AbsThirdPlatform;
import com.calbenor.android.third.FacebookPlatform;
import com.calbenor.android.third.GooglePlatform;
import com.calbenor.android.third.InstagramPlatform;
import com.calbenor.android.third.PlatformFactory;
import com.calbenor.android.third.TwitterPlatform;
import com.calbenor.android.third.auth.AuthPlaceholder;
import com.calbenor.android.third.auth.SignInCredential;
import com.calbenor.android.ui.activity.DebugActivity;
import com.calbenor.android.ui.activity.NoticeActivity;
import com.calbenor.android.ui.activity.VideoDraftActivity;
import com.calbenor.android.webview.manager.UrlConfig;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.ViewUtils;
import com.calbenor.base.util.log.DebugLog;
import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle;
import com.trello.rxlifecycle2.LifecycleProvider;
import com.twitter.sdk.android.core.TwitterSession;

import io.reactivex.functions.Consumer;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;

public class TestFragment extends Fragment {

    public static final String TAG = "TestFragment";
    /**
     * Root view cached across onCreateView calls, so listeners and the upload observer are set up
     * once per fragment instance.
     */
    protected View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates, binds clicks and registers the observer. Later calls
        // return the cached view with its listeners intact.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_test, container, false);
            initUI();

            // iUploadObserver is already assigned here, because field initializers run in the
            // constructor before any onCreateView call.
            UploadManager.getInstance().addObserver(iUploadObserver);
        }
        return contentView;
    }

    /**
     * Every bindClick call looks up children of contentView, so initUI must run after the inflate
     * in onCreateView.
     */
    private void initUI() {
        bindClick(R.id.btn_main, v -> {
            Navigation.openRouter(getActivity(), new Bundle());

            SharedPrefsUtils.putString("last_im_share_plat_pkg", "");
        });
        bindClick(R.id.btn_debug_activity, v -> {
            Intent intent = new Intent(getActivity(), DebugActivity.class);
            startActivity(intent);
        });

        bindClick(R.id.profile_edit, v -> Navigation.openProfileEditForResult(getActivity(), 111));
        bindClick(R.id.btn_check_update, v -> {
            UpgradeChecker upgradeChecker = new UpgradeChecker(getActivity());
            upgradeChecker.check();
        });
        bindClick(R.id.btn_check_config, v -> {
            new ConfigManager();
            ConfigManager.fetchOnlineConfig();
        });
        bindClick(R.id.btn_check_frame, v -> {
            // The first tap forces frame_monitor to true, so the label always shows the "on" text.
            // It then replaces this listener with a toggle.
            RunTime.setBoolean("frame_monitor", true);
            final Button btn = (Button) contentView.findViewById(R.id.btn_check_frame);

            boolean showCheckFrame = RunTime.getBoolean("frame_monitor", false);
            if (showCheckFrame) {
                btn.setText("掉帧检测开");

            } else {
                btn.setText("掉帧检测关");
            }

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inverts the stored flag and writes it back. For example, true becomes false,
                    // and the label switches to the "off" text.
                    boolean showCheckFrame = !RunTime.getBoolean("frame_monitor", false);
                    RunTime.setBoolean("frame_monitor", showCheckFrame);
                    if (showCheckFrame) {
                        btn.setText("掉帧检测开");
                    } else {
                        btn.setText("掉帧检测关");
                    }
                }
            });
        });

        // The dialog gets the login drawable and the app name from the base module's resources.
        // Its callback only logs success, failure or cancel.
        bindClick(R.id.btn_api_test, v -> UserManager.showAuthorizeDialog(getActivity(), R.drawable.login_for_default, getString(com.calbenor.base.R.string.app_name), new IUserAuthorizeCallback() {
            @Override
            public void onSuccess() {
                Log.e("zj test", "dialog success");
            }

            @Override
            public void onFailed(Throwable tr) {
                Log.e("zj test", "dialog failed");
            }

            @Override
            public void onCancel() {
                Log.e("zj test", "dialog cancel");
            }
        }));

        // goRecord opens the recorder only when the permission check passes.
        bindClick(R.id.btn_record, v -> goRecord());
        bindClick(R.id.detail, v -> startActivity(new Intent(getContext(), VideoPlayActivity.class)));
        // Opens a fixed user profile and, below, a fixed topic, both with hard-coded identifiers.
        bindClick(R.id.user_info, v -> Navigation.openUserInfo(getActivity(), "13164234", ""));
        bindClick(R.id.hashtag, v -> Navigation.openTopic(getActivity(), "I0NoaW5VcENoYWxsZW5nZQ==", ""));
        bindClick(R.id.user_message, v -> {
            Intent intent = new Intent(getContext(), NoticeActivity.class);
            startActivity(intent);
        });
        bindClick(R.id.video_draft, v -> {
            Intent intent = new Intent(getContext(), VideoDraftActivity.class);
            startActivity(intent);
        });

        // The URL comes from getFeedbackUrl, and the page title comes from the base module's
        // feedback string.
        bindClick(R.id.feedBack, v -> Navigation.openWebView(getContext(), getFeedbackUrl(), getString(com.calbenor.base.R.string.me_page_feedback)));
        bindClick(R.id.webViewShare, v -> {
            ShareApi.shareWebPage(getContext(), "http://share.example", "here to play!");
        });

        // Each third-party login below casts the factory's platform to its concrete class. In
        // onSuccess it casts the Object result to that platform's session type before passing it
        // to a typed handler. A platform returning any other type makes onSuccess throw
        // ClassCastException.
        bindClick(R.id.login_fb_write, v -> {
            ((FacebookPlatform) PlatformFactory.getPlatform(PlatformFactory.Platform.FACEBOOK, getContext()))
                    .loginWithWritePermissions(new AbsThirdPlatform.LoginCallback() {
                        // Facebook login asks for write permissions, while the other platforms
                        // below use plain login.
                        @Override
                        public void onSuccess(Object loginResult) {
                            onFacebookLogin((LoginResult) loginResult);
                        }

                        public void onFacebookLogin(LoginResult loginResult) {
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(Exception exception) {
                        }

                    });
        });
        bindClick(R.id.google_sign_in,v->{
            ((GooglePlatform) PlatformFactory.getPlatform(PlatformFactory.Platform.GOOGLE, getActivity()))
                    .login(new AbsThirdPlatform.LoginCallback() {
                        @Override
                        public void onSuccess(Object loginResult) {
                            onGoogleLogin((SignInCredential) loginResult);
                        }

                        public void onGoogleLogin(SignInCredential credential) {

                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onError(Exception exception) {

                        }
                    });
        });
        bindClick(R.id.tw_login,v->{
            ((TwitterPlatform) PlatformFactory.getPlatform(PlatformFactory.Platform.TWITTER, getContext())).login(new AbsThirdPlatform.LoginCallback() {
                @Override
                public void onSuccess(Object loginResult) {
                    onTwitterLogin((TwitterSession) loginResult);
                }

                // A successful Twitter login shows a short toast. Errors are only logged with
                // their stack trace.
                public void onTwitterLogin(TwitterSession session) {
                    Toast.makeText(getContext(), "ok", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(Exception e) {
                    Log.e("TwitterPlatform", "onError: ", e);
                }
            });
        });
        bindClick(R.id.tw_write,v->{
            TwitterPlatform twitterPlatform = (TwitterPlatform) PlatformFactory.getPlatform(PlatformFactory.Platform.TWITTER, getContext());
            AbsThirdPlatform.ShareContent content = new AbsThirdPlatform.ShareContent();
            content.setMessage("http://baidu.com");
            content.setLink("hello there!");
            twitterPlatform.shareContent(content);
        });
        bindClick(R.id.ins_log, v -> ((InstagramPlatform) PlatformFactory.getPlatform(PlatformFactory.Platform.INSTAGRAM, getContext())).login(new AbsThirdPlatform.LoginCallback() {
            @Override
            public void onSuccess(Object loginResult) {
                onInstagramLogin((AuthPlaceholder) loginResult);
            }

            public void onInstagramLogin(AuthPlaceholder authPlaceholder) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(Exception exception) {

            }
        }));
        bindClick(R.id.btn_api_banner, v -> {
            // Asks the banner position model singleton to sync from the server; nothing here reads
            // the result.
            BannerPosModel.getInstance().syncFromServer();
        });
    }

    /**
     * Appends fixed query parameters and runtime values to FEEDBACK_INDEX_URL. Only the device
     * model is URL-encoded; the other values go in as RunTime returns them. If encoding throws,
     * both model and screen stay empty, because screen is assigned after the encode call. For
     * example, screen_width 1080 and screen_height 1920 give ss=1080x1920.
     */
    private String getFeedbackUrl() {
        String model = "";
        String screen = "";
        try {
            model = URLEncoder.encode(Build.MODEL, "UTF8");
            screen = RunTime.getValue("screen_width") + "x" + RunTime.getValue("screen_height");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = UrlConfig.FEEDBACK_INDEX_URL +
                "?instance=Vmate_Client" +
                "&pf=" + 145 +
                "&uc_param_str=einibicppfmivefrlantcunwsssvjbktchnnsnddds" +
                "&la=" + "en" +
                "&sn=" + RunTime.getValue("clientid") +
                "&ch=" + RunTime.getValue("channel_id") +
                "&fr=android" +
                "&mi=" + model +
                "&nt=" + RunTime.getValue("network_type") +
                "&ss=" + screen +
                "&ve=" + RunTime.getValue("app_ver");
        return url;
    }

    /**
     * Runtime permissions exist only from API 23, so older devices skip the check and count as
     * permitted. If the check fails, nothing is started here.
     */
    private void goRecord() {
        PermissionHelper helper = new PermissionHelper(getActivity());
        boolean isCamerPermit = true;
        if (Build.VERSION.SDK_INT >= 23) {
            isCamerPermit = helper.checkPermissions();
        }
        if (isCamerPermit) {
            startActivity(new Intent(getContext(), VideoRecordActivity.class));
        }
    }

    /**
     * Attaches the listener to the child of contentView with the given id through ViewUtils.
     */
    private void bindClick(int id, View.OnClickListener onClickListener) {
        ViewUtils.setChildClickListener(contentView, id, onClickListener);
    }

    /**
     * Creates the fragment by reflection, so the class needs an accessible no-argument
     * constructor; reflection errors are printed and no transaction runs. Nothing happens unless
     * the context is a FragmentActivity. The transaction replaces the activity content and is
     * added to the back stack under tag, so Back restores the previous content.
     */
    private void jumpFragment(String tag, Class<? extends Fragment> fragmentClazz) {
        try {
            Context context = getContext();
            if (context instanceof FragmentActivity) {
                ((FragmentActivity) context).getSupportFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, fragmentClazz.newInstance())
                        .addToBackStack(tag)
                        .commit();
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        }
    }

    private void getOnlineConfig() {
    }

    /**
     * Ticks every 2 seconds with values 0, 1, 2 and so on, logging each one. The stream is bound
     * to ON_DESTROY twice, through an RxLifecycle provider and through UntilEventBinder, and
     * whichever sees the event first ends it. The Disposable from subscribe is discarded, hence
     * the CheckResult suppression, so only these bindings stop the timer.
     */
    @SuppressLint("CheckResult")
    private void testLifeCycle() {

        LifecycleProvider<Lifecycle.Event> lifecycleProvider = AndroidLifecycle.createLifecycleProvider(this);
        // interval emits on RxJava's computation scheduler, so the log calls run off the main
        // thread.
        io.reactivex.Observable.interval(2L, TimeUnit.SECONDS) //定时器
                .compose(lifecycleProvider.<Long>bindUntilEvent(Lifecycle.Event.ON_DESTROY))
                .compose(UntilEventBinder.<Long>bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(new Consumer<Long>() {

                    @Override
                    public void accept(Long aLong) throws Exception {
                        DebugLog.debug(TAG, "testLifeCycle " + aLong);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        DebugLog.error(throwable.getMessage());
                    }
                });
    }

    /**
     * Starts the user-detail request for the current uid, then ties the returned Call to
     * ON_DESTROY. The request is therefore canceled if the fragment is destroyed before it
     * completes.
     */
    private void testOKHttpLifecycle() {
        Call<BaseDataApiModel<ServerCardModel>> call = MGHttpManager.getInstance().enqueueUserDetail(UserManager.getCurrentUid(), new MGHttpCallback() {
            @Override
            public void handleResponse(Object model) {
                // The model arrives untyped and is cast here. onServerCardLoaded then expects both
                // its data and user to be non-null.
                onServerCardLoaded((BaseDataApiModel) model);
            }

            public void onServerCardLoaded(BaseDataApiModel<ServerCardModel> model) {
                User user = model.getData().getUser();
                DebugLog.debug("zyb", "handleResponse :" + user.getUid() + "," + user.getNickname());
            }

            @Override
            public void onResponseFail(Throwable throwable) {
                DebugLog.debug("zyb", "onResponseFail :" + Log.getStackTraceString(throwable));
            }
        });
        // A new OKHtpLifecycle is created per call, so each request gets its own lifecycle
        // subscription.
        OKHtpLifecycle.create(this).disposeWhenCall(call, Lifecycle.Event.ON_DESTROY);
    }

    /**
     * Logs upload events. Start and progress include the upload id, the other states log a fixed
     * message, and deletion is ignored.
     */
    private IUploadObserver iUploadObserver = new IUploadObserver() {
        @Override
        public void onStart(UploadBean uploadBean) {
            Log.e("UploadTask", "onStart: uploadId:" + uploadBean.uploadId);
        }

        @Override
        public void onFinished(UploadBean uploadBean) {
            Log.e("UploadTask", "onFinished" );

        }

        @Override
        public void onProgress(UploadBean uploadBean) {
            Log.e("UploadTask", "uploadId:"+uploadBean.uploadId+" onProgress:" + uploadBean.uploadProgress);
        }

        @Override
        public void onError(UploadBean uploadBean, DraftVideoInfo draftVideoInfo) {
            Log.e("UploadTask", "onError");
        }

        @Override
        public void onInterrupted(UploadBean uploadBean) {
            Log.e("UploadTask", "onInterrupted");

        }

        @Override
        public void onDelete(UploadBean uploadBean) {

        }
    };
}
