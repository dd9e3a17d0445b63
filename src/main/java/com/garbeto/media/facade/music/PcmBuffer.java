/*
 * Growable byte queue for PCM data: writes append after the filled region, growing the backing
 * buffer when needed, and reads take bytes from the front and then compact the rest down to index
 * zero.
 */
package com.garbeto.media.facade.music;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class PcmBuffer {
    private ByteBuffer buffer;
    private int head = 0;
    private int tail = 0;
    private int size = 0;

    PcmBuffer(int n) {
        buffer = ByteBuffer.allocate(n);
    }

    void write(byte[] data, int offset, int len) {
        if (len > (buffer.capacity() - size)) {
            // New capacity is the larger of double the old one and the exact fit, e.g. capacity
            // 8192, size 8000, len 500: 500 > 192, so max(8692, 16384) gives 16384.
            int newSize = buffer.capacity() * 2;
            //扩大累加
            ByteBuffer newBuffer = ByteBuffer.allocate(Math.max(buffer.capacity() + len - size, newSize));
            //把原来的buffer数据移动到新的buffer
            ((Buffer) buffer).position(0);
            // Copies the whole old capacity from index zero, so filled bytes keep their offsets
            // and size stays valid.
            newBuffer.put(buffer);
            //把新的buffer赋值过去
            buffer = newBuffer;
        }

        ((Buffer) buffer).position(size);
        buffer.put(data, offset, len);
        // After the put, position is the old size plus len, which becomes the new fill level.
        size = buffer.position();
    }

    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    public int getSize() {
        return size;
    }

    /**
     * Callers must ask for no more than getSize() bytes; StickerAudioProvider checks this first.
     */
    public void read(byte[] data, int offset, int size) {
        ((Buffer) buffer).position(0);

        //Reads bytes from this buffer into the given destination array.
        buffer.get(data, offset, size);
        // Compact moves the unread bytes after the ones just taken to the front, keeping unread
        // data at index zero for the next write and read.
        buffer.compact();
        this.size -= size;
    }
}
