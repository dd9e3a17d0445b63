/*
 * Receives the current media folder list and the current selected media list pushed by a subject.
 */
package com.ali.android.record.listener;

import com.ali.android.record.bean.LocalMedia;
import com.ali.android.record.manager.LocalMediaFolder;

import java.util.List;

public interface ObserverListener {
    void observerUpFoldersData(List<LocalMediaFolder> folderList);
    void observerUpSelectsData(List<LocalMedia> selectedLocalMediaList);
}
