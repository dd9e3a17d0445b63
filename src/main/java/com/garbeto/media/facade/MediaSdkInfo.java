/*
 * Static facts about the SDK and the device: version values, GL details read back from MetaLogger
 * by key, and a probe for a hardware video encoder.
 */
package com.garbeto.media.facade;

import android.annotation.TargetApi;
import android.media.MediaCodec;

import com.garbeto.media.annotation.GarbeToAPI;
import com.garbeto.media.config.VideoConfig;
import com.garbeto.media.encoder.ColorFormatUtils;

@GarbeToAPI
public class MediaSdkInfo {


    public static String getVersionName() {
        return "1.0.21";
    }


    public static int getVersionCode() {
        return 1;
    }


    public static String getGlRenderer() {
        return com.garbeto.media.codec.MetaLogger.getInstance().get("gl-renderer");
    }


    public static String getGlVersion() {
        return com.garbeto.media.codec.MetaLogger.getInstance().get("gl-ver");
    }

    /**
     * Test configuration for the encoder probe below.
     */
    private static int width = 360;
    private static int height = 640;
    private static int bitrate = 4000;

    // Tries to create a hardware encoder for a small test configuration
    @TargetApi(18)
    public static boolean supportsHardwareEncode(){
        MediaCodec encoder = null;
        try {
            // Any exception while building the config or creating the codec counts as no hardware
            // encoding. A codec that was created is released in finally either way, and a failure
            // to release it is only printed.
            encoder = ColorFormatUtils.createCodec(
                    new VideoConfig.VideoConfigBuilder().setSize(width, height).setBitrate(bitrate).build());
        } catch (Exception e){
            e.printStackTrace();
            return false;
        } finally {
            if (encoder != null){
                try {
                    encoder.release();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // Reached whenever createCodec returned without throwing.
        return true;
    }
}
