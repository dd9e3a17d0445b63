/*
 * Inflates the music title layout into this RelativeLayout and keeps the title TextView found in
 * it, so callers change the title through setMusicTitle instead of searching the layout. All three
 * constructors call init, which does not read attrs or defStyleAttr.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.android.R;

public class MusicTextView extends RelativeLayout {

    /**
     * Used only during init.
     */
    private LayoutInflater mInflater;
    private TextView mMusicTitle;

    public MusicTextView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MusicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MusicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.layout_record_music_textview, this, true);

        mMusicTitle = (TextView)findViewById(R.id.ugc_record_music_title);

    }

    /**
     * Does nothing if mMusicTitle was not found in the inflated layout.
     */
    public void setMusicTitle(String title) {

        if (mMusicTitle != null) {
            mMusicTitle.setText(title);
        }
    }
}
