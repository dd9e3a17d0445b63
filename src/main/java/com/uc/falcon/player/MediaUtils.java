package com.uc.falcon.player;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Static helpers for opening a MediaExtractor and selecting its tracks by MIME prefix.
 */
@TargetApi(18)
public class MediaUtils {

    /**
     * Get mime type of the MediaFormat.
     */
    public static String getMime(MediaFormat mediaFormat) {
        return mediaFormat.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Select the first video track of the given MediaExtractor and return its index, or -1.
     */
    public static int selectVideoTrack(MediaExtractor extractor) {
        // Only the first matching track is selected. With no tracks or no match, nothing is
        // selected and -1 is returned.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            if (isVideoFormat(extractor.getTrackFormat(i))) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Select the first audio track of the given MediaExtractor and return its index, or -1.
     */
    public static int selectAudioTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            if (isAudioFormat(extractor.getTrackFormat(i))) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns whether the given MediaFormat is for video.
     */
    public static boolean isVideoFormat(MediaFormat format) {
        return getMime(format).startsWith("video/");
    }

    /**
     * Returns whether the given MediaFormat is for audio.
     */
    public static boolean isAudioFormat(MediaFormat format) {
        return getMime(format).startsWith("audio/");
    }

    /**
     * Open MediaExtractor from file path.
     */
    public static MediaExtractor openExtractor(String filepath) throws IOException {
        File file = new File(filepath);
        // An unreadable path fails here with a FileNotFoundException naming the file, before the
        // extractor is created.
        if (!file.canRead()) {
            throw new FileNotFoundException("Unable to read " + file);
        }

        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(file.toString());

        return extractor;
    }

    /**
     * Open MediaExtractor from FileDescriptor.
     */
    public static MediaExtractor openExtractor(FileDescriptor fd, long offset, long length) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        // Only length bytes starting at offset within fd are read as the media source.
        extractor.setDataSource(fd, offset, length);

        return extractor;
    }

}
