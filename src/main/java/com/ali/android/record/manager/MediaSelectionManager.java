/*
 * Keeps one process-wide list of selected media and a list of observers. Selection is keyed by
 * source path, so adding a second item with an equal path is ignored, and removal deletes the
 * entry whose path matches rather than the same object. The notify methods push folder or
 * selection lists to every registered observer in registration order.
 */
package com.ali.android.record.manager;

import com.ali.android.record.bean.LocalMedia;
import com.ali.android.record.listener.ObserverListener;
import com.ali.android.record.listener.SubjectListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * MediaSelectionManager — singleton manager for media selection state.
 *
 * <p>Holds the selected media list. Implements {@link SubjectListener} to notify
 * observers when folder data or selection changes occur.</p>
 */
public class MediaSelectionManager implements SubjectListener {
    private static volatile MediaSelectionManager manager;
    private List<ObserverListener> observers = new ArrayList<>();
    private List<LocalMedia> allMedia = new ArrayList<>();
    private List<LocalMedia> selectedMedia = new ArrayList<>();
    private List<LocalMedia> previewMedia = new ArrayList<>();

    private MediaSelectionManager() {
    }

    /**
     * Double-checked locking on the volatile field creates a single instance on first use.
     */
    public static MediaSelectionManager getInstance() {
        if (manager == null) {
            synchronized (MediaSelectionManager.class) {
                if (manager == null) {
                    manager = new MediaSelectionManager();
                }
            }
        }
        return manager;
    }

    /**
     * A linear scan over the current selection; stored items must have a non-null source path for
     * the comparison to work.
     */
    public void addSelectedMedia(LocalMedia media) {
        for (LocalMedia item : selectedMedia) {
            if (item.getSourcePath().equals(media.getSourcePath())) {
                return;
            }
        }
        selectedMedia.add(media);
    }

    public void removeSelectedMedia(LocalMedia media) {
        Iterator<LocalMedia> it = selectedMedia.iterator();
        while (it.hasNext()) {
            LocalMedia item = it.next();
            if (item.getSourcePath().equals(media.getSourcePath())) {
                // Only the first match is removed, which is enough because addSelectedMedia never
                // stores two items with the same path.
                it.remove();
                return;
            }
        }
    }

    @Override
    public void add(ObserverListener listener) {
        observers.add(listener);
    }

    @Override
    public void notifyFolderObserver(List<LocalMediaFolder> mediaFolders) {
        for (ObserverListener observer : observers) {
            observer.observerUpFoldersData(mediaFolders);
        }
    }

    @Override
    public void notifySelectLocalMediaObserver(List<LocalMedia> media) {
        for (ObserverListener observer : observers) {
            observer.observerUpSelectsData(media);
        }
    }

    @Override
    public void remove(ObserverListener listener) {
        // Removing an observer that was never added does nothing.
        if (observers.contains(listener)) {
            observers.remove(listener);
        }
    }
}
