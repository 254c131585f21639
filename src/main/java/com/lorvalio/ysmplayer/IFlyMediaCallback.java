package com.lorvalio.ysmplayer;

/**
 * Status listener of the audio mixer: sender 4, type 1 started, 2 finished, 3 error (int value
 * the error code).
 */
public interface IFlyMediaCallback {
	void onStatusChanged(FlyMediaStatusMessage status);
}
