/*
 * Wraps another output stream and passes writes, flush and close through. It keeps a running total
 * of bytes written and reports that total to an optional listener after each write.
 */
package com.garbeto.media.shortvideo.transcode;

import java.io.IOException;
import java.io.OutputStream;

public class CountOutputStream extends OutputStream {

    private OutputStream out;
    private OnOutputCountListener countListener;
    private long count;

    public CountOutputStream(OutputStream outputStream) {
        this.out = outputStream;
    }

    public void setCountListener(OnOutputCountListener countListener) {
        this.countListener = countListener;
    }

    @Override
    public void close() throws IOException {
        // With a null wrapped stream every call returns early, so nothing is written and the count
        // stays at zero.
        if (out == null) {
            return;
        }
        out.close();
    }

    @Override
    public void flush() throws IOException {
        if (out == null) {
            return;
        }
        out.flush();
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (out == null) {
            return;
        }
        // The count rises before the wrapped write, so if that write throws, the total already
        // includes the lost bytes and no callback fires.
        count++;
        out.write(oneByte);
        if (countListener != null) {
            countListener.onCount(count);
        }
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        if (out == null) {
            return;
        }
        count += buffer.length;
        out.write(buffer);
        if (countListener != null) {
            countListener.onCount(count);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int counts) throws IOException {
        if (out == null) {
            return;
        }
        // Counts the requested length; for example, 4096 bytes at offset 100 adds 4096, not the
        // offset.
        count += counts;
        out.write(buffer, offset, counts);
        if (countListener != null) {
            countListener.onCount(count);
        }
    }

    public interface OnOutputCountListener {
        void onCount(long count);
    }

}
