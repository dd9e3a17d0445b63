/*
 * Both callbacks are empty and no state is kept, so voice data and format changes are dropped.
 */
package com.uc.falcon.sound;

/**
 * The voice listener FalconBuilder uses when the caller gives none: mixed effect sound is only
 * played, not handed on.
 */
public class EmptyVoiceListener implements OnVoiceListener {

    @Override
    public void onVoice(byte[] voice, long timestamp) {
    }

    @Override
    public void onVoiceInfoChanged(int channelCount, int sampleRate, int sampleSize) {
    }
}
