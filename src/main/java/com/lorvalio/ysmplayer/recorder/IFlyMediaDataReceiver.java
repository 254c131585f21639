package com.lorvalio.ysmplayer.recorder;

/**
 * Receives the raw media data of the recorders: 16-bit PCM from the audio recorder.
 */
public interface IFlyMediaDataReceiver {
	void onRecvAudioData(byte[] data, int size);
}
