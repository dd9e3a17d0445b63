package com.uc.falcon.sound;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.uc.falcon.Falcon;
import com.uc.falcon.base.model.Input;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class is a audio decoder. It decodes the audio
 * of an asset or a file to PCM data.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class AudioDecoder {
	
	/**
	 * A paused decoder skips decodeChunk and, through isActive, is left out of mixing.
	 */
	private boolean paused;
	
	private MediaExtractor extractor;
	
	private MediaCodec codec;
	
	private boolean opened = false;
	
	private MediaFormat format;
	
	private MediaCodec.BufferInfo info;
	
	private Input input;
	
	/**
	 * Timeout of the ops of dequeue buffer.
	 */
	private final int timeoutUs = 1000;
	
	private int outputSampleRate = 44100;
	
	private int outputChannelCount = 1;
	
	/**
	 * The index of audio track in the extractor.
	 */
	private int audioTrackIndex = -1;
	
	/**
	 * -1 means infinite loop.
	 */
	private int loopCount = -1;
	
	/**
	 * Used for resample the audio data from raw-decoder.
	 */
	private AudioResampler resampler;
	
	private String source;
	
	public AudioDecoder(String src) {
		this.source = src;
		input = new Input(src);
		info = new MediaCodec.BufferInfo();
		resampler = new AudioResampler();
	}

	public void setOutputSampleRate(int sampleRate) {
		this.outputSampleRate = sampleRate;
	}
	
	public void setOutputChannelCount(int channelCount) {
		this.outputChannelCount = channelCount;
	}
	
	public void setLoopCount(int count) {
		this.loopCount = count;
	}
	
	public String getSource() {
		return this.source;
	}
	/**
	 * Opens the first audio track of the input, configures
	 * the resampler with its sample rate and channel count
	 * and starts a decoder for it.
	 * 
	 * The decoder gives RAW PCM data, so no header will
	 * be in output.
	 */
	public void open() {
		// Clears the pause even on an already opened decoder, where open does nothing else.
		this.resume();
		if(!opened) {
			extractor = new MediaExtractor();
			
			try {
				if(input.getType() == Input.Type.ASSET) {
					AssetFileDescriptor afd = Falcon.getAssets().openFd(input.getValue());
					extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} else if(input.getType() == Input.Type.FILE) {
					extractor.setDataSource(input.getValue());
				}
				for(int i = 0, j = extractor.getTrackCount(); i < j; i++) {
					MediaFormat format = extractor.getTrackFormat(i);
					String mime = format.getString(MediaFormat.KEY_MIME);
					// The first track whose MIME starts with "audio" is used. If none exists,
					// opened stays false and decodeChunk does nothing.
					if(mime.startsWith("audio")) {
						int inputSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
						// Each open reconfigures the resampler with new buffers, dropping any PCM
						// still buffered.
						resampler.configure(inputSampleRate, outputSampleRate,
							format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), outputChannelCount);
						this.format = format;
						this.codec = MediaCodec.createDecoderByType(mime);
						this.codec.configure(format, null, null, 0);
						this.codec.start();
						
						audioTrackIndex = i;
						extractor.selectTrack(i);
						opened = true;
						break;
					}
				}
			} catch (IOException e) {
				// On an IO failure opened stays false and the decoder produces no data.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stop decoding and release the codec and the extractor.
	 */
	public void close() {
		// close does nothing unless the decoder is open, so repeated calls are harmless.
		if(opened) {
			opened = false;
			
			codec.stop();
			codec.release();
			extractor.release();
			
			codec = null;
			extractor = null;
		}
	}
	
	/**
	 * Get one specified input buffer. It is compatible
	 * with the lower versions of Android.
	 * 
	 * @param codec The codec now working.
	 * @param index The index of the buffer to get.
	 */
	private ByteBuffer getInputBuffer(MediaCodec codec, int index){
		// API 21 and later use per-index buffer getters; older versions index the buffer arrays.
		if(Build.VERSION.SDK_INT >= 21){
			return codec.getInputBuffer(index);
		} else {
			return codec.getInputBuffers()[index];
		}
	}
	
	/**
	 * Get one specified output buffer. It is compatible
	 * with the lower versions of Android.
	 * 
	 * @param codec The codec now working.
	 * @param index The index of the buffer to get.
	 */
	private ByteBuffer getOutputBuffer(MediaCodec codec, int index){
		if(Build.VERSION.SDK_INT >= 21){
			return codec.getOutputBuffer(index);
		} else {
			return codec.getOutputBuffers()[index];
		}
	}
	
	
	/**
	 * Decode some audio data to PCM format. Resample it
	 * to the specified output format meanwhile.
	 */
	public void decodeChunk() {
		if(paused) return;
		if(opened) {
			// Decoding pauses once 10240 bytes are buffered, the capacity of the resampler's ring
			// buffer, bounding memory between mix rounds.
			if(resampler.available() < 10240) {
				int index = codec.dequeueInputBuffer(timeoutUs);
				if(index >= 0){
					ByteBuffer in = getInputBuffer(codec, index);
					int inputBufSize = extractor.readSampleData(in, 0);//从extractor中获取一定量的数据后，数据扔到了ByteBuffer中
					// A negative size means no samples remain, so end of stream is queued.
					if(inputBufSize < 0){
						codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					} else {
						codec.queueInputBuffer(index, 0, inputBufSize, extractor.getSampleTime(), 0);
						extractor.advance();
					}
					
					// Drains every output buffer ready within the timeout before returning.
					while(true){
						index = codec.dequeueOutputBuffer(info, timeoutUs);
						if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							// Subsequent data will conform to new format.
							Log.e("jdoe", "format->" + codec.getOutputFormat().toString());
						} else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
							// dequeue timeout
							break;
						} else if (index >= 0) {
							ByteBuffer out = getOutputBuffer(codec, index);
							byte[] pcm = new byte[info.size];
							out.get(pcm);
							out.clear();
							
							resampler.write(pcm, 0, pcm.length);
							
							codec.releaseOutputBuffer(index, false);
						}
						
						if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							// With -1 the track is rewound and the codec flushed, so decoding
							// loops. Any other value ends draining at end of stream.
							if(loopCount == -1) {
								extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				                extractor.selectTrack(audioTrackIndex);
				                codec.flush();//形成一个循环
							} else {
								break;
							}
						}
					}
				}
			}
		}
	}
	
	public void pause() {
		paused = true;
	}
	
	public void resume() {
		paused = false;
	}
	
	public AudioResampler getResampler() {
		return this.resampler;
	}
	
	public boolean isActive() {
		return opened && !paused;
	}
}
