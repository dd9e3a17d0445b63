/*
 * Receives mixed PCM chunks with timestamps, and the output format before them.
 */
package com.uc.falcon.sound;

public interface OnVoiceListener {

	public void onVoice(byte[] voice, long timestamp);
	
	public void onVoiceInfoChanged(int channelCount, int sampleRate, int sampleSize);
}
