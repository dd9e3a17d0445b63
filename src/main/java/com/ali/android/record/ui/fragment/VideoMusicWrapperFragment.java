/*
 * Hosts the music page as a plain fragment. newInstance creates it without arguments, and
 * onCreateView inflates fragment_video_music_wrapper without attaching it to the container.
 */
package com.ali.android.record.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ali.android.R;

/**
 * [ 音乐 ] 容器
 */

public class VideoMusicWrapperFragment extends Fragment{
    public static VideoMusicWrapperFragment newInstance() {
        return new VideoMusicWrapperFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_music_wrapper, container, false);
    }
}
