/*
 * Callbacks a music tab host implements; MusicTagAdapter uses onMusicClassShowEvent to report
 * which tag was tapped.
 */
package com.ali.android.record.ui.fragment;

import android.content.Intent;

import com.ali.android.record.bean.BgMusicTag;
import com.ali.android.record.bean.NamedIndexHolder;

public interface IMusicTabContainer {
    void onMusicClassShowEvent(BgMusicTag tag);
    void onMusicSearchShowEvent(NamedIndexHolder nConfigs);
    void onSelectBGM(Intent data);
    void enterSearch();
    void exitSearch();
    boolean onBackPressed();
}
