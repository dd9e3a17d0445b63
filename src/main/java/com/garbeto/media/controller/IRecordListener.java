/*
 * Callbacks for a recording session: start, stop, pause and resume, the first audio and video
 * samples, the two formats becoming known, and errors.
 */
package com.garbeto.media.controller;

/**
 * Recording events, delivered on the main thread. onError takes the start check's code.
 */
public interface IRecordListener {
    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onFirstAudio();

    void onFirstVideo();

    void onAudioFormat();

    void onVideoFormat();

    void onError(int error);
}
