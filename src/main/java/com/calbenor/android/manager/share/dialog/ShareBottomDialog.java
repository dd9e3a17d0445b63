/*
 * Shows a bottom sheet with two horizontal rows: share platforms, and functions made of copy-link
 * plus video actions. After construction the caller fills the rows through showShareData or
 * showFunctionData. For a private video the share row and divider are hidden, and a hint that
 * opens editing through EditItem is shown instead. Item clicks in either row only dismiss the
 * dialog in this code. The window width comes from the "screen_width" runtime value when it parses
 * as an integer.
 */
package com.calbenor.android.manager.share.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ali.android.record.ui.widget.SpaceItemDecoration;
import com.alibaba.vaka.video.R;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.base.play.VideoState;
import com.calbenor.android.manager.share.ShareContent;
import com.calbenor.android.manager.share.ShareHelper;
import com.calbenor.android.manager.share.SharePlatformAdapter;
import com.calbenor.android.manager.share.SharePlatformProvider;
import com.calbenor.android.manager.share.menu.EditItem;
import com.calbenor.android.manager.share.menu.PlatformShareItem;
import com.calbenor.android.manager.share.menu.ShareItem;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.DrawableUtil;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.widget.ThemeDrawables;

import java.util.ArrayList;
import java.util.List;

public class ShareBottomDialog extends Dialog {

    private Context context;

    private RecyclerView shareRecycler;
    private RecyclerView functionRecycler;
    private View VGap;
    /**
     * Hint shown instead of the share row for private videos; its click opens editing.
     */
    private View layoutPrivateHint;

    private SharePlatformAdapter<ShareContent> shareAdapter;
    private SharePlatformAdapter functionAdapter;

    @SuppressLint("ClickableViewAccessibility")
    public ShareBottomDialog(@NonNull Context context) {
        super(context, R.style.DialogTransparent);
        this.context = context;
        setContentView(R.layout.ugc_share_dialog);
        setCancelable(true);

        View viewLayout = findViewById(com.ali.android.R.id.ll_layout);
        int radius = ScreenUtils.dpToPx(10.0F);
        viewLayout.setBackground(DrawableUtil.createRoundRectDrawable(0xffffffff,
            new float[]{radius, radius, 0, 0}));

        shareRecycler = findViewById(R.id.recycler_view_share);
        functionRecycler = findViewById(R.id.recycler_view_function);
        VGap = findViewById(com.ali.android.R.id.view_divider);
        layoutPrivateHint = findViewById(R.id.layout_private);

        shareAdapter = new SharePlatformAdapter<>(context);
        shareRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        shareRecycler.setAdapter(shareAdapter);
        shareRecycler.addItemDecoration(createSpaceDecoration());
        // Both row listeners only close the dialog; the item and position they receive are not
        // used here.
        shareAdapter.setOnItemClickListener(this::onShareItemClick);

        functionAdapter = new SharePlatformAdapter<>(context);
        functionRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        functionRecycler.setAdapter(functionAdapter);
        functionRecycler.addItemDecoration(createSpaceDecoration());
        functionAdapter.setOnItemClickListener(this::onFunctionItemClick);

        Window window = getWindow();
        // A null or empty value leaves the default width. A non-numeric value throws inside the
        // try and is only printed, also leaving the default. A value such as "1080" sets the width
        // to 1080.
        String screenW = RunTime.getValue("screen_width");

        if (!TextUtils.isEmpty(screenW)) {
            try {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = Integer.valueOf(screenW);
                window.setAttributes(layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Anchors the sheet to the bottom and pairs it with the bottom slide animation.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.DialogBottomAnim);
    }

    private void onShareItemClick(View v, ShareItem shareItem, int position) {
        // The isShowing check skips dismiss when the dialog is not on screen.
        if (isShowing()) {
            dismiss();
        }
    }

    private void onFunctionItemClick(View v, ShareItem shareItem, int position) {
        if (isShowing()) {
            dismiss();
        }
    }

    public void showShareData(ShareContent shareContent, MGVideoInfo model) {
        // In the private branch the share adapter is not refilled, so it keeps any earlier items
        // while hidden.
        if (VideoState.isPrivateVideo(model)) {
            shareRecycler.setVisibility(View.GONE);
            VGap.setVisibility(View.GONE);
            layoutPrivateHint.setVisibility(View.VISIBLE);
            layoutPrivateHint.setBackground(ThemeDrawables.createGradientDrawable(AppHolder.getContext(),
                ScreenUtils.dpToPx(25.0F)));
            layoutPrivateHint.setOnClickListener(v -> onPrivateClick(model, v));
        } else {
            shareRecycler.setVisibility(View.VISIBLE);
            VGap.setVisibility(View.VISIBLE);
            layoutPrivateHint.setVisibility(View.GONE);
            // Share actions are built with the DIALOG_BOTTOM origin.
            shareAdapter.setItems(SharePlatformProvider.buildShareActions(shareContent, ShareHelper.ActionFrom.DIALOG_BOTTOM));
        }
        // A public video gets copy-link first, followed by the video actions; a private video gets
        // only the video actions, since its link is not offered.
        List<ShareItem> functionItems = new ArrayList<>();
        if (!VideoState.isPrivateVideo(model)) {
            functionItems.add(new PlatformShareItem(shareContent, ShareHelper.PlatformType.COPY_LINK));
        }
        functionItems.addAll(SharePlatformProvider.buildVideoActions(model));
        functionAdapter.setItems(functionItems);
    }

    /**
     * Runs the edit action with this dialog's context before closing.
     */
    private void onPrivateClick(MGVideoInfo model, View v) {
        EditItem editItem = new EditItem(model);
        editItem.onClick(context, model);
        if (isShowing()) {
            dismiss();
        }
    }


    /**
     * Leaves row visibility untouched, so after showShareData for a private video the share row
     * stays hidden. The function row gets only copy-link.
     */
    public void showFunctionData(ShareContent shareContent) {
        shareAdapter.setItems(SharePlatformProvider.buildShareActions(shareContent, ShareHelper.ActionFrom.DIALOG_BOTTOM));
        List<ShareItem> functionItems = new ArrayList<>();
        functionItems.add(new PlatformShareItem(shareContent, ShareHelper.PlatformType.COPY_LINK));
        functionAdapter.setItems(functionItems);
    }

    private RecyclerView.ItemDecoration createSpaceDecoration() {
        // Converted to pixels once and captured by the lambda, which returns it for every
        // position.
        int space = ScreenUtils.dpToPx(5.0F);
        // Every item gets the same fixed spacing
        return new SpaceItemDecoration(Color.WHITE, 4, (position, itemCount, spanCount) -> space);
    }



}
