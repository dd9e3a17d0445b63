/*
 * Reads a file's properties once, in the constructor, through MediaMetadataRetriever, and can
 * count video samples with a MediaExtractor; the getters only return the stored fields. Each read
 * fails on its own: a metadata failure leaves the fields not yet parsed at zero, and a counting
 * failure keeps however many samples were counted before it.
 */
package com.garbeto.media.shortvideo.source;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.garbeto.media.codec.MediaUtils;

/**
 * The stored properties of a video file: size as coded (not rotated), rotation in degrees,
 * duration, bitrate and, when asked for, the number of video frames. A file that cannot be read
 * gives zeros.
 */
public class VideoSource {
    private static final String TAG = "VideoSource";

    private int width;
    private int height;
    private int rotation;
    private long durationMs;
    private int bitrate;
    private int frameCount;

    /**
     * countFrames walks the video track once to count its samples.
     */
    public VideoSource(String path, boolean countFrames) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Fields parsed before a failure keep their values and the rest stay 0; the retriever is
        // released in every case.
        try {
            retriever.setDataSource(path);
            width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            durationMs = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            bitrate = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        } catch (Exception e) {
            Log.e(TAG, "read metadata fail: " + path);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        // Counting runs after the retriever is released, and also when reading the metadata
        // failed.
        if (countFrames) {
            frameCount = countFrames(path);
        }
    }

    private static int countFrames(String path) {
        MediaExtractor extractor = null;
        int count = 0;
        try {
            extractor = MediaUtils.createExtractor(path);
            if (MediaUtils.selectVideoTrack(extractor) < 0) {
                return 0;
            }
            // Each sample of the selected track counts once: getSampleTime is negative when no
            // sample is left, and advance returns false at the end, so an empty track gives 0.
            while (extractor.getSampleTime() >= 0) {
                count++;
                if (!extractor.advance()) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "count frames fail: " + path);
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }
        return count;
    }

    /**
     * A missing key (null) or text that is not an integer becomes 0; surrounding whitespace is
     * trimmed first.
     */
    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * In milliseconds.
     */
    public long getDuration() {
        return durationMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    /**
     * For example, 1500 ms gives 1,500,000 us.
     */
    public long getDurationUs() {
        return durationMs * 1000;
    }

    /**
     * In bits per second.
     */
    public int getBitrate() {
        return bitrate;
    }

    public int getFrameCount() {
        return frameCount;
    }
}
