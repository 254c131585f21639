package com.lorvalio.ysmplayer;

/**
 * Told by a decoder when its data is ready to play and when it has stopped; the int is the
 * decoder's index.
 */
public interface IFlyMediaPlayerCallback
{
    void playerStart(int index);

    void playerStop(int index);
}
