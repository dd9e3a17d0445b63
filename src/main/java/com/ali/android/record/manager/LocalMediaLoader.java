/*
 * Lists local images or videos from MediaStore through the support LoaderManager and hands
 * LocalMedia lists to a listener. The loader id equals the media type, 1 for images and 2 for
 * videos, and chooses the query. MediaCursorLoader parses the cursor on the loader's background
 * thread and keeps the result, which deliverCursor passes on in onLoadFinished. parseCursor skips
 * rows whose file path is empty or missing, and video rows without a positive duration, and closes
 * the cursor it is given. loadFromCursor applies the same parsing to a cursor obtained elsewhere.
 */
package com.ali.android.record.manager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.ali.android.record.bean.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalMediaLoader {

    private FragmentActivity activity;
    /**
     * The default of 1 is always overwritten by the constructor.
     */
    private int mediaType = 1;

    public LocalMediaLoader(FragmentActivity activity, int mediaType) {
        this.activity = activity;
        this.mediaType = mediaType;
    }

    public void load(LocalMediaLoadListener listener) {
        // only images (1) and videos (2) are loaded
        switch (mediaType) {
            // Any other type does nothing and the listener is never called.
            case 1:
            case 2:
                loadWithLoaderManager(listener);
                break;
        }
    }

    /**
     * parseCursor reads columns by index into these arrays (0, 2 and 4), so their order matters.
     */
    public static final String[] imageProjection = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media._ID};

    public static final String[] videoProjection = {
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Images.Media._ID,
            MediaStore.Video.Media.DURATION};

    private void loadWithLoaderManager(final LocalMediaLoadListener listener) {
        if (activity == null) return;
        // initLoader reuses an existing loader with the same id, so a second load() for the same
        // type in this activity may deliver its existing result instead of querying again.
        activity.getSupportLoaderManager().initLoader(mediaType, null,
                new LoaderManager.LoaderCallbacks<Cursor>() {
                    CursorLoader cursorLoader = null;

                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        //按mime_type条件查找
                        if (id == 1) {
                            // Images of type jpeg, png or gif, newest modification first.
                            cursorLoader = new MediaCursorLoader(activity,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    imageProjection, "mime_type=? or mime_type=? or mime_type=?",
                                    new String[]{"image/jpeg", "image/png", "image/gif"}, imageProjection[2] + " DESC", mediaType);
                        } else if (id == 2) {
                            // Only mp4 videos, newest modification first.
                            cursorLoader = new MediaCursorLoader(activity,
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    videoProjection, "mime_type=?",
                                    new String[]{"video/mp4"}, videoProjection[2] + " DESC", mediaType);
                        }
                        // Ids other than 1 and 2 leave this null.
                        return cursorLoader;
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                        // The cursor passed here is null because loadInBackground returns null;
                        // the parsed list comes from the loader itself.
                        deliverCursor(loader, data);
                    }

                    @Override
                    public void onLoaderReset(Loader loader) {

                    }

                    public void deliverCursor(Loader<Cursor> loader, Cursor cursor) {
                        // Only a MediaCursorLoader carries parsed medias; any other loader leaves
                        // the listener uncalled.
                        if (loader instanceof MediaCursorLoader) {
                            MediaCursorLoader cursorLoader = (MediaCursorLoader) loader;
                            List<LocalMedia> medias = cursorLoader.getMedias();
                            if (listener != null)
                                listener.loadComplete(medias);
                        }
                    }
                });
    }

    public static List<LocalMedia> parseCursor(Cursor data, int type) {
        List<LocalMedia> medias = new ArrayList<>();
        try {
            if (data != null && data.getCount() > 0) {
                data.moveToFirst();
                do {
                    // The image column names serve videos too, since DATA and DATE_MODIFIED are
                    // the same MediaColumns constants in both tables.
                    String path = data.getString(data.getColumnIndexOrThrow(imageProjection[0]));
                    if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                        // Inside do-while, continue still runs moveToNext, so a skipped row does
                        // not end the loop.
                        continue;
                    }

                    long dateModify = data.getLong(data.getColumnIndexOrThrow(imageProjection[2]));
                    int duration = 0;
                    if (type == 2) {
                        duration = data.getInt(data.getColumnIndexOrThrow(videoProjection[4]));
                    }

                    // Images are always kept; a video with duration 0 is dropped, for example one
                    // whose duration was never filled in.
                    if (type != 2 || duration > 0) {
                        LocalMedia media = new LocalMedia(path, dateModify, duration, type);
                        medias.add(media);
                        media.setType(type);
                    }

                } while (data.moveToNext());
            }
        } catch (Exception e) {
            // An error such as a missing column stops the parse, and the rows collected so far are
            // still returned.
            e.printStackTrace();
        } finally {
            // The cursor is closed here on every path, so callers must not use it afterwards.
            if (data != null) {
                data.close();
            }
        }
        return medias;
    }

    public static void loadFromCursor(Cursor cursor, int type, LocalMediaLoadListener listener) {
        List<LocalMedia> medias = parseCursor(cursor, type);

        if (listener != null)
            listener.loadComplete(medias);
    }

    /**
     * 继承自V4 CursorLoader，运行在子线程
     */
    static class MediaCursorLoader extends CursorLoader {
        /**
         * Null until loadInBackground has run.
         */
        List<LocalMedia> medias;
        int mediaType;

        MediaCursorLoader(@NonNull Context context, @NonNull Uri uri, @Nullable String[] projection
                , @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder, int mediaType) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
            this.mediaType = mediaType;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = super.loadInBackground();
            medias = parseCursor(cursor, mediaType);
            // parseCursor has already closed the cursor, so null is returned and results reach the
            // caller through getMedias.
            return null;
        }

        public List<LocalMedia> getMedias() {
            return medias;
        }
    }

    public interface LocalMediaLoadListener {
        void loadComplete(List<LocalMedia> images);
    }

}
