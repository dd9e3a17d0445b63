/*
 * The constructor inflates the layout, pins the transparent window to the top and attaches a
 * SharePlatformAdapter to a horizontal RecyclerView. bindVideo then fills both halves: it loads
 * the poster through Glide and takes the row from SharePlatformProvider for DIALOG_TOP. Calling
 * bindVideo again replaces the poster and the whole list.
 */
package com.calbenor.android.manager.share.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.calbenor.android.manager.share.ShareContent;
import com.calbenor.android.manager.share.ShareHelper;
import com.calbenor.android.manager.share.SharePlatformAdapter;
import com.calbenor.android.manager.share.SharePlatformProvider;
import com.calbenor.android.manager.share.menu.ShareItem;

/**
 * Share menu at the top of the screen: the video's poster beside a row of share platforms.
 * Tapping a platform shares and closes it; tapping the poster goes to the listener.
 */
public class ShareTopDialog extends Dialog {

    private final ImageView posterView;
    private final SharePlatformAdapter<ShareContent> shareAdapter;

    public ShareTopDialog(@NonNull Context context) {
        super(context, R.style.DialogTransparent);
        setContentView(R.layout.share_dialog_top);
        setCancelable(true);
        getWindow().setGravity(Gravity.TOP);

        posterView = findViewById(R.id.iv_share_poster);
        RecyclerView shareRecycler = findViewById(R.id.recycler_view_share);
        shareAdapter = new SharePlatformAdapter<>(context);
        shareRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        shareRecycler.setAdapter(shareAdapter);
        // The click handler only dismisses the dialog and does nothing with the item or its
        // position.
        shareAdapter.setOnItemClickListener(this::onShareItemClick);
    }

    private void onShareItemClick(View v, ShareItem shareItem, int position) {
        // Dismisses only while showing, so a click that arrives after the dialog has closed does
        // nothing.
        if (isShowing()) {
            dismiss();
        }
    }

    public void setPosterClickListener(View.OnClickListener listener) {
        // The poster has no listener unless this is called, so until then tapping it does nothing.
        posterView.setOnClickListener(listener);
    }

    public void bindVideo(ShareContent shareContent) {
        Glide.with(getContext()).load(shareContent.getIconUrl()).into(posterView);
        shareAdapter.setItems(SharePlatformProvider.buildShareActions(shareContent, ShareHelper.ActionFrom.DIALOG_TOP));
    }
}
