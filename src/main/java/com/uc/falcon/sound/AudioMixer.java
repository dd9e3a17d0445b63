package com.uc.falcon.sound;

import java.nio.ByteOrder;

/**
 * AudioMixer is used for mixing RAW PCM data of
 * 16 bit samples. 16 bit means that one pack will
 * be 2 bytes to represent a sound wave. The 2 
 * bytes of a pack are read and written in the
 * native byte order.
 * 
 */
public class AudioMixer {
	
	/**
	 * With big set the high byte comes first, otherwise the low byte comes first.
	 */
	public static byte[] shortToBytes(short sint, boolean big) {
		byte[] result = new byte[2];
		if(big) {
			result[1] = (byte) (sint & 0xff);
			result[0] = (byte) (sint >> 8 & 0xff);
		} else {
			result[0] = (byte) (sint & 0xff);
			result[1] = (byte) (sint >> 8 & 0xff);
		}
		
		return result;
	}
	
	private static boolean isBigEndian() {
		return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
	}
	
	private static short mixSample(byte aLow, byte aHigh, byte bLow,
		byte bHigh, float aRatio, float bRatio, boolean bigEndian) {
		int sa = bytesToShort(aLow, aHigh, bigEndian);
		int sb = bytesToShort(bLow, bHigh, bigEndian);
		// Clamped instead of wrapped. For example, 30000 + 10000 at ratio 1.0 gives 32767.
		int result = (int) ((float) sa * aRatio + (float) sb * bRatio);
		if(result > Short.MAX_VALUE) {
			result = Short.MAX_VALUE;
		} else if(result < Short.MIN_VALUE) {
			result = Short.MIN_VALUE;
		}
		return (short) result;
	}
	
	/**
	 * Mix two input pcm data to the output.The output
	 * has the longest length of the two inputs.
	 *  
	 * @param aData Input pcm data, native byte order.
	 * @param bData Input pcm data, native byte order.
	 * @param aLength The valid length of data in aData.
	 * @param bLength The valid length of data in bData.
	 * @param aRatio The mixing ratio of data in aData.
	 * @param bRatio The mixing ratio of data in bData.
	 * @return The mixed result.
	 */
	public static byte[] mix(byte[] aData, byte[] bData, int aLength, int bLength, 
		float aRatio, float bRatio) {
		int minLength = Math.min(aLength, bLength);
		int outLength = Math.max(aLength, bLength);
		// Counts whole 16-bit samples in the shorter input.
		int sMinLen = minLength / 2;
		byte[] output = new byte[outLength];
		
		int index = 0;
		for(; index < sMinLen; index ++) {
			byte a_0 = aData[2 * index];
			byte a_1 = aData[2 * index + 1];
			byte b_0 = bData[2 * index];
			byte b_1 = bData[2 * index + 1];
			// The same native order is used for reading and writing, so bytes keep their layout.
			short result = mixSample(a_0, a_1, b_0, b_1, aRatio, bRatio, isBigEndian());
			byte[] arr = shortToBytes(result, isBigEndian());
			
			output[2 * index] = arr[0];
			output[2 * index + 1] = arr[1];
		}
		
		// Add the part not be mixed simply.
		if(aLength != bLength) {
			if(aLength > bLength) {
				for(int i = 2 * index; i < outLength; i ++) {
					output[i] = aData[i];
				}
			} else {
				for(int i = 2 * index; i < outLength; i ++) {
					output[i] = bData[i];
				}
			}
		}
		
		return output;
	}

	/**
	 * With bigEndian, first is the high byte; otherwise second is.
	 */
	private static short bytesToShort(byte first, byte second, boolean bigEndian) {
		short a = 0;
		if(bigEndian){
			a = (short) (a | (first & 0xff));
			a = (short) (a << 8);
			a = (short) (a | (second & 0xff));
		} else {
			a = (short) (a | (second & 0xff));
			a = (short) (a << 8);
			a = (short) (a | (first & 0xff));
		}
		return a;
	}
}
