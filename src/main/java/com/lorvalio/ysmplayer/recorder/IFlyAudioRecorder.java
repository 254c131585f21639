package com.lorvalio.ysmplayer.recorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorvalio.ysmplayer.FlyMediaStatusMessage;

/**
 * Records 16-bit PCM from the microphone through AudioRecord on its own thread and hands it to
 * the receiver; errors go to the handler as sender 2.
 */
public class IFlyAudioRecorder implements Runnable {
	private static final String TAG = IFlyAudioRecorder.class.getName();

	private final Handler messageHandler;
	private final IFlyMediaDataReceiver receiver;
	private final int sampleRate;
	private final int channelNumber;
	private int recBufferCount = 2;
	private int volume = 100;
	private boolean micEcho = false;
	private AudioTrack echoTrack;
	private AudioRecord audioRecord;
	private volatile boolean recording = false;
	private Thread thread;

	public IFlyAudioRecorder(Handler messageHandler, IFlyMediaDataReceiver receiver, int sampleRate, int channelNumber) {
		this.messageHandler = messageHandler;
		this.receiver = receiver;
		this.sampleRate = sampleRate;
		this.channelNumber = channelNumber;
	}

	/**
	 * @param bufferCount recording buffer size in minimal buffers, used on the next start.
	 */
	public void setUseDoubleRecBuffer(int bufferCount) {
		recBufferCount = bufferCount;
	}

	public void enableMicEcho(boolean enable) {
		micEcho = enable;
	}

	/**
	 * @param level 0..100, applied to the recorded samples.
	 */
	public void setVolume(int level) {
		volume = level;
	}

	private int channelConfig(boolean in) {
		if (channelNumber == 2) {
			return in ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_OUT_STEREO;
		}
		return in ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_OUT_MONO;
	}

	@SuppressLint("MissingPermission")
	public boolean startRecording() {
		if (recording) {
			return true;
		}
		int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig(true), AudioFormat.ENCODING_PCM_16BIT);
		if (minSize <= 0) {
			Log.e(TAG, "getMinBufferSize: " + minSize);
			return false;
		}
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig(true),
					AudioFormat.ENCODING_PCM_16BIT, minSize * Math.max(1, recBufferCount));
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IllegalStateException("AudioRecord not initialized");
			}
			audioRecord.startRecording();
		} catch (Exception e) {
			Log.e(TAG, "startRecording failed: " + e.getMessage());
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
			return false;
		}
		recording = true;
		thread = new Thread(this, "IFlyAudioRecorder");
		thread.start();
		return true;
	}

	public void stopRecording() {
		recording = false;
		if (thread != null) {
			try {
				thread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
	}

	public void destroy() {
		stopRecording();
	}

	@Override
	public void run() {
		// 20 ms of audio per read
		byte[] buffer = new byte[sampleRate / 50 * 2 * channelNumber];
		while (recording) {
			int n = audioRecord.read(buffer, 0, buffer.length);
			if (n < 0) {
				Log.e(TAG, "read failed: " + n);
				notifyError(n);
				break;
			}
			if (volume != 100) {
				for (int i = 0; i + 1 < n; i += 2) {
					int s = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)) * volume / 100;
					s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
					buffer[i] = (byte) s;
					buffer[i + 1] = (byte) (s >> 8);
				}
			}
			receiver.onRecvAudioData(buffer, n);
			echo(buffer, n);
		}
		audioRecord.stop();
		audioRecord.release();
		audioRecord = null;
		if (echoTrack != null) {
			echoTrack.release();
			echoTrack = null;
		}
		recording = false;
	}

	/**
	 * Plays the microphone back through the speaker while echo is on.
	 */
	private void echo(byte[] data, int size) {
		if (!micEcho) {
			return;
		}
		if (echoTrack == null) {
			int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig(false), AudioFormat.ENCODING_PCM_16BIT);
			echoTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig(false),
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, size * 2), AudioTrack.MODE_STREAM);
			echoTrack.play();
		}
		echoTrack.write(data, 0, size);
	}

	private void notifyError(int code) {
		if (messageHandler != null) {
			FlyMediaStatusMessage status = new FlyMediaStatusMessage(2);
			status.setMessageType(3);
			status.setIntValue(code);
			Message m = messageHandler.obtainMessage();
			m.obj = status;
			messageHandler.sendMessage(m);
		}
	}
}
