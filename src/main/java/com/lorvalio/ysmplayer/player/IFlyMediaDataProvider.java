package com.lorvalio.ysmplayer.player;

/**
 * Hands FlyAudioPlayer the next chunk of PCM to write; null or empty when none is ready.
 */
public interface IFlyMediaDataProvider
{
    byte[] getAudioData(int size);
}
