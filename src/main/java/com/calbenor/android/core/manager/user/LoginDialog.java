/*
 * Shows a full-screen login dialog with Google, Facebook, Twitter and phone buttons and a policy
 * checkbox, and passes the chosen login to UserLoginManager or to the phone-login screen.
 * getInstance keeps one shared dialog. Its private constructor inflates the layout and wires every
 * listener in initViews. Each login button logs its click, checks its preconditions in a fixed
 * order, sets loginStarted, starts the login and then dismisses. A dismiss while loginStarted is
 * still false reports onCancel to the callback. setCallback must be called before a button is
 * pressed, because the manager receives whatever mCallback holds at click time.
 */
package com.calbenor.android.core.manager.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.vaka.video.R;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.third.PlatformFactory;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.crypto.NetworkUtil;

/**
 * 全屏登录窗口
 */

public class LoginDialog extends Dialog {

    /**
     * Single shared dialog. getInstance returns the existing one whatever context is passed, unless
     * the activity it was built for is no longer alive.
     * dismiss clears it so the next call builds a dialog for the new activity.
     */
    private static LoginDialog instance;

    /**
     * The activity the dialog was built for. getInstance and show test whether it is still alive
     * before they reuse or show the dialog.
     */
    private Activity activity;

    private View contentView;

    /**
     * Set just before a login starts and never cleared, so the dismiss that follows a started
     * login does not report a cancel. Because dismiss clears the shared instance, the next
     * getInstance builds a new dialog where this flag starts false again.
     */
    private boolean loginStarted;

    /**
     * Read at click time and handed to UserLoginManager. It is also read in onDismissed, which
     * checks it for null.
     */
    private IUserAuthorizeCallback mCallback;

    private LoginDialog(@NonNull Context context) {
        super(context, R.style.LoginDialogFullscreen);
        // Only an activity context is accepted, because the dialog keeps the activity for its
        // liveness checks and passes it to every login flow.
        if (!(context instanceof Activity)) throw new IllegalArgumentException("UserLoginDialog need a activity context!");
        activity = (Activity) context;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        initViews();

        final Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.DialogBottomAnim);
        }
    }

    /**
     * Synchronized so that two callers cannot both build a dialog while instance is null or stale.
     */
    public static synchronized LoginDialog getInstance(Context context) {
        if (instance == null || !ActivityUtils.isActivityAlive(instance.activity))
            instance = new LoginDialog(context);
        return instance;
    }

    public void setCallback(IUserAuthorizeCallback callback) {
        this.mCallback = callback;
    }

    private void initViews() {
        contentView = LayoutInflater.from(activity).inflate(R.layout.layout_user_login, null);
        setContentView(contentView);

        // One manager per dialog, captured by the button lambdas, so its retry counters and start
        // times are shared by every login started from this dialog.
        final UserLoginManager mManager = new UserLoginManager();

        contentView.findViewById(R.id.btn_google).setOnClickListener(v -> {
            // All three values are gathered and logged before any check, so a blocked click is
            // still recorded. The checks then run in the order availability, policy, network, and
            // the first one that fails shows its toast and stops the click.
            boolean gpAvailable = PlatformFactory.getPlatform(PlatformFactory.Platform.GOOGLE, activity).isAvailable();
            boolean policyChecked = ((CheckBox) contentView.findViewById(R.id.cb_policy)).isChecked();
            boolean networkAvailable = NetworkUtil.isNetworkAvailable();

            ClickLogInfo info = new ClickLogInfo();
            info.setAction("login");
            info.setPage("dialog");
            info.putExtra("action_detail", "google");
            info.putExtra("gp_available", String.valueOf(gpAvailable));
            info.putExtra("policy", String.valueOf(policyChecked));
            info.putExtra("network", String.valueOf(networkAvailable));
            LogDispatcher.logClick(info);

            if (!gpAvailable){
                ToastUtils.showShortToast(activity, com.calbenor.base.R.string.login_google_not_installed);
                return;
            }
            if (!policyChecked){
                ToastUtils.showShortToast(activity, com.calbenor.base.R.string.login_check_policy_first);
                return;
            }
            if (!networkAvailable){
                Toast.makeText(activity, com.calbenor.base.R.string.g_network_error, Toast.LENGTH_SHORT).show();
                return;
            }

            // Must be set before dismiss, because onDismissed runs on dismissal and would
            // otherwise report a cancel for a login that has just started.
            loginStarted = true;
            logAuthAction("google");
            mManager.loginWithGoogle(activity, "login_land", mCallback);
            dismiss();
        });
        contentView.findViewById(R.id.btn_facebook).setOnClickListener(v -> {
            boolean policyChecked = ((CheckBox) contentView.findViewById(R.id.cb_policy)).isChecked();
            boolean networkAvailable = NetworkUtil.isNetworkAvailable();

            ClickLogInfo info = new ClickLogInfo();
            info.setAction("login");
            info.setPage("dialog");
            info.putExtra("action_detail", "facebook");
            info.putExtra("policy", String.valueOf(policyChecked));
            info.putExtra("network", String.valueOf(networkAvailable));
            LogDispatcher.logClick(info);

            if (!policyChecked){
                ToastUtils.showShortToast(activity, com.calbenor.base.R.string.login_check_policy_first);
                return;
            }
            if (!networkAvailable){
                Toast.makeText(activity, com.calbenor.base.R.string.g_network_error, Toast.LENGTH_SHORT).show();
                return;
            }

            loginStarted = true;
            logAuthAction("facebook");
            mManager.loginWithFacebook(activity, "login_land", mCallback);
            dismiss();
        });
        View twitter = contentView.findViewById(R.id.btn_twitter);
        // The Twitter button is hidden when the platform is unavailable while the dialog is being
        // built. The click handler checks availability again at click time.
        boolean twitterAvailable = PlatformFactory.getPlatform(PlatformFactory.Platform.TWITTER, activity).isAvailable();
        if (!twitterAvailable) {
            twitter.setVisibility(View.GONE);
        } else {
            twitter.setVisibility(View.VISIBLE);
        }
        twitter.setOnClickListener(v -> {
            boolean policyChecked = ((CheckBox) contentView.findViewById(R.id.cb_policy)).isChecked();
            boolean networkAvailable = NetworkUtil.isNetworkAvailable();

            ClickLogInfo info = new ClickLogInfo();
            info.setAction("login");
            info.setPage("dialog");
            info.putExtra("action_detail", "twitter");
            info.putExtra("policy", String.valueOf(policyChecked));
            info.putExtra("network", String.valueOf(networkAvailable));
            LogDispatcher.logClick(info);

            if (!PlatformFactory.getPlatform(PlatformFactory.Platform.TWITTER, activity).isAvailable()){
                ToastUtils.showShortToast(activity, com.calbenor.base.R.string.login_twitter_not_installed);
                return;
            }
            if (!policyChecked){
                ToastUtils.showShortToast(activity, com.calbenor.base.R.string.login_check_policy_first);
                return;
            }
            if (!networkAvailable){
                Toast.makeText(activity, com.calbenor.base.R.string.g_network_error, Toast.LENGTH_SHORT).show();
                return;
            }

            loginStarted = true;
            logAuthAction("twitter");
            mManager.loginWithTwitter(activity, "login_land", mCallback);
            dismiss();
        });

        View phone = contentView.findViewById(R.id.btn_phone);
        // The phone button is shown only when the stored switch equals 1. A missing value defaults
        // to 0 and hides it.
        boolean isShowPhone = SharedPrefsUtils.getInt("phone_login_switch", 0) == 1;
        phone.setVisibility(isShowPhone ? View.VISIBLE : View.GONE);
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other buttons, this click logs only action_detail and sends no
                // login_auth event.
                boolean policyChecked = ((CheckBox) contentView.findViewById(R.id.cb_policy)).isChecked();

                ClickLogInfo info = new ClickLogInfo();
                info.setAction("login");
                info.setPage("dialog");
                info.putExtra("action_detail", "phone");
                LogDispatcher.logClick(info);

                if (!policyChecked){
                    ToastUtils.showShortToast(activity, com.calbenor.base.R.string.login_check_policy_first);
                    return;
                }

                if (!NetworkUtil.isNetworkAvailable()) {
                    Toast.makeText(activity, com.calbenor.base.R.string.g_network_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Phone login moves to another screen and passes no callback, so setting this flag
                // only stops onDismissed from reporting a cancel.
                loginStarted = true;

                Navigation.openPhoneLogin(activity);
                dismiss();
            }
        });

        contentView.findViewById(R.id.btn_close).setOnClickListener(this::onCloseClick);

        // The handler looks for cb_policy inside the tapped view, so the checkbox must sit within
        // cb_policy_outter in the layout. performClick toggles it, which also fires
        // onPolicyChanged.
        contentView.findViewById(R.id.cb_policy_outter).setOnClickListener(LoginDialog::onPolicyOuterClick);

        setOnDismissListener(this::onDismissed);

        setupPolicyText(activity, contentView);
    }

    private void onDismissed(DialogInterface dialog) {
        // Reports a cancel for a close tap, a back press or an outside touch, all of which the
        // constructor allows, but not after any button has started a login.
        if (!loginStarted) {
            if (mCallback != null)
                mCallback.onCancel();
        }
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private static void onPolicyOuterClick(View v) {
        v.findViewById(R.id.cb_policy).performClick();
    }

    // 设置协议可点
    private void setupPolicyText(Context context, View contentView) {
        ((CheckBox) contentView.findViewById(R.id.cb_policy)).setOnCheckedChangeListener(LoginDialog::onPolicyChanged);

        TextView policyTextView = (TextView)contentView.findViewById(R.id.tv_policy);
        // The format receives the two link labels, and the first occurrence of each label in the
        // result marks its clickable range. For example, if the result were "Read Privacy and
        // Terms", the label "Privacy" would be found at index 5 with length 7 and would span 5 to
        // 12. Each label must appear in the formatted text, because indexOf returns -1 otherwise
        // and setSpan does not accept a negative start.
        String policyFormat = contentView.getContext().getResources().getString(com.calbenor.base.R.string.login_policy_describe);
        String privacyPolicy = contentView.getContext().getString(com.calbenor.base.R.string.login_policy);
        String term = contentView.getContext().getString(com.calbenor.base.R.string.login_policy_terms_of_use);
        String policyString = String.format(policyFormat, privacyPolicy, term);
        SpannableString spannableString = new SpannableString(policyString);
        ClickableSpan privacyPoicySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //点击事件处理

                ClickLogInfo info = new ClickLogInfo();
                info.setAction("privacy");
                info.setPage("dialog");
                LogDispatcher.logClick(info);

                Navigation.openWebView(context, "https://acme.example/privacy", context.getString(com.calbenor.base.R.string.privacy_setting_title));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true); //下划线
                ds.clearShadowLayer();
            }
        };

        ClickableSpan termSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                //点击事件处理

                ClickLogInfo info = new ClickLogInfo();
                info.setAction("use");
                info.setPage("dialog");
                LogDispatcher.logClick(info);

                Navigation.openWebView(context, "https://acme.example/terms", context.getString(com.calbenor.base.R.string.settings_about_terms_of_use));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true); //下划线
                ds.clearShadowLayer();
            }
        };
        // A transparent highlight colour, so tapping a link shows no highlight.
        int colorId = ContextCompat.getColor(context, android.R.color.transparent);
        int privacPolicyIndex = policyString.indexOf(privacyPolicy);
        spannableString.setSpan(privacyPoicySpan, privacPolicyIndex, privacPolicyIndex + privacyPolicy.length()
                ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int termPolicyIndex = policyString.indexOf(term);
        spannableString.setSpan(termSpan, termPolicyIndex, termPolicyIndex + term.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        policyTextView.setText(spannableString);
        // ClickableSpan.onClick only runs when the TextView has LinkMovementMethod as its movement
        // method.
        policyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        policyTextView.setHighlightColor(colorId);
    }

    private static void onPolicyChanged(CompoundButton buttonView, boolean isChecked) {
        ClickLogInfo info = new ClickLogInfo();
        info.setAction(isChecked ? "agree" : "disagree");
        info.setPage("dialog");
        LogDispatcher.logClick(info);
    }

    /**
     * contentView is set in initViews during construction, so this can be called on any instance
     * returned by getInstance.
     */
    public void setHeader(int icon, String des) {
        ((ImageView) contentView.findViewById(R.id.iv_login_icon)).setImageResource(icon);
        ((TextView) contentView.findViewById(R.id.tv_login_des)).setText(des);
    }

    @Override
    public void show() {
        // When the activity is gone, the dialog is not shown, and the shared instance is dropped
        // if it is this one, so the next getInstance builds a new dialog.
        if (!ActivityUtils.isActivityAlive(activity)) {
            if (instance == this) instance = null;
            return;
        }
        super.show();
        // The open event is logged only after super.show() and carries an empty action_detail.
        UserLoginManager.LoginLogBuilder.create().setActionDetail("").setAction("open").send();
    }

    @Override
    public void dismiss() {
        // Clears the shared instance whether or not it is this dialog, so the next getInstance
        // always builds a new one.
        super.dismiss();
        instance = null;
    }

    private void logAuthAction(String platform){
        // Logged only after every precondition has passed, which separates real login attempts
        // from raw button clicks.
        ClickLogInfo info = new ClickLogInfo();
        info.setAction("login_auth");
        info.setPage("dialog");
        info.putExtra("action_detail", platform);
        LogDispatcher.logClick(info);
    }

}
