/*
 * Lets the user choose who may comment (everyone, followers or followed accounts) and keeps that
 * choice in step with the server. On creation and on each new intent, loadState shows the cached
 * preference at once, then fetchPrivacy asks the server, whose answer overwrites both the cache
 * and the check marks. A tap repaints the check marks immediately and sends updatePrivacy. The
 * isUpdating flag is set on each tap and cleared when a fetch starts, so a fetch result arriving
 * after a tap is dropped and cannot undo the user's choice.
 */
package com.calbenor.android.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseFragmentActivity;
import com.calbenor.android.entity.setting.PrivacyResponse;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.ui.widgets.header.HeaderView;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;

public class CommentSettingActivity extends BaseFragmentActivity implements View.OnClickListener {

    private static final String TAG = "CommentSettingActivity";

    /**
     * Preference key that caches the last known setting, stored as one of the three codes below.
     */
    private static final String KEY_COMMENT_SETTING_STATE = "comment_setting_state";
    /**
     * The same codes are sent to and read back from the server's commentPrivacy value; FOLLOWED
     * (1) pairs with allowFollowedView and FOLLOWER (2) with allowFollowerView.
     */
    private static final int COMMENT_SETTING_ALL = 0;
    private static final int COMMENT_SETTING_FOLLOWED = 1;
    private static final int COMMENT_SETTING_FOLLOWER = 2;

    private TextView allowAllView;
    private TextView allowFollowerView;
    private TextView allowFollowedView;

    /**
     * True from a tap until the next fetchPrivacy starts; while it is true, fetched server values
     * are ignored.
     */
    private boolean isUpdating = false;
    /**
     * current selected item tag
     */
    private int selectedPrivacy = -1;
    /**
     * Set only when the server confirms the value chosen last, and cleared on every onResume.
     */
    private boolean hasUpdated = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_setting_activity);

        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hasUpdated = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        checkUpdated();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent refreshes from the cache and the server, the same as first creation.
        loadState();
    }


    private void setupViews() {
        setupTitle();
        bindViews();
        loadState();
    }

    private void setupTitle() {
        HeaderView view = (HeaderView)findViewById(R.id.comment_setting_title);
        view.setTitle(getString(com.calbenor.base.R.string.comment_setting_title));
        view.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdated();
                finish();
            }
        });
    }

    private void bindViews() {
        allowAllView = (TextView) findViewById(R.id.comment_allow_all);
        allowFollowerView = (TextView) findViewById(R.id.comment_allow_follower);
        allowFollowedView = (TextView) findViewById(R.id.comment_allow_followed);

        allowAllView.setOnClickListener(this);
        allowFollowerView.setOnClickListener(this);
        allowFollowedView.setOnClickListener(this);
    }

    private void loadState() {
        // A missing key returns -1, which falls back to ALL, so a fresh install shows "everyone"
        // until the server answers.
        int state = SharedPrefsUtils.getInt(KEY_COMMENT_SETTING_STATE, -1);
        if (state == -1) {
            state = COMMENT_SETTING_ALL;
        }
        applyState(state);
        fetchPrivacy();
    }

    /**
     * Only repaints the check marks. An unknown value such as 3 is logged and leaves the current
     * marks as they were.
     */
    private void applyState(int state) {
        switch (state) {
            case COMMENT_SETTING_ALL:
                allowAllView.setCompoundDrawables(getSelectedDrawable(), null, null, null);
                allowFollowerView.setCompoundDrawables(getUnselectedDrawable(), null, null, null);
                allowFollowedView.setCompoundDrawables(getUnselectedDrawable(), null, null, null);
                break;
            case COMMENT_SETTING_FOLLOWED:
                allowAllView.setCompoundDrawables(getUnselectedDrawable(), null, null, null);
                allowFollowerView.setCompoundDrawables(getUnselectedDrawable(), null, null, null);
                allowFollowedView.setCompoundDrawables(getSelectedDrawable(), null, null, null);
                break;
            case COMMENT_SETTING_FOLLOWER:
                allowAllView.setCompoundDrawables(getUnselectedDrawable(), null, null, null);
                allowFollowerView.setCompoundDrawables(getSelectedDrawable(), null, null, null);
                allowFollowedView.setCompoundDrawables(getUnselectedDrawable(), null, null, null);
                break;
            default:
                Log.d(TAG, "state invalid " + state);
                break;
        }
    }

    private Drawable selectedDrawable;
    private Drawable unselectedDrawable;

    /**
     * Loads the check-mark drawable once and reuses it. setCompoundDrawables draws with the
     * drawable's existing bounds, so the 24 dp square must be set before first use.
     */
    private Drawable getSelectedDrawable() {
        if (null == selectedDrawable) {
            selectedDrawable = getResources().getDrawable(R.drawable.setting_selected);
            selectedDrawable.setBounds(0, 0, ScreenUtils.dpToPx(24), ScreenUtils.dpToPx(24));
        }
        return selectedDrawable;
    }

    /**
     * Same lazy cache for the empty-mark drawable.
     */
    private Drawable getUnselectedDrawable() {
        if (null == unselectedDrawable) {
            unselectedDrawable = getResources().getDrawable(R.drawable.setting_unselected);
            unselectedDrawable.setBounds(0, 0, ScreenUtils.dpToPx(24), ScreenUtils.dpToPx(24));
        }
        return unselectedDrawable;
    }

    @Override
    public void onClick(View v) {
        // Stays -1 for an unrecognised view id, and updatePrivacy then sends nothing.
        int state = -1;
        // Set before the request goes out, so any fetch response still in flight is discarded.
        isUpdating = true;
        switch (v.getId()) {
            case R.id.comment_allow_all:
                state = COMMENT_SETTING_ALL;
                selectAllState();
                break;
            case R.id.comment_allow_follower:
                state = COMMENT_SETTING_FOLLOWER;
                selectFollowerState();
                break;
            case R.id.comment_allow_followed:
                state = COMMENT_SETTING_FOLLOWED;
                selectFollowedState();
                break;
            default:
                break;
        }
        updatePrivacy(state);
    }

    private void selectFollowedState() {
        allowAllView.setCompoundDrawables(getUnselectedDrawable(), null, null, null);
        allowFollowerView.setCompoundDrawables(getUnselectedDrawable(), null, null, null);
        allowFollowedView.setCompoundDrawables(getSelectedDrawable(), null, null, null);
    }

    private void selectAllState() {
        allowAllView.setCompoundDrawables(getSelectedDrawable(), null, null, null);
        allowFollowerView.setCompoundDrawables(getUnselectedDrawable(), null, null, null);
        allowFollowedView.setCompoundDrawables(getUnselectedDrawable(), null, null, null);
    }

    private void selectFollowerState() {
        allowAllView.setCompoundDrawables(getUnselectedDrawable(), null, null, null);
        allowFollowerView.setCompoundDrawables(getSelectedDrawable(), null, null, null);
        allowFollowedView.setCompoundDrawables(getUnselectedDrawable(), null, null, null);
    }

    /**
     * 拉取服务器设置
     */
    private void fetchPrivacy() {
        // Clearing the flag here lets server values be accepted again until the next tap.
        isUpdating = false;
        MGHttpManager.getInstance().fetchPrivacy(new MGHttpCallback<PrivacyResponse>() {
            @Override
            public void handleResponse(PrivacyResponse response) {
                onPrivacyFetched(response);
            }

            public void onPrivacyFetched(PrivacyResponse response) {
                // A tap made since this fetch started takes precedence over the server's older
                // value.
                if (isUpdating) {
                    return ;
                }
                if (response != null
                        && 0 == response.getStatus()
                        && null != response.getData()) {
                    final int state = response.getData().getCommentPrivacy();
                    SharedPrefsUtils.putInt(KEY_COMMENT_SETTING_STATE, state);
                    // The cache is written inside the callback, but the check marks are repainted
                    // through AppHolder.post rather than directly from the callback.
                    AppHolder.post(() -> applyFetchedState(state));
                }
            }

            private void applyFetchedState(int state) {
                applyState(state);
            }

            @Override
            public void onResponseFail(Throwable e) {
                DebugLog.error(TAG, e.getLocalizedMessage());
            }
        });
    }

    /**
     * 更改设置
     */
    private void updatePrivacy(int type) {
        if (type != -1) {
            // Remembers the latest choice so that replies to earlier taps can be told apart.
            selectedPrivacy = type;
            MGHttpManager.getInstance().setPrivacy(type, new MGHttpCallback<PrivacyResponse>() {
                @Override
                public void handleResponse(PrivacyResponse response) {
                    onPrivacyUpdated(response);
                }

                public void onPrivacyUpdated(PrivacyResponse response) {
                    if (response != null
                            && 0 == response.getStatus()
                            && null != response.getData()) {
                        final int state = response.getData().getCommentPrivacy();
                        // The reply must echo the latest choice. After taps on "all" then
                        // "followers", a late reply of 0 to the first request is not cached; only
                        // the reply of 2 is stored and marks the update.
                        if (state == selectedPrivacy) {
                            SharedPrefsUtils.putInt(KEY_COMMENT_SETTING_STATE, state);
                            hasUpdated = true;
                        }
                    }
                }

                @Override
                public void onResponseFail(Throwable e) {
                    // On failure the check marks keep showing the tapped choice, while the cached
                    // preference still holds the previous value, which loadState would show next
                    // time.
                    Toast.makeText(CommentSettingActivity.this, "Network error, update fail", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void checkUpdated() {
        if (hasUpdated) {
        }
    }
}
