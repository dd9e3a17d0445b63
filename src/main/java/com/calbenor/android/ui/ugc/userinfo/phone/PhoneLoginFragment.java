/*
 * Runs phone-number login with a verification code: the user enters a country code, phone number
 * and code, and PhoneLoginViewModel sends the code and performs the login. Each text change is
 * pushed to the view model, which answers through LiveData that enables the buttons, fills in the
 * country code, drives the send-button countdown, shows or dismisses a loading dialog, posts
 * toasts and delivers the logged-in user. A user flagged as needing profile changes goes to
 * profile editing first, and login completes when that screen returns. Views are wired in
 * onViewCreated, but the view model is only fetched in onActivityCreated and is read when a
 * listener fires.
 */
package com.calbenor.android.ui.ugc.userinfo.phone;

import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.vaka.video.R;
import com.calbenor.android.core.manager.DialogManager;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.user.PhoneLoginViewModel;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.ui.widgets.header.HeaderView;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.fragment.BaseFragment;
import com.calbenor.base.util.KeyboardUtils;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.widget.ThemeDrawables;

public class PhoneLoginFragment extends BaseFragment {
    private static final String TAG = "Phone-Login";

    private HeaderView mHeaderView;
    private EditText mEtPhone;
    private EditText mEtCountryCode;
    private Button mBtnSendCode;
    private EditText mEtCode;
    private Button mBtnLogin;
    /**
     * The same value is used to start profile editing and to recognise its result in
     * onActivityResult.
     */
    public static final int REQUEST_CODE = 1111;

    /**
     * Kept in a field because the status observer creates it on one status value and dismisses it
     * on a later one.
     */
    private Dialog mLoadingDialog;
    PhoneLoginViewModel mPhoneLoginViewModel;

    public static PhoneLoginFragment newInstance() {
        return new PhoneLoginFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeaderView = view.findViewById(R.id.header_view);
        mEtPhone = view.findViewById(R.id.et_phone);
        mEtCountryCode = view.findViewById(R.id.et_country_code);
        mBtnSendCode = view.findViewById(R.id.btn_send_code);
        mEtCode = view.findViewById(R.id.et_code);
        mBtnLogin = view.findViewById(R.id.btn_login);

        mEtPhone.requestFocus();
        // Focus is requested at once, but the keyboard call is posted to run 100 ms later, after
        // this method has returned.
        AppHolder.postDelayed(() -> {
            KeyboardUtils.showSoftInput2(mEtPhone, getContext());
        },100L);
        mHeaderView.setDividerVisible(true);
        mHeaderView.setTitleRes(com.calbenor.base.R.string.title_login_phone);
        // Finishes the activity and also cancels the login in the view model, so a login still in
        // progress does not complete after the user leaves.
        mHeaderView.setBackClickListener(v -> {
            if (getActivity() != null){
                getActivity().finish();
                mPhoneLoginViewModel.cancelLogin();
            }
        });
        mBtnSendCode.setBackground(ThemeDrawables.createStateDrawable(getContext(), ScreenUtils.dpToPx(25.0F), 127));
        mBtnLogin.setBackground(ThemeDrawables.createStateDrawable(getContext(), ScreenUtils.dpToPx(25.0F), 127));
        // The click listeners read mPhoneLoginViewModel only when clicked, so they can be attached
        // here even though the view model is assigned later in onActivityCreated.
        view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhoneLoginViewModel.loginWithPhone(getCountryCode(),getPhone(), getCode());
            }
        });
        mBtnSendCode.setOnClickListener(v -> {
            DebugLog.debug(TAG, "click send code btn");
            mPhoneLoginViewModel.sendVerificationCode(getCountryCode(),getPhone());
        });
        // All three fields share the same watcher type, so any edit to any field re-checks both
        // buttons against all three current values.
        mEtCode.addTextChangedListener(new PhoneInputWatcher());
        mEtPhone.addTextChangedListener(new PhoneInputWatcher());
        mEtCountryCode.addTextChangedListener(new PhoneInputWatcher());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to this fragment, so the view model and its countdown and status survive a
        // configuration change of the fragment.
        mPhoneLoginViewModel = ViewModelProviders.of(this).get(PhoneLoginViewModel.class);
        // Registering it as a lifecycle observer lets the view model react to this fragment's
        // lifecycle events on its own.
        getLifecycle().addObserver(mPhoneLoginViewModel);

        mPhoneLoginViewModel.loadCountries();
        mPhoneLoginViewModel.logPageView();
        mPhoneLoginViewModel.getSendCodeEnabled().observe(this, new Observer<Boolean>() {
                    @Override
                    public void onChanged(@Nullable Boolean enabled) {
                        setSendButtonEnabled(enabled);
                    }

                    private void setSendButtonEnabled(@Nullable Boolean enabled) {
                        // A null value leaves the button disabled rather than throwing on
                        // unboxing.
                        mBtnSendCode.setEnabled(null != enabled ? enabled : false);
                    }
                });
        mPhoneLoginViewModel.getLoginEnabled().observe(this, new Observer<Boolean>() {
                    @Override
                    public void onChanged(@Nullable Boolean enabled) {
                        setLoginButtonEnabled(enabled);
                    }

                    private void setLoginButtonEnabled(@Nullable Boolean enabled) {
                        mBtnLogin.setEnabled(null != enabled ? enabled : false);
                    }
                });
        mPhoneLoginViewModel.getCountryCode().observe(this, new Observer<String>() {
                    @Override
                    public void onChanged(@Nullable String countryCode) {
                        showCountryCode(countryCode);
                    }

                    private void showCountryCode(@Nullable String countryCode) {
                        // The code is wrapped by the login_phone_country_code format, and setText
                        // fires PhoneInputWatcher, so the button states are re-checked with the
                        // formatted text that getCountryCode later returns.
                        mEtCountryCode.setText(getString(com.calbenor.base.R.string.login_phone_country_code, countryCode));
                    }
                });
        mPhoneLoginViewModel.getCountdownText().observe(this, new Observer<String>() {
                    @Override
                    public void onChanged(@Nullable String text) {
                        setSendButtonText(text);
                    }

                    private void setSendButtonText(@Nullable String text) {
                        mBtnSendCode.setText(text);
                        // A countdown value of "0" is not shown; the button label goes back to the
                        // send-code text instead.
                        if ("0".equals(text)) {
                            mBtnSendCode.setText(com.calbenor.base.R.string.login_phone_send_code);
                        }
                    }
                });
        mPhoneLoginViewModel.getStatus().observe(this, new Observer<Integer>() {
                    @Override
                    public void onChanged(@Nullable Integer status) {
                        handleStatus(status);
                    }

                    private void handleStatus(@Nullable Integer status) {
                        if (null == status) {
                            return;
                        }
                        // Status 1 creates the loading dialog and stores it; status 2 or 3
                        // dismisses it only if it exists and is showing, and any other value is
                        // ignored.
                        if (1 == status) {
                            mLoadingDialog = DialogManager.createLoadingDialog(getActivity(), null);
                        } else if (2 == status || 3 == status) {
                            if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
                                mLoadingDialog.dismiss();
                            }
                        }
                    }
                });
        mPhoneLoginViewModel.getLoginUser().observe(this, new Observer<User>() {
                    @Override
                    public void onChanged(@Nullable User user) {
                        handleLoginUser(user);
                    }

                    private void handleLoginUser(@Nullable User user) {
                        // A null user skips profile editing and goes straight to loginSuccess;
                        // only a non-null user needing profile changes opens the editor, and login
                        // then completes in onActivityResult.
                        if ((user != null) && user.isNeedModifyProfile()) {
                            Navigation.openProfileEditForResult(getActivity(), REQUEST_CODE);
                        } else {
                            loginSuccess();
                        }
                    }
                });
        mPhoneLoginViewModel.getToastMessage().observe(this, new Observer<Integer>() {
                    @Override
                    public void onChanged(@Nullable Integer messageRes) {
                        showToast(messageRes);
                    }

                    private void showToast(@Nullable Integer messageRes) {
                        // The value is passed to ToastUtils as-is, including null.
                        ToastUtils.showShortToast(getContext(), messageRes);
                    }
                });
    }

    /**
     * Only afterTextChanged does anything; the other two callbacks are required by TextWatcher and
     * left empty.
     */
    private class PhoneInputWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            //修改后及时更新按钮状态
            mPhoneLoginViewModel.updateButtonStates(getCountryCode(),getPhone(), getCode());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.debug(TAG, "requestCode = " + requestCode + ",resultCode = " + resultCode);
        DebugLog.debug(TAG, "RESULT_OK = -1,RESULT_CANCELED = 0");
        // Any result from the profile editor completes login, whatever resultCode is, so
        // cancelling the editor still finishes this screen.
        if (REQUEST_CODE == requestCode) {
            loginSuccess();
        }
    }

    /**
     * Called by PhoneLoginActivity before its own back handling finishes the activity.
     */
    public void onBackPressed() {
        mPhoneLoginViewModel.cancelLogin();
    }

    /**
     * Each getter returns the field's current raw text, possibly empty, with no trimming or
     * checks; validation is left to the view model.
     */
    private String getPhone() {
        return mEtPhone.getText().toString();
    }

    private String getCode() {
        return mEtCode.getText().toString();
    }

    private String getCountryCode() {
        return mEtCountryCode.getText().toString();
    }

    /**
     * Reached both from the login-user observer and from the profile-edit result; the view model
     * is notified before the activity is finished.
     */
    private void loginSuccess() {
        mPhoneLoginViewModel.notifyLoginSuccess();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
