/*
 * Creates AVC encoders for two kinds of input. createEncoder picks a YUV 4:2:0 colour format from
 * the encoder's capabilities and passes it back through CodecParams, so the caller can lay out
 * frames to match. createSurfaceEncoder leaves the colour format unset for input through a
 * Surface. supportsSurfaceRecording tests the surface path by building an encoder and releasing it
 * at once. Every encoder comes from configure, which releases the codec if its configure call
 * throws.
 */
package com.garbeto.media.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.config.VideoConfig;

import java.io.IOException;

/**
 * Chooses how video frames reach the AVC encoder: through an input surface, or as YUV byte
 * buffers in a color format the encoder accepts, and creates encoders configured for that.
 */
public class ColorFormatUtils {
    private static final String TAG = "ColorFormatUtils";

    /**
     * What createEncoder chose.
     */
    public static class CodecParams {
        /**
         * Set by createEncoder, so read it only after that call has returned.
         */
        public int colorFormat;
    }

    /**
     * The first planar or semi-planar YUV 4:2:0 format the AVC encoder lists, planar when it
     * lists neither.
     */
    public static int getSupportedColorFormat() {
        MediaCodecInfo info = MediaUtils.findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        if (info != null) {
            try {
                int[] formats = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).colorFormats;
                // Follows the encoder's own order, so the first match wins: a list of semi-planar
                // then planar returns semi-planar.
                for (int format : formats) {
                    if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                            || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        return format;
                    }
                }
            } catch (IllegalArgumentException e) {
                // getCapabilitiesForType throws this when the codec lacks the type, and then the
                // planar fallback below applies.
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    }

    /**
     * Delegates to getSupportedColorFormat and returns the same format.
     */
    public static int getDefaultColorFormat() {
        return getSupportedColorFormat();
    }

    /**
     * An encoder for byte-buffer input; params receives the color format the frames must have.
     */
    public static MediaCodec createEncoder(VideoConfig config, CodecParams params) throws IOException {
        MediaFormat format = MediaUtils.createVideoFormat(config);
        // Chosen before configure, because KEY_COLOR_FORMAT has to be in the format that configure
        // receives.
        params.colorFormat = getSupportedColorFormat();
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, params.colorFormat);
        return configure(format);
    }

    /**
     * An encoder for surface input; call createInputSurface before start.
     */
    public static MediaCodec createSurfaceEncoder(VideoConfig config) throws IOException {
        return configure(MediaUtils.createVideoFormat(config));
    }

    /**
     * Same encoder as createSurfaceEncoder.
     */
    public static MediaCodec createCodec(VideoConfig config) throws IOException {
        return createSurfaceEncoder(config);
    }

    /**
     * Tries a surface encoder for config once, releasing everything it made.
     */
    public static boolean supportsSurfaceRecording(Context context, VideoConfig config) {
        // MediaCodec.createInputSurface needs API 18, so older devices always report false without
        // trying.
        if (Build.VERSION.SDK_INT < 18) {
            return false;
        }
        MediaCodec codec = null;
        Surface surface = null;
        try {
            codec = createSurfaceEncoder(config);
            surface = codec.createInputSurface();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "surface encoding not supported: " + Log.getStackTraceString(e));
            return false;
        } finally {
            // Also runs on success: the probe only tests creation, so the surface and codec it
            // made are always released.
            if (surface != null) {
                surface.release();
            }
            if (codec != null) {
                codec.release();
            }
        }
    }

    /**
     * If configure throws, the codec is released before the exception reaches the caller, so a
     * rejected format does not leave an encoder allocated.
     */
    private static MediaCodec configure(MediaFormat format) throws IOException {
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (RuntimeException e) {
            codec.release();
            throw e;
        }
        return codec;
    }
}
