/*
 * A bottom popup offers two rows, change music and delete music, plus a cancel row that the base
 * dialog builds with a localized label. initContent inflates the given layout into contentList and
 * wires each row. Each action row calls an optional listener and then dismisses the dialog.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.ali.android.R;

/**
 * 更换或删除音乐 弹框
 *
 */
public class ChangeMusicDialog extends BottomPopupDialog {
    private OnChangeMusicListener mMusicListener;

    /**
     * create change music pop dialog
     *
     * @param context     context
     * @param layout      layout
     * @param listener    OnChangeMusicListener
     */
    public ChangeMusicDialog(Context context, int layout,  OnChangeMusicListener listener) {
        super(context, null, layout, context.getString(R.string.video_detail_cancel));
        // The click handlers read this field only when a row is clicked. A null listener just
        // skips the callback, and the dialog still dismisses.
        this.mMusicListener = listener;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initContent(int layout) {
        // The layout is inflated with contentList as the parent for layout params but is not
        // attached yet. It is added at the end, after every click listener is set.
        View root = LayoutInflater.from(getContext()).inflate(layout, contentList, false);
        root.findViewById(R.id.change_music_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMusicListener != null) {
                    mMusicListener.onChangeMusic();
                }
                dismiss();
            }
        });

        root.findViewById(R.id.delete_music_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMusicListener != null) {
                    mMusicListener.onDeleteMusic();
                }
                dismiss();
            }
        });

        // tailView is the cancel row from the base dialog. It gets a dark text colour and only
        // dismisses, with no listener call.
        tailView.setTextColor(Color.parseColor("#FF2C2C2C"));
        tailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        contentList.addView(root);
    }

    public interface OnChangeMusicListener {
        void onChangeMusic();

        void onDeleteMusic();
    }
}
