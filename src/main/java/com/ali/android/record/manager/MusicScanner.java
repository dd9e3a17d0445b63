/*
 * Reads MP3 and AAC audio from the MediaStore and keeps a cached list of the tracks whose files
 * still exist. queryMusicFromMediaStore runs the raw query, and scanMusic filters and reorders its
 * result into musicCache under a lock on that list. getCachedMusic rescans only when the last scan
 * is older than three minutes, and searchMusic when it is older than thirty seconds. The async
 * variants run those lookups on a work-pool thread and call the listener from that thread.
 */
package com.ali.android.record.manager;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ali.android.record.bean.MusicInfo;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.WorkThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * MusicScanner — queries and caches local music files from MediaStore.
 *
 * <p>Provides synchronous, async, and search-based queries over system
 * MediaStore audio entries, with simple time-based caching.</p>
 */
public class MusicScanner {
    private static final String TAG = MusicScanner.class.getSimpleName();

    private static MusicScanner instance;

    private Context context;
    private long minDuration;
    private List<MusicInfo> musicCache = new ArrayList<>();
    private long lastScanTime;

    private MusicScanner(Context context, long minDuration) {
        this.context = context.getApplicationContext();
        this.minDuration = minDuration;
    }

    /**
     * Only the first call's arguments take effect; later calls return the existing instance
     * whatever context or minimum duration they pass.
     */
    public static MusicScanner getInstance(Context context, long minDuration) {
        if (instance == null) {
            instance = new MusicScanner(context, minDuration);
        }
        return instance;
    }

    /**
     * Returns null when there is no context, when the query yields no cursor, or when it matches
     * no rows, so callers must handle null as well as a list.
     */
    public List<MusicInfo> queryMusicFromMediaStore() {
        if (context == null){
            return null;
        }

        Cursor c = null;
        // On a failure while reading rows, the entries read so far are returned
        List<MusicInfo> list = null;

        try {
            String sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";

            // The selection is MIME type in (?) and duration greater than minDuration. The
            // duration is formatted into the string while the MIME type goes in as a bound
            // argument, and Locale.ENGLISH keeps the number in ASCII digits.
            String selection = String.format(Locale.ENGLISH,"%1$s IN (?) AND %2$s > %3$d",MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DURATION, minDuration);
            String[] selectionArgs = new String[]{"audio/mpeg"};

            c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.MIME_TYPE
            }, selection, selectionArgs, sortOrder);

            if (c == null) {
                return null;
            }

            if (c.getCount() > 0) {
                list = new ArrayList<>();
                while (c.moveToNext()) {
                    MusicInfo vo = new MusicInfo();
                    vo.localId = c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID));
                    vo.title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    vo.display_name = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    vo.duration = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    vo.size = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    vo.singer = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    vo.path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                    DebugLog.info(TAG, vo.toString() + ",MIME_TYPE = " + c.getString(c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)));
                    // Beyond the MIME filter, a row is kept only if its display name ends in mp3
                    // or aac.
                    if (vo.display_name != null && (vo.display_name.endsWith("mp3") || vo.display_name.endsWith("aac"))) {
                        list.add(vo);
                    }
                }

                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return list;
    }

    public List<MusicInfo> scanMusic() {
        synchronized (musicCache) {
            // Stamped before the query, so a scan that returns null still counts as fresh for the
            // staleness checks.
            lastScanTime = System.currentTimeMillis();
            List<MusicInfo> list = queryMusicFromMediaStore();
            // A null query result leaves the previous cache untouched.
            if (list != null) {
                musicCache.clear();
                // The query is newest first, so walking it backwards stores the cache oldest
                // first. position counts from the end of the full query result: with three rows,
                // index 2 gets 1 and index 0 gets 3, and rows dropped because their file is
                // missing leave gaps.
                for (int i = list.size() - 1; i >= 0; i--) {
                    MusicInfo music = list.get(i);
                    if (FileUtil.exists(music.path)) {
                        music.itemType = 0;
                        music.srcPosition = "local";
                        // Drops the last four characters, turning "song.mp3" into "song".
                        music.display_name = music.display_name.substring(0, music.display_name.length() - 4);
                        music.position = list.size() - i;
                        musicCache.add(music);
                    }
                }
            }
            // Returns the shared cache list itself, not a copy; getCachedMusic is the way to get a
            // snapshot.
            return musicCache;
        }
    }

    public ArrayList<MusicInfo> getCachedMusic() {
        ArrayList<MusicInfo> list = new ArrayList<>();
        // lastScanTime starts at 0, so the first call always scans; later calls rescan once
        // 180,000 ms have passed.
        if (System.currentTimeMillis() - lastScanTime > 3 * 60 * 1000) {
            scanMusic();
        }

        synchronized (musicCache) {
            // Copying under the lock gives the caller a snapshot that later scans will not change.
            list.addAll(musicCache);
        }
        return list;
    }

    public void getMusicAsync(OnGetLocalMusicListener listener) {
        if (listener == null) {
            return;
        }
        WorkThreadPool.execute(() -> deliverCachedMusic(listener));
    }

    private void deliverCachedMusic(OnGetLocalMusicListener listener) {
        ArrayList<MusicInfo> list = getCachedMusic();
        if (listener != null) {
            listener.onSuccess(list);
        }
    }

    public List<MusicInfo> searchMusic(String key) {
        List<MusicInfo> result = new ArrayList<>();
        if (key == null) {
            return result;
        }

        // Search uses a shorter 30-second staleness window than getCachedMusic.
        if (System.currentTimeMillis() - lastScanTime > 30 * 1000) {
            scanMusic();
        }

        if (musicCache != null) {
            synchronized (musicCache) {
                // Walking the oldest-first cache backwards returns matches newest first. Matching
                // is a case-insensitive substring test on title, then display name, then artist,
                // and the else-if chain adds each track at most once.
                for (int i = musicCache.size() - 1; i >= 0; i--) {
                    MusicInfo music = musicCache.get(i);
                    if (music.title != null && music.title.toLowerCase().contains(key.toLowerCase())) {
                        result.add(music);
                    } else if (music.display_name != null && music.display_name.toLowerCase().contains(key.toLowerCase())) {
                        result.add(music);
                    } else if (music.singer != null && music.singer.toLowerCase().contains(key.toLowerCase())) {
                        result.add(music);
                    }
                }
            }
        }
        return result;
    }

    public void searchMusicAsync(String key, OnGetLocalMusicListener listener) {
        if (listener == null) {
            return;
        }
        WorkThreadPool.execute(() -> deliverSearchResult(key, listener));
    }

    private void deliverSearchResult(String key, OnGetLocalMusicListener listener) {
        List<MusicInfo> list = searchMusic(key);
        if (listener != null) {
            listener.onSuccess(list);
        }
    }

    public interface OnGetLocalMusicListener {

        void onSuccess(List<MusicInfo> musicList);
    }
}
