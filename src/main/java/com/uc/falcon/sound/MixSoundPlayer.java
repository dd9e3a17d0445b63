/*
 * Plays several sounds at once by keeping one AudioDecoder per source path and mixing their PCM
 * output. Outside calls either pause and resume decoders directly or queue tasks, which the codec
 * thread started in initialize runs before each mix round. Each round decodes a chunk from every
 * decoder and reads the same number of bytes from each active one. It mixes them at full volume
 * and posts the result to a HandlerThread, which writes it to the PcmPlayer and passes it to the
 * OnVoiceListener. clean ends the codec thread, after which initialize can start it again.
 */
package com.uc.falcon.sound;

import android.media.AudioFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.uc.falcon.base.ISoundPlayer;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.util.PathExistence;
import com.uc.falcon.util.StringUtils;

import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * <p>
 * This class can play multiple short sounds at once.
 * The sounds are decoded and their 16 bit PCM data
 * is mixed into one output.
 * </p>
 */
public class MixSoundPlayer implements ISoundPlayer, Runnable {

    /**
     * Main thread of thie player playing codec and mixer tasks.
     */
    private Thread codecThread;

    /**
     * Runs the PcmPlayer write and the onVoice callback that playMixed posts through handler.
     */
    private HandlerThread playerThread;

    private Handler handler;

    /**
     * Whether the codec thread keeps running.
     */
    private boolean running;

    /**
     * Voice player.
     */
    private PcmPlayer pcmPlayer;

    /**
     * Semaphore to avoid memory blast.
     */
    private Semaphore semaphore;

    /**
     * Engine context.
     */
    private EngineContext context;

    /**
     * Voice listener provides onVoice and onVoiceInfoChanged. Mixer player will
     * call onVoiceInfoChanged firstly to notify the caller the voice info like
     * sample rate. Then it will periodically call onVoice, which means mixer
     * player has something to output.
     */
    private OnVoiceListener voiceListener;

    /**
     * Decoders of the loaded sounds.
     */
    private Vector<AudioDecoder> codecs;

    /**
     * Copied into each decoder when it is created, so a change affects only decoders created
     * later.
     */
    private int outputSampleRate = 44100;

    private int channelCount = 1;

    /**
     * Set in initialize and cleared when the codec thread exits, so a later call can start a new
     * thread.
     */
    private boolean prepared = false;

    /**
     * Filled from caller threads; only the codec thread polls it, running tasks in queue order.
     */
    private Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

    /**
     * The codec thread waits on this monitor while paused; wakeUp and clean notify it.
     */
    private final Object codecLock = new Object();

    /**
     * initialize holds this lock while it builds the player and threads, and run holds it for the
     * thread's whole life, so run cannot touch pcmPlayer or handler before they exist.
     */
    private final Object initLock = new Object();

    /**
     * When true and no task is queued, the codec thread waits before mixing instead of looping.
     */
    private boolean paused = false;

    /**
     * set output sample rate
     * @param outputSampleRate
     */
    public void setOutputSampleRate(int outputSampleRate) {
        this.outputSampleRate = outputSampleRate;
    }

    /**
     * set channel count, 2 means stereo, any other value mono
     * @param channelCount
     */
    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
        // Before initialize there is no player; initialize applies the stored channel count then.
        if (pcmPlayer != null) {
            pcmPlayer.setChannelConfig(channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO
                : AudioFormat.CHANNEL_OUT_MONO);
        }
    }

    public MixSoundPlayer(EngineContext context, OnVoiceListener voiceListener) {
        this.context = context;
        this.voiceListener = voiceListener;
        codecs = new Vector<AudioDecoder>();
    }

    private void initialize() {
        if (prepared)
            return;

        // prepared is set before initLock is taken, so a second call returns at once even while
        // the first is still building.
        prepared = true;

        synchronized (initLock) {
            // At most three mixed buffers can be posted and not yet written; playMixed blocks on
            // the fourth.
            semaphore = new Semaphore(3);
            pcmPlayer = new PcmPlayer();
            pcmPlayer.setSampleRate(outputSampleRate);
            pcmPlayer.setChannelConfig(channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO
                : AudioFormat.CHANNEL_OUT_MONO);

            running = true;
            // The new thread blocks on initLock in run until this block has also created the
            // player thread and handler.
            codecThread = new Thread(null, this, "codec thread");
            codecThread.start();

            playerThread = new HandlerThread("player thread");
            playerThread.start();
            handler = new Handler(playerThread.getLooper());
        }
    }

    private void wakeUp() {
        paused = false;
        synchronized (codecLock) {
            codecLock.notifyAll();
        }
    }

    public AudioDecoder getCodec(String src) {
        // Returns null for a blank path or one that PathExistence.exists rejects, even if a
        // decoder with that source is loaded.
        if (src == null || "".equals(src.trim()) || !PathExistence.exists(src))
            return null;

        synchronized (codecs) {
            // Decoders are matched by exact source string, and the first match wins.
            for (AudioDecoder codec : codecs) {
                if (codec.getSource().equals(src))
                    return codec;
            }
        }

        return null;
    }

    private AudioDecoder getOrCreateCodec(String src) {
        AudioDecoder audioCodec = getCodec(src);
        if (audioCodec != null)
            return audioCodec;

        audioCodec = new AudioDecoder(src);
        audioCodec.setOutputChannelCount(channelCount);
        audioCodec.setOutputSampleRate(outputSampleRate);
        // Listeners hear the output format once, when the first decoder is added to an empty list.
        if (codecs.size() == 0 && voiceListener != null) {
            voiceListener.onVoiceInfoChanged(channelCount, outputSampleRate,
                AudioFormat.ENCODING_PCM_16BIT);
        }
        codecs.add(audioCodec);

        // Opening then pausing leaves the decoder loaded and silent; AudioDecoder.open resumes it,
        // so a later play makes it sound.
        audioCodec.open();
        audioCodec.pause();

        return audioCodec;
    }

    @Override
    public void replay() {
        wakeUp();

        if (codecs != null && codecs.size() > 0) {
            tasks.add(new Runnable() {

                @Override
                public void run() {
                    for (AudioDecoder codec : codecs) {
                        // Closing and reopening rewinds every decoder, and open also resumes it,
                        // so sounds paused one by one play again too.
                        codec.close();
                        codec.open();
                    }
                }
            });
        }
    }

    @Override
    public void preload(final String src) {
        if (StringUtils.isEmpty(src))
            return;

        // The codec thread must exist before a task is queued, since only it runs tasks.
        initialize();

        tasks.add(new Runnable() {

            @Override
            public void run() {
                getOrCreateCodec(src);
            }
        });
    }

    @Override
    public void play(final String src, final int times) {
        if (StringUtils.isEmpty(src))
            return;

        initialize();

        tasks.add(new Runnable() {

            @Override
            public void run() {
                AudioDecoder codec = getOrCreateCodec(src);
                if (codec != null) {
                    // With -1 the decoder seeks back to the start at end of stream; any other
                    // value stops decoding at end of stream.
                    codec.setLoopCount(times);
                    // For a decoder that is already open this only resumes it without rewinding,
                    // while a stopped one is reopened from the start.
                    codec.open();
                }
            }
        });
    }

    @Override
    public void pause(String src) {
        // Takes effect right away on the caller's thread rather than through the task queue.
        AudioDecoder audioCodec = getCodec(src);
        if (audioCodec != null) {
            audioCodec.pause();
        }
    }

    @Override
    public void resume(String src) {
        AudioDecoder audioCodec = getCodec(src);
        if (audioCodec != null) {
            audioCodec.resume();
        }
    }

    @Override
    public void stop(String src) {
        final AudioDecoder audioCodec = getCodec(src);
        if (audioCodec != null) {
            tasks.add(new Runnable() {

                @Override
                public void run() {
                    // The decoder stays in the list, so play on the same source reopens it.
                    audioCodec.close();
                }
            });
        }
    }

    @Override
    public void unload(String src) {
        final AudioDecoder audioCodec = getCodec(src);
        if (audioCodec != null) {
            tasks.add(new Runnable() {

                @Override
                public void run() {
                    audioCodec.close();
                    // Once it is removed, a later play creates a new decoder.
                    codecs.remove(audioCodec);
                }
            });
        }
    }

    @Override
    public void pause() {
        // Also lets the codec thread wait in run once no task is queued.
        paused = true;

        if (codecs != null && codecs.size() > 0) {
            synchronized (codecs) {
                for (AudioDecoder codec : codecs) {
                    codec.pause();
                }
            }
        }
    }

    @Override
    public void resume() {
        wakeUp();

        if (codecs != null && codecs.size() > 0) {
            // The codec thread is started only when there are decoders to resume.
            initialize();
            synchronized (codecs) {
                for (AudioDecoder codec : codecs) {
                    codec.resume();
                }
            }
        }
    }

    @Override
    public void clean() {
        if (codecs != null && codecs.size() > 0) {
            tasks.add(new Runnable() {

                @Override
                public void run() {
                    for (AudioDecoder codec : codecs) {
                        codec.close();
                    }
                    codecs.clear();
                    // Set inside the task, so every task queued before clean still runs before the
                    // loop ends.
                    running = false;
                }
            });
        } else {
            running = false;
        }
        // Wakes the codec thread if it is waiting while paused, so it can run the task or see
        // running turn false.
        synchronized (codecLock) {
            codecLock.notifyAll();
        }
    }

    @Override
    public void run() {
        synchronized (initLock) {
            pcmPlayer.start();

            while (running) {
                while (tasks.size() > 0) {
                    tasks.poll().run();
                }

                synchronized (codecLock) {
                    // A single wait: after any notify, the loop runs one mix round and then checks
                    // again.
                    if (paused && running && tasks.isEmpty()) {
                        try {
                            codecLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                mixRound();
            }

            // Looper.quit stops without handling messages still queued, so mixed buffers not yet
            // written are dropped.
            handler.getLooper().quit();
            pcmPlayer.stop();
            pcmPlayer.release();
            // Clearing prepared lets a later initialize build a new player and threads.
            prepared = false;
        }
    }

    private void mixRound() {
        if (codecs.size() > 0) {
            // The first pass finds the smallest non-empty buffered length among active decoders;
            // for example, 4096 and 1024 bytes give 1024.
            int minLen = Integer.MAX_VALUE;
            for (AudioDecoder codec : codecs) {
                codec.decodeChunk();
                if (codec.isActive()) {
                    if (codec.getResampler().available() > 0) {
                        minLen = Math.min(minLen, codec.getResampler().available());
                    }
                }
            }

            // If no active decoder had data, minLen stays Integer.MAX_VALUE, and a decoder that
            // gains data in the second pass is read in full.
            if (minLen > 0) {
                byte[] outData = null;
                for (AudioDecoder codec : codecs) {
                    codec.decodeChunk();
                    if (codec.isActive()) {
                        if (codec.getResampler().available() > 0) {
                            // The second decodeChunk may add data, but read caps at minLen, so
                            // each active decoder gives at most minLen bytes.
                            byte[] data = codec.getResampler().read(minLen);
                            if (outData == null) {
                                outData = data;
                            } else {
                                // Each further source is added at ratio 1.0, AudioMixer clips the
                                // sums to the 16 bit range, and the result takes the longer
                                // length.
                                outData = AudioMixer.mix(outData, data, outData.length,
                                    data.length, 1.0f, 1.0f);
                            }
                        }
                    }
                }
                if (outData != null) {
                    playMixed(outData);
                }
            }
        }
    }

    private void playMixed(final byte[] outData) {
        try {
            // Blocks the codec thread while three buffers are pending, which keeps decoding in
            // step with playback.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                pcmPlayer.write(outData, 0, outData.length);
                if (voiceListener != null) {
                    voiceListener.onVoice(outData, System.currentTimeMillis());
                }
                // Released after the write, so the next playMixed can post.
                semaphore.release();
            }
        });
    }
}
