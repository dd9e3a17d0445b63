/*
 * readPos marks the oldest byte and length counts waiting bytes, so the write position is always
 * derived from them. write grows first and then copies in up to two pieces around the array's end.
 * read copies out the same way and advances readPos.
 */
package com.uc.falcon.sound;

/**
 * FIFO of bytes in a circular array. A write that does not fit grows the array, so nothing
 * written is lost; reads take the oldest bytes first.
 */
public class ByteRingBuffer {

    private byte[] buffer;
    private int readPos;
    private int length;

    public ByteRingBuffer(int capacity) {
        // A capacity of 0 or less becomes 1, so the % in write and read never divides by 0.
        buffer = new byte[Math.max(capacity, 1)];
    }

    /**
     * Number of bytes waiting to be read.
     */
    public int getLength() {
        return length;
    }

    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    public void write(byte[] data, int offset, int count) {
        // Growing first guarantees the copies below never overwrite unread bytes.
        if (length + count > buffer.length) {
            grow(length + count);
        }
        // Wraps around. For example, capacity 4, readPos 3 and length 0 give writePos 3; a 2-byte
        // write puts 1 byte at index 3 and 1 at index 0.
        int writePos = (readPos + length) % buffer.length;
        int first = Math.min(count, buffer.length - writePos);
        System.arraycopy(data, offset, buffer, writePos, first);
        System.arraycopy(data, offset + first, buffer, 0, count - first);
        length += count;
    }

    /**
     * Moves up to count bytes into dst and returns how many were read.
     */
    public int read(byte[] dst, int offset, int count) {
        int n = Math.min(count, length);
        int first = Math.min(n, buffer.length - readPos);
        System.arraycopy(buffer, readPos, dst, offset, first);
        System.arraycopy(buffer, 0, dst, offset + first, n - first);
        // A read of everything can leave readPos anywhere; only length 0 marks the buffer as
        // empty.
        readPos = (readPos + n) % buffer.length;
        length -= n;
        return n;
    }

    private void grow(int minCapacity) {
        // At least doubles. For example, capacity 4 with 2 waiting and a 3-byte write gives max(5,
        // 8) = 8.
        byte[] bigger = new byte[Math.max(minCapacity, buffer.length * 2)];
        // Reading into the new array unwraps the waiting bytes to start at 0, which is why readPos
        // is reset next.
        int kept = read(bigger, 0, length);
        buffer = bigger;
        readPos = 0;
        length = kept;
    }
}
