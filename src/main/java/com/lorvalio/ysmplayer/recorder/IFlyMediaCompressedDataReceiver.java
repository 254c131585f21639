package com.lorvalio.ysmplayer.recorder;

/**
 * Receives the encoded video of a video recorder.
 */
public interface IFlyMediaCompressedDataReceiver extends IFlyMediaDataReceiver {
	void onRecvCompressedVideoData(byte[] data, int size, long ptsMilliseconds, boolean isKeyFrame);

	void onRecvConfigurationData(byte[] sps, int spsSize, byte[] pps, int ppsSize);

	/**
	 * @return time (ms) the video timestamps count from, 0 before the codecs are set up.
	 */
	long getVideoStartTime();

	boolean canReceiveVideoData();
}
