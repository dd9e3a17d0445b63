package com.uc.falcon.sound;

import com.uc.falcon.base.math.MathUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * This class is a resampler, so it can resample the 
 * audio data from PCM that in raw-resource.
 * 
 * The ratio of output to input sample rate is reduced
 * to N/M, M and N are integer, and each block of M input
 * samples gives N output samples.
 */
public class AudioResampler {

	/**
	 * Ratio between input sample rate and output sample rate.
	 */
	private int inputRatio;
	
	/**
	 * Sample rates reduced by their greatest common divisor. For example, 48000 to 44100 has
	 * divisor 300, giving inputRatio 160 and outputRatio 147.
	 */
	private int outputRatio;
	
	private boolean needsResample;
	
	private int inputChannels = 2;
	
	private int outputChannels = 2;
	
	/**
	 * Ring buffer to store the sound data that waiting
	 * for mixing.
	 */
	private ByteRingBuffer pcmBuffer;
	
	private ByteRingBuffer resampleBuffer;
	
	/**
	 * Configures the sample rates and channel counts of
	 * input and output and creates new buffers.
	 */
	public void configure(int inputSampleRate, int outputSampleRate, 
		int inChannels, int outChannels) {
		this.inputChannels = inChannels;
		this.outputChannels = outChannels;
		
		// Resampling also runs when only the channel counts differ; the ratios are then 1:1.
		needsResample = inputSampleRate != outputSampleRate || inputChannels != outputChannels;
		// Buffers are recreated on every configure, discarding pending data.
		pcmBuffer = new ByteRingBuffer(10 * 1024);
		
		if(needsResample) {
			int maxCd = MathUtils.getMaxCommonDivisor(inputSampleRate, outputSampleRate);
			inputRatio = inputSampleRate / maxCd;
			outputRatio = outputSampleRate / maxCd;
			
			resampleBuffer = new ByteRingBuffer(10 * 1024);
		}
	}
	
	public int available() {
		return pcmBuffer.getLength();
	}
	
	/**
	 * Resample 16 bit PCM input data to the output sample
	 * rate and channel count, interpolating linearly between
	 * neighbouring samples.
	 * 
	 * @param data The input samples.
	 * @param dataSize The size of the input in bytes.
	 * @return The resampled result.
	 */
	public byte[] resample(ShortBuffer data, int dataSize) {		
		// For example, 4096 bytes at 1:2 from mono to stereo gives 4096 * 2 / 1 * 2 / 1 = 16384
		// bytes.
		int outSize = dataSize * outputRatio / inputRatio * outputChannels / inputChannels;
		byte[] result = new byte[outSize];
		// Native byte order, matching AudioMixer.
		ShortBuffer outData = ByteBuffer.wrap(result).order(ByteOrder.nativeOrder()).asShortBuffer();
		int cursor = 0;
		
		// Only whole blocks of inputRatio frames are processed; one block spans 2 * inputChannels
		// * inputRatio bytes.
		for(int i = 0, j = dataSize / (2 * inputChannels * inputRatio); i < j; i ++) {
			int offset = i * inputChannels * inputRatio;
			for(int k = 0; k < outputRatio; k ++) {
				// Position in input frames within the block. At 1:2, k = 0 gives 0.0 and k = 1
				// gives 0.5, the midpoint between frames 0 and 1.
				float position = ((float) (k * inputRatio)) / (float) outputRatio;
				float weight = position % 1.0f;
				
				int leftPtr = (int) Math.floor(position) * inputChannels;
				int rightPtr = (int) Math.ceil(position) * inputChannels;
				
				short ll = data.get(leftPtr + offset);
				// Past the end of data there is no right neighbour, so the left sample is
				// repeated.
				if(rightPtr + offset >= data.limit()) {
					outData.put(cursor, ll);
					cursor ++;
					continue;
				}
				short lr = data.get(rightPtr + offset);
				
				short l = (short) (ll + (lr - ll) * weight);
				outData.put(cursor, l);
				cursor ++;
				
				// Output right channel only if input 
				// has two channels.
				if(inputChannels == 2) {
					if(outputChannels == 2) {
						leftPtr += 1;
						rightPtr += 1;
						if(leftPtr + offset >= data.limit()) {
							continue;
						}
						ll = data.get(leftPtr + offset);
						if(rightPtr + offset >= data.limit()) {
							outData.put(cursor, ll);
							cursor ++;
							continue;
						}
						lr = data.get(rightPtr + offset);
						
						l = (short) (ll + (lr - ll) * weight);
						outData.put(cursor, l);
						cursor ++;
					}
				} else {
					// Just the same as left channel when
					// mono input and stereo output.
					if(outputChannels == 2) {
						outData.put(cursor, l);
						cursor ++;
					}
				}
			}
		}
		
		return result;
	}
	
	public void write(byte[] data, int offset, int length) {
		if(needsResample) {
			resampleBuffer.write(data, offset, length);
			// Only whole blocks are resampled, and the rest waits for the next write. At 160:147
			// stereo a block is 640 bytes, so from 1000 buffered bytes 640 are resampled and 360
			// stay.
			int outLen = resampleBuffer.getLength() / (inputRatio * 2 * inputChannels) * (inputRatio * 2 * inputChannels);
			byte[] tData = new byte[outLen];
			resampleBuffer.read(tData, 0, tData.length);
			
			data = resample(ByteBuffer.wrap(tData).order(ByteOrder.nativeOrder()).asShortBuffer(),
					tData.length);
			pcmBuffer.write(data);
		} else {
			pcmBuffer.write(data, offset, length);
		}
	}
	
	/**
	 * Returns null when nothing is buffered, otherwise up to readOut bytes.
	 */
	public byte[] read(int readOut) {
		int available = pcmBuffer.getLength();
		if(available == 0) 
			return null;
		byte[] result = new byte[Math.min(available, readOut)];
		pcmBuffer.read(result, 0, result.length);
		
		return result;
	}
}
