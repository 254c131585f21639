package com.lorvalio.ysmplayer;

/**
 * Recorder engine callback: encoder ready, publish status changed and errors.
 */
public interface IFlyMediaCallback2 {
	void engineReady();

	void publishStart();

	void publishStop();

	void publishError(int errorCode, String message);
}
