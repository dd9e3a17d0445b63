package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioExtractor {
    /**
     * Extractor states.
     */
    private enum State {
        /**
         * Init state, but not prepared.
         */
        INIT,
        /**
         * Prepared state.
         */
        PREPARE,
        /**
         * Playing state.
         */
        PLAY,
        /**
         * Pause state.
         */
        PAUSE,
    }

    /**
     * Callbacks through which the extractor reports an error or its completion.
     */
    public interface AudioExtractorListener {
        void onError();
        void onComplete();
    }
}
