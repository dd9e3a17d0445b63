/*
 * Requests transient audio focus on the music stream and later abandons it. The registered
 * listener is kept in a static field because abandonAudioFocus must be given the same listener
 * instance that was used in the request. Focus changes are received but ignored.
 */
package com.ali.android.record.utils;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper {

    private static AudioManager.OnAudioFocusChangeListener focusListener;

    public static void requestFocus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null){
            // Each call replaces the stored listener, so abandonFocus releases only the latest
            // request.
            focusListener = focusChange -> onAudioFocusChange(focusChange);
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    public static void abandonFocus(Context context){
        if (focusListener != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(focusListener);
            }
        }
        focusListener = null;
    }

    // 音频焦点变化不做处理
    private static void onAudioFocusChange(int focusChange){
    }
}
