/*
 * A voice listener that also hands back its converted output bytes.
 */
package com.uc.falcon.sound;

public interface IVoiceConverter extends OnVoiceListener {
	public byte[] getOutput();
}
