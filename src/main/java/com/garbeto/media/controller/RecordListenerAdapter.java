/*
 * Implements every IRecordListener method as a no-op. A subclass overrides only the events it
 * needs, and every other event is ignored.
 */
package com.garbeto.media.controller;

/**
 * Empty IRecordListener, for listeners that need only some events.
 */
public class RecordListenerAdapter implements IRecordListener {
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onFirstAudio() {
    }

    @Override
    public void onFirstVideo() {
    }

    @Override
    public void onAudioFormat() {
    }

    @Override
    public void onVideoFormat() {
    }

    @Override
    public void onError(int error) {
    }
}
