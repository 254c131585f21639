package com.lorvalio.ysmplayer.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;

import java.nio.ByteBuffer;

/**
 * Encodes the recorded PCM to AAC and saves it, with the encoded video of the video recorder, to
 * an mp4 file through MediaMuxer. Status messages go to the handler as sender 3.
 * RTMP publishing is a plain stand-in: no streaming engine is available, so startPublish reports
 * an error status and returns false.
 */
public class FlyRtmpPublisher2 implements IFlyMediaCompressedDataReceiver {
	private static final String TAG = FlyRtmpPublisher2.class.getName();
	private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;

	private final Handler messageHandler;
	private final Object lock = new Object();

	private int audioSampleRate = 44100;
	private int channelNumber = 1;
	private int audioBitrate = 64000;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int videoFps = 24;
	private int videoBitrate = 300000;
	private boolean useHardwareAudioEncoder = false;
	/**
	 * Mute applies to the live stream; the saved file keeps what is recorded.
	 */
	private boolean audioMute = false;
	private boolean videoMute = false;

	private MediaCodec audioEncoder;
	private MediaFormat audioFormat;
	private MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
	private long audioSamplesIn = 0;
	private boolean videoCodecReady = false;
	private long videoStartTime = 0;
	private byte[] sps;
	private byte[] pps;

	private MediaMuxer muxer;
	private int audioTrack = -1;
	private int videoTrack = -1;
	private long saveStartUs;
	private long pauseStartUs;
	private long pausedUs;
	private boolean paused = false;
	private long lastAudioPtsUs = -1;
	private long lastVideoPtsUs = -1;

	private long statStartTime = 0;
	private long statVideoFrames = 0;
	private long statBytes = 0;

	public FlyRtmpPublisher2(Handler messageHandler) {
		this.messageHandler = messageHandler;
	}

	/**
	 * A value of -1 keeps the current setting.
	 */
	public void setCodecInfo(int sampleRate, int channels, int width, int height, int fps, int bitrate) {
		if (sampleRate != -1) audioSampleRate = sampleRate;
		if (channels != -1) channelNumber = channels;
		if (width != -1) videoWidth = width;
		if (height != -1) videoHeight = height;
		if (fps != -1) videoFps = fps;
		if (bitrate != -1) videoBitrate = bitrate;
	}

	public void setAudioBitrate(int bitrate) {
		audioBitrate = bitrate;
	}

	public void setUseHardwareAudioEncoder(boolean hardware) {
		useHardwareAudioEncoder = hardware;
	}

	/**
	 * Creates an encoder for the format: a software-only one when software is asked for and the
	 * device lists one, else the default encoder of the type.
	 */
	public static MediaCodec createEncoder(MediaFormat format, boolean software) throws Exception {
		String mime = format.getString(MediaFormat.KEY_MIME);
		if (software && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
				if (info.isEncoder() && info.isSoftwareOnly()) {
					for (String type : info.getSupportedTypes()) {
						if (type.equalsIgnoreCase(mime)) {
							return MediaCodec.createByCodecName(info.getName());
						}
					}
				}
			}
		}
		return MediaCodec.createEncoderByType(mime);
	}

	public int initAudioCodec() {
		synchronized (lock) {
			uninitAudioCodec();
			try {
				MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, audioSampleRate, channelNumber);
				format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
				audioEncoder = createEncoder(format, !useHardwareAudioEncoder);
				audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				audioEncoder.start();
				audioFormat = format;
			} catch (Exception e) {
				Log.e(TAG, "initAudioCodec failed: " + e.getMessage());
				uninitAudioCodec();
				return -1;
			}
			audioSamplesIn = 0;
			videoStartTime = System.currentTimeMillis();
			statStartTime = videoStartTime;
			statVideoFrames = 0;
			statBytes = 0;
			return 0;
		}
	}

	/**
	 * The video arrives encoded from the video recorder; this accepts it at the set output size.
	 */
	public int initVideoCodec() {
		if (videoWidth <= 0 || videoHeight <= 0) {
			return -1;
		}
		videoCodecReady = true;
		return 0;
	}

	private void uninitAudioCodec() {
		if (audioEncoder != null) {
			try {
				audioEncoder.stop();
			} catch (Exception e) {
				Log.w(TAG, "stop audio encoder: " + e.getMessage());
			}
			audioEncoder.release();
			audioEncoder = null;
		}
	}

	public void uninitCodecs() {
		synchronized (lock) {
			uninitAudioCodec();
			videoCodecReady = false;
			videoStartTime = 0;
			sps = null;
			pps = null;
		}
	}

	public void destroyPublisher() {
		stopPublish();
		stopSaveToFile();
		uninitCodecs();
	}

	public void muteAudio(boolean enable) {
		audioMute = enable;
	}

	public void muteVideo(boolean enable) {
		videoMute = enable;
	}

	public boolean startPublish(String url) {
		Log.e(TAG, "RTMP publishing not available: " + url);
		notifyStatus(3, -1, "RTMP publishing not available");
		return false;
	}

	public void stopPublish() {
	}

	public boolean startSaveToFile(String fileFullPath) {
		synchronized (lock) {
			if (muxer != null || audioEncoder == null) {
				return false;
			}
			try {
				muxer = new MediaMuxer(fileFullPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
				audioTrack = muxer.addTrack(audioFormat);
				if (videoCodecReady) {
					MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
					format.setInteger(MediaFormat.KEY_FRAME_RATE, videoFps);
					format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
					if (sps != null && pps != null) {
						format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
						format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
					}
					videoTrack = muxer.addTrack(format);
				}
				muxer.start();
			} catch (Exception e) {
				Log.e(TAG, "startSaveToFile failed: " + fileFullPath + ", " + e.getMessage());
				releaseMuxer();
				return false;
			}
			saveStartUs = System.nanoTime() / 1000;
			pausedUs = 0;
			paused = false;
			lastAudioPtsUs = -1;
			lastVideoPtsUs = -1;
			return true;
		}
	}

	private void releaseMuxer() {
		if (muxer != null) {
			try {
				muxer.release();
			} catch (Exception e) {
				Log.w(TAG, "release muxer: " + e.getMessage());
			}
			muxer = null;
		}
		audioTrack = -1;
		videoTrack = -1;
	}

	public void stopSaveToFile() {
		synchronized (lock) {
			if (muxer == null) {
				return;
			}
			try {
				muxer.stop();
			} catch (Exception e) {
				Log.e(TAG, "stopSaveToFile: " + e.getMessage());
			}
			releaseMuxer();
		}
	}

	public boolean isSavingToFile() {
		return muxer != null;
	}

	public boolean pause() {
		synchronized (lock) {
			if (muxer == null) {
				return false;
			}
			if (!paused) {
				paused = true;
				pauseStartUs = System.nanoTime() / 1000;
			}
			return true;
		}
	}

	public boolean resume() {
		synchronized (lock) {
			if (muxer == null) {
				return false;
			}
			if (paused) {
				paused = false;
				pausedUs += System.nanoTime() / 1000 - pauseStartUs;
			}
			return true;
		}
	}

	public int getVideoFps() {
		long elapsed = System.currentTimeMillis() - statStartTime;
		return statStartTime > 0 && elapsed > 0 ? (int) (statVideoFrames * 1000 / elapsed) : 0;
	}

	public double getBW() {
		long elapsed = System.currentTimeMillis() - statStartTime;
		return statStartTime > 0 && elapsed > 0 ? statBytes * 8000.0 / elapsed : 0;
	}

	/**
	 * File time of a sample: time since the save started less the paused time, kept increasing
	 * per track.
	 */
	private long filePts(long last) {
		long pts = System.nanoTime() / 1000 - saveStartUs - pausedUs;
		return pts <= last ? last + 1 : pts;
	}

	private void writeSample(int track, ByteBuffer data, int size, int flags, boolean isVideo) {
		if (muxer == null || paused || track < 0 || size <= 0) {
			return;
		}
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		long pts = filePts(isVideo ? lastVideoPtsUs : lastAudioPtsUs);
		info.set(data.position(), size, pts, flags);
		try {
			muxer.writeSampleData(track, data, info);
		} catch (Exception e) {
			Log.e(TAG, "writeSampleData failed: " + e.getMessage());
			return;
		}
		if (isVideo) {
			lastVideoPtsUs = pts;
		} else {
			lastAudioPtsUs = pts;
		}
	}

	@Override
	public void onRecvAudioData(byte[] data, int size) {
		synchronized (lock) {
			if (audioEncoder == null) {
				return;
			}
			try {
				int offset = 0;
				while (offset < size) {
					int index = audioEncoder.dequeueInputBuffer(10000);
					if (index < 0) {
						break;
					}
					ByteBuffer in = audioEncoder.getInputBuffer(index);
					in.clear();
					int n = Math.min(size - offset, in.remaining());
					in.put(data, offset, n);
					long pts = audioSamplesIn * 1000000L / audioSampleRate;
					audioSamplesIn += n / (2 * channelNumber);
					audioEncoder.queueInputBuffer(index, 0, n, pts, 0);
					offset += n;
					drainAudio();
				}
			} catch (Exception e) {
				Log.e(TAG, "audio encode failed: " + e.getMessage());
				notifyStatus(3, -11, "audio encode failed");
			}
		}
	}

	private void drainAudio() {
		int index;
		while ((index = audioEncoder.dequeueOutputBuffer(audioInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				audioFormat = audioEncoder.getOutputFormat();
			} else if (index >= 0) {
				ByteBuffer out = audioEncoder.getOutputBuffer(index);
				statBytes += audioInfo.size;
				if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					out.position(audioInfo.offset);
					out.limit(audioInfo.offset + audioInfo.size);
					writeSample(audioTrack, out, audioInfo.size, audioInfo.flags, false);
				}
				audioEncoder.releaseOutputBuffer(index, false);
			}
		}
	}

	@Override
	public void onRecvCompressedVideoData(byte[] data, int size, long ptsMilliseconds, boolean isKeyFrame) {
		synchronized (lock) {
			if (!videoCodecReady) {
				return;
			}
			statVideoFrames++;
			statBytes += size;
			writeSample(videoTrack, ByteBuffer.wrap(data, 0, size), size,
					isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, true);
		}
	}

	/**
	 * The parameter sets of a hardware video encoder: the encoder is ready.
	 */
	@Override
	public void onRecvConfigurationData(byte[] sps, int spsSize, byte[] pps, int ppsSize) {
		synchronized (lock) {
			this.sps = java.util.Arrays.copyOf(sps, spsSize);
			this.pps = java.util.Arrays.copyOf(pps, ppsSize);
		}
		notifyStatus(7, 0, null);
	}

	@Override
	public long getVideoStartTime() {
		return videoStartTime;
	}

	@Override
	public boolean canReceiveVideoData() {
		return audioEncoder != null;
	}

	private void notifyStatus(int type, int intValue, String strValue) {
		if (messageHandler != null) {
			FlyMediaStatusMessage status = new FlyMediaStatusMessage(3);
			status.setMessageType(type);
			status.setIntValue(intValue);
			status.setStrValue(strValue);
			Message m = messageHandler.obtainMessage();
			m.obj = status;
			messageHandler.sendMessage(m);
		}
	}
}
