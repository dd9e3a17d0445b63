/*
 * Shows a rounded dialog offering up to two share platforms and a replay option. bindPlatforms
 * fills the two slots. Picking a platform sets platformChosen, runs that item's share action and
 * dismisses. Every dismissal, whether by replay, back or a platform, ends in onDismissed, which
 * calls Callback.onReplay unless a platform was chosen, so any exit other than a platform counts
 * as replay.
 */
package com.calbenor.android.manager.share.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.manager.share.menu.PlatformShareItem;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.DrawableUtil;
import com.calbenor.base.util.ScreenUtils;

public class ShareMiddleDialog extends Dialog {

    private TextView tvPlatformOne;
    private ImageView ivPlatformOne;
    private TextView tvPlatformTwo;
    private ImageView ivPlatformTwo;

    private Callback callback;
    /**
     * Never reset, so once a platform is picked, later dismissals of this same instance do not
     * report replay.
     */
    private boolean platformChosen;

    @SuppressLint("ClickableViewAccessibility")
    public ShareMiddleDialog(@NonNull Context context) {
        super(context, R.style.DialogTransparent);
        setContentView(R.layout.video_repeat_share_dialog);
        setCancelable(true);

        View viewLayout = findViewById(com.ali.android.R.id.ll_layout);
        int radius = ScreenUtils.dpToPx(28.0F);
        viewLayout.setBackground(DrawableUtil.createRoundRectDrawable(0xffffffff,
            new float[]{radius, radius, radius, radius}));

        tvPlatformOne = findViewById(R.id.tv_platform_first);
        ivPlatformOne = findViewById(R.id.iv_platform_first);

        tvPlatformTwo = findViewById(R.id.tv_platform_second);
        ivPlatformTwo = findViewById(R.id.iv_platform_second);

        findViewById(R.id.ll_share_replay).setOnClickListener(this::onReplayClick);
        // Registering on dismiss rather than on the replay button means back-key cancellation also
        // reaches the replay callback.
        setOnDismissListener(this::onDismissed);
    }

    /**
     * Replay only dismisses; the callback fires from onDismissed.
     */
    private void onReplayClick(View v) {
        dismiss();
    }

    private void onDismissed(DialogInterface dialog) {
        if (callback != null && !platformChosen) {
            callback.onReplay(this);
        }
    }

    public void bindPlatforms(PlatformShareItem one, PlatformShareItem two) {
        // A null first item binds nothing, and the second slot is left untouched as well.
        if (one == null) {
            return;
        }
        View firstPlatform = findViewById(R.id.ll_platform_one);
        tvPlatformOne.setText(one.getTitleRes());
        ivPlatformOne.setImageResource(one.getIconRes());
        // A platform whose package is not installed is disabled; it still gets the listener below,
        // but Android does not deliver clicks to disabled views.
        if (!ActivityUtils.isAppInstalled(AppHolder.getContext(), one.getPlatformType().pkgName)) {
            firstPlatform.setEnabled(false);
        }
        firstPlatform.setOnClickListener(v -> onFirstPlatformClick(one, v));

        View secondPlatform = findViewById(R.id.ll_platform_two);
        // With only one item, the second slot is hidden entirely.
        if (two == null) {
            secondPlatform.setVisibility(View.GONE);
        } else {
            tvPlatformTwo.setText(two.getTitleRes());
            ivPlatformTwo.setImageResource(two.getIconRes());
            if (!ActivityUtils.isAppInstalled(AppHolder.getContext(), two.getPlatformType().pkgName)) {
                secondPlatform.setEnabled(false);
            }
            secondPlatform.setOnClickListener(v -> onSecondPlatformClick(two, v));
        }
    }

    private void onFirstPlatformClick(PlatformShareItem item, View v) {
        // The flag must be set before dismiss, because dismiss runs onDismissed, which reads it.
        platformChosen = true;
        item.onClick(getContext(), item.item);
        dismiss();
    }

    private void onSecondPlatformClick(PlatformShareItem item, View v) {
        platformChosen = true;
        item.onClick(getContext(), item.item);
        dismiss();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Called with this dialog when it closes without a platform being chosen.
     */
    public interface Callback {
        void onReplay(DialogInterface dialog);
    }

}
