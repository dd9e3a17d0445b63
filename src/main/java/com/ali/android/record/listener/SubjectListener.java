/*
 * Keeps observers, added and removed, and pushes folder lists or selected-media lists to them.
 */
package com.ali.android.record.listener;

import com.ali.android.record.bean.LocalMedia;
import com.ali.android.record.manager.LocalMediaFolder;

import java.util.List;

public interface SubjectListener {
    void add(ObserverListener observer);

    void remove(ObserverListener observer);

    void notifyFolderObserver(List<LocalMediaFolder> folderList);

    void notifySelectLocalMediaObserver(List<LocalMedia> selectedLocalMediaList);
}
