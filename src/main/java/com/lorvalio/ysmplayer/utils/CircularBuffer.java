package com.lorvalio.ysmplayer.utils;

import java.nio.ByteBuffer;

/**
 * A fixed-size byte ring shared by one writer and one reader thread; each call takes the lock.
 * Writes that don't fit are cut to the free space, reads to the stored data; both return the
 * bytes moved.
 */
public class CircularBuffer
{
    private final byte[] data;
    private int readPos = 0;
    private int dataSize = 0;

    public CircularBuffer(int size)
    {
        data = new byte[size];
    }

    public synchronized void clear()
    {
        readPos = 0;
        dataSize = 0;
    }

    public synchronized int getFreeSize()
    {
        return data.length - dataSize;
    }

    public synchronized int getDataSize()
    {
        return dataSize;
    }

    /**
     * Takes size bytes from the buffer's current position.
     */
    public synchronized int putData(ByteBuffer buffer, int size)
    {
        size = Math.min(size, data.length - dataSize);
        int writePos = (readPos + dataSize) % data.length;
        int first = Math.min(size, data.length - writePos);
        buffer.get(data, writePos, first);
        buffer.get(data, 0, size - first);
        dataSize += size;
        return size;
    }

    public synchronized int putData(byte[] buffer, int offset, int size)
    {
        size = Math.min(size, data.length - dataSize);
        int writePos = (readPos + dataSize) % data.length;
        int first = Math.min(size, data.length - writePos);
        System.arraycopy(buffer, offset, data, writePos, first);
        System.arraycopy(buffer, offset + first, data, 0, size - first);
        dataSize += size;
        return size;
    }

    public synchronized int getData(byte[] buffer, int offset, int size)
    {
        size = Math.min(size, dataSize);
        int first = Math.min(size, data.length - readPos);
        System.arraycopy(data, readPos, buffer, offset, first);
        System.arraycopy(data, 0, buffer, offset + first, size - first);
        readPos = (readPos + size) % data.length;
        dataSize -= size;
        return size;
    }
}
