package com.lorvalio.ysmplayer.player;

/**
 * A PCM source read into the caller's array: returns the bytes copied, or -1 when none are ready
 * or the source has ended; the timestamp is the playing position in ms.
 */
public interface IFlyMediaDataProvider2
{
    int getAudioData(byte[] data, int offset, int bytesRequested);

    long getAudioTimestamp();
}
