package com.lorvalio.ysmplayer.recorder;

/**
 * Receives the H.264 output of a video encoder.
 */
public interface EncodedFrameListener {
	void frameReceived(byte[] frameData, int dataSize, long ptsMilliseconds, boolean isKeyFrame);

	void avcParametersSetsEstablished(byte[] sps, byte[] pps);

	void encodeError(int errorCode);
}
