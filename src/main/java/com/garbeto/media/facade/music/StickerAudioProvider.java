/*
 * Audio provider that still reads from the recorder, but throws those bytes away and returns
 * buffered voice PCM instead, or silence when too little is buffered. Voice chunks are accepted
 * only while started; they are queued as tasks and written into the PcmBuffer at the start of the
 * next read, so the buffer is only changed inside read.
 */
package com.garbeto.media.facade.music;

import com.garbeto.media.audio.AudioRecordProvider;
import com.garbeto.media.audio.IAudioProvider;
import com.garbeto.media.config.AudioConfig;

import java.util.concurrent.ConcurrentLinkedQueue;

class StickerAudioProvider extends AudioRecordProvider implements IAudioProvider, IVoiceStreamProvider {
    private PcmBuffer pcmBuffer = new PcmBuffer(8192);
    /**
     * A concurrent queue lets voice() run on a different thread from read().
     */
    private ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private boolean started = false;
    private byte[] scratch;

    @Override
    public void create(AudioConfig audioConfig) {
        super.create(audioConfig);
    }

    @Override
    public void start() {
        super.start();
        started = true;
    }

    @Override
    public void stop() {
        super.stop();
        started = false;
    }

    @Override
    public void pause(boolean pause) {
        super.pause(pause);

    }

    @Override
    public int getId() {
        return 1;
    }

    @Override
    public int read(byte[] buffer, int offset, int size) {
        // Scratch is sized to the caller's array so any offset plus size that fits there also fits
        // here.
        if (scratch == null || scratch.length != buffer.length) {
            scratch = new byte[buffer.length];
        }

        Runnable runnable;
        // Drains every queued write so the size check below sees all voice data received so far.
        while (pendingTasks.size() != 0 && (runnable = pendingTasks.poll()) != null) {
            runnable.run();
        }

        // E.g. size 2048 with 1500 bytes buffered takes the silence branch; those 1500 bytes stay
        // buffered until a later read finds at least 2048.
        if (pcmBuffer.getSize() >= size) {
            super.read(scratch, offset, size);   //直接不管内容读走指定长度

            //仅写入指定长度的内容
            pcmBuffer.read(buffer, offset, size);
            return size;
        } else {
            // The silence path returns the recorder's count, while the voice path always returns
            // size.
            int read = super.read(scratch, offset, size);
            for (int i = 0; i < read; i++) {
                buffer[offset + i] = 0;  //全填写0
            }
            return read;
        }
    }

    @Override
    public void voiceInfoChanged(int sampleRate, int sampleFormat, int channels) {

    }

    @Override
    public void voice(final byte[] data, long timeUs) {
        // Chunks arriving while stopped are dropped. The array is kept by reference and copied
        // only when the task runs, so it must not be reused before then.
        if (started) {
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    pcmBuffer.write(data);
                }
            });
        }
    }
}
