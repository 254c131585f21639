/*
 * initMixer must run first, because saveToFile refuses to start without its main-thread handler.
 * saveToFile prepares and starts both decoders, registers itself so their playerStop calls set the
 * ended flags, and runs run on a new thread. run pulls PCM from both decoders, sums it sample by
 * sample, and feeds the sum to a MediaCodec AAC encoder. It drains the encoder into a MediaMuxer
 * until the end-of-stream buffer comes out. The running flag is shared: stop clears it and waits
 * for the thread, and run clears it when it ends, which lets the next saveToFile start.
 */
package com.lorvalio.ysmplayer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvalio.ysmplayer.player.FlyAudioFileDecoder;
import com.lorvalio.ysmplayer.recorder.FlyRtmpPublisher2;

import java.nio.ByteBuffer;

/**
 * Mixes a vocal file and an accompaniment file, each decoded by a FlyAudioFileDecoder to 16-bit
 * stereo PCM at 44100 Hz, into one AAC (mp4) file on its own thread. The status listener gets
 * sender 4 messages on the main thread: type 1 started, 2 finished, 3 error.
 */
public class MultiFileAudioMixer implements Runnable, IFlyMediaPlayerCallback {
	private static final String TAG = MultiFileAudioMixer.class.getName();
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNELS = 2;
	private static final int BITRATE = 128000;

	private Handler mainHandler;
	private IFlyMediaCallback statusListener;
	private boolean forceSoftwareEncoder = true;
	private FlyAudioFileDecoder[] decoders;
	/**
	 * ended[i] is set by decoder i through playerStop. Both accesses are synchronized.
	 */
	private final boolean[] ended = new boolean[2];
	private String savePath;
	/**
	 * The flag is volatile because caller threads write it while the mixing thread reads it.
	 */
	private volatile boolean running = false;
	private Thread thread;

	public boolean initMixer() {
		mainHandler = new Handler(Looper.getMainLooper());
		return true;
	}

	public void setForceUsingSoftwareAudioEncoder(boolean force) {
		forceSoftwareEncoder = force;
	}

	public void setStatusChangeListener(IFlyMediaCallback listener) {
		statusListener = listener;
	}

	/**
	 * @return false when a mix is running or an input can't be opened.
	 */
	public boolean saveToFile(String savePath, String vocalPath, String instrumentalPath) {
		if (running || mainHandler == null) {
			return false;
		}
		FlyAudioFileDecoder vocal = new FlyAudioFileDecoder(0);
		FlyAudioFileDecoder instrumental = new FlyAudioFileDecoder(1);
		if (!vocal.prepare(vocalPath) || !instrumental.prepare(instrumentalPath)) {
			Log.e(TAG, "prepare failed: " + vocalPath + ", " + instrumentalPath);
			// A failed input posts error -1 without any "started" message.
			notifyStatus(3, -1);
			return false;
		}
		decoders = new FlyAudioFileDecoder[]{vocal, instrumental};
		ended[0] = false;
		ended[1] = false;
		this.savePath = savePath;
		for (FlyAudioFileDecoder decoder : decoders) {
			decoder.setPlayerListener(this);
			decoder.start();
		}
		running = true;
		// posted before the thread starts, so "started" always comes before "finished"
		notifyStatus(1, 0);
		thread = new Thread(this, "MultiFileAudioMixer");
		thread.start();
		return true;
	}

	public void stop() {
		running = false;
		if (thread != null) {
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
				// The interrupt status is restored for the caller.
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
	}

	public void destroyMixer() {
		stop();
		statusListener = null;
		mainHandler = null;
	}

	@Override
	public void playerStart(int index) {
	}

	@Override
	public synchronized void playerStop(int index) {
		ended[index] = true;
	}

	private synchronized boolean isEnded(int index) {
		return ended[index];
	}

	@Override
	public void run() {
		MediaCodec encoder = null;
		MediaMuxer muxer = null;
		int track = -1;
		boolean finished = false;
		// Each input holds up to 4096 bytes, and pending[i] counts the bytes waiting in input[i].
		byte[][] input = new byte[2][4096];
		int[] pending = new int[2];
		byte[] mixed = new byte[4096];
		long samples = 0;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		try {
			MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
			encoder = FlyRtmpPublisher2.createEncoder(format, forceSoftwareEncoder);
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();
			muxer = new MediaMuxer(savePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			boolean inputDone = false;
			while (running) {
				if (!inputDone) {
					for (int i = 0; i < 2; i++) {
						// Data is read into the free tail after the pending bytes. A negative
						// return counts as no data.
						int n = decoders[i].getAudioData(input[i], pending[i], mixed.length - pending[i]);
						pending[i] += Math.max(0, n);
					}
					// Both inputs advance together: while both play, only what both have is mixed
					boolean vocalEnded = isEnded(0);
					boolean instrumentalEnded = isEnded(1);
					// After one input ends, the other input's pending bytes set the size. After
					// both end, the larger count does. For example, with 3000 and 1200 bytes
					// pending and both playing, 1200 are mixed.
					int size = vocalEnded && instrumentalEnded ? Math.max(pending[0], pending[1])
							: vocalEnded ? pending[1] : instrumentalEnded ? pending[0] : Math.min(pending[0], pending[1]);
					// The size is rounded down to whole 4-byte stereo frames, so 1203 becomes
					// 1200.
					size &= ~3;
					if (size == 0 && vocalEnded && instrumentalEnded) {
						// End of stream is queued only when both inputs have ended and are empty.
						// If no input buffer is free, inputDone stays false and the next pass
						// retries.
						inputDone = queue(encoder, mixed, 0, samples, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					} else if (size == 0) {
						// A short sleep while waiting for data avoids a busy spin.
						Thread.sleep(5);
					} else {
						for (int i = 0; i < size; i += 2) {
							int s = sample(input[0], pending[0], i) + sample(input[1], pending[1], i);
							// The sum is clipped to the 16-bit range, so 30000 + 10000 becomes
							// 32767.
							s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
							mixed[i] = (byte) s;
							// Samples are stored low byte first.
							mixed[i + 1] = (byte) (s >> 8);
						}
						for (int i = 0; i < 2; i++) {
							// The consumed bytes are dropped and the rest move to the front. An
							// ended input that held fewer bytes than size is emptied.
							int used = Math.min(size, pending[i]);
							System.arraycopy(input[i], used, input[i], 0, pending[i] - used);
							pending[i] -= used;
						}
						for (int offset = 0; offset < size; ) {
							// queueSome returns 0 when no input buffer frees within 10 ms, and
							// draining between tries frees buffers.
							int n = queueSome(encoder, mixed, offset, size - offset, samples);
							// A stereo 16-bit frame is 4 bytes, so 4096 bytes make 1024 samples,
							// about 23219 µs.
							samples += n / (2 * CHANNELS);
							offset += n;
							track = drain(encoder, muxer, track, info);
						}
					}
				}
				track = drain(encoder, muxer, track, info);
				// info keeps the flags of the last output buffer, because drain stops right after
				// the end-of-stream buffer.
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					finished = true;
					break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "mix failed: " + e.getMessage());
			running = false;
			// The error is posted as -2, and the cleanup below still runs.
			notifyStatus(3, -2);
		}
		// The decoders are stopped on every exit: finished, stopped or failed.
		for (FlyAudioFileDecoder decoder : decoders) {
			decoder.stop();
		}
		if (encoder != null) {
			try {
				encoder.stop();
			} catch (Exception e) {
				Log.w(TAG, "stop encoder: " + e.getMessage());
			}
			encoder.release();
		}
		if (muxer != null) {
			try {
				// The muxer is stopped only if drain started it, which happens once it has added
				// the track.
				if (track >= 0) {
					muxer.stop();
				}
			} catch (Exception e) {
				Log.w(TAG, "stop muxer: " + e.getMessage());
			}
			muxer.release();
		}
		// "Finished" is posted only when the encoder emitted end of stream. A stop() or an error
		// exits without it.
		if (finished) {
			notifyStatus(2, 0);
		}
		// The flag is cleared last, so another saveToFile can start only after cleanup.
		running = false;
	}

	private static int sample(byte[] data, int size, int i) {
		// A sample is read as signed 16-bit little-endian. Positions past size, including a lone
		// trailing byte, read as 0, which pads an ended input with silence.
		return i + 1 < size ? (short) ((data[i] & 0xff) | (data[i + 1] << 8)) : 0;
	}

	/**
	 * Queues as much as one input buffer takes; returns the bytes queued.
	 */
	private static int queueSome(MediaCodec encoder, byte[] data, int offset, int size, long samples) {
		int index = encoder.dequeueInputBuffer(10000);
		if (index < 0) {
			return 0;
		}
		ByteBuffer in = encoder.getInputBuffer(index);
		in.clear();
		// For example, with 4096 bytes offered and 2048 bytes free in the buffer, 2048 are queued
		// and the caller loops for the rest.
		int n = Math.min(size, in.remaining());
		in.put(data, offset, n);
		// The timestamp in microseconds comes from the samples queued so far: samples * 1000000 /
		// 44100.
		encoder.queueInputBuffer(index, 0, n, samples * 1000000L / SAMPLE_RATE, 0);
		return n;
	}

	private static boolean queue(MediaCodec encoder, byte[] data, int size, long samples, int flags) {
		int index = encoder.dequeueInputBuffer(10000);
		if (index < 0) {
			return false;
		}
		// An empty buffer carrying the flags marks the end of input.
		encoder.queueInputBuffer(index, 0, size, samples * 1000000L / SAMPLE_RATE, flags);
		return true;
	}

	/**
	 * Writes the encoder output to the file, adding the track and starting the muxer at the
	 * output format; returns the track.
	 */
	private static int drain(MediaCodec encoder, MediaMuxer muxer, int track, MediaCodec.BufferInfo info) {
		int index;
		// A timeout of 0 makes each dequeue non-blocking, so the loop ends as soon as the encoder
		// has nothing ready.
		while ((index = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
			// The first format change adds the only track and starts the muxer. Samples are
			// written only after that.
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && track < 0) {
				track = muxer.addTrack(encoder.getOutputFormat());
				muxer.start();
			} else if (index >= 0) {
				ByteBuffer out = encoder.getOutputBuffer(index);
				// Codec-config buffers are skipped because addTrack already received that data in
				// the output format.
				if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					out.position(info.offset);
					out.limit(info.offset + info.size);
					muxer.writeSampleData(track, out, info);
				}
				encoder.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					break;
				}
			}
		}
		return track;
	}

	private void notifyStatus(final int type, final int value) {
		// Each field is read once, so the check and the post use the same values even if
		// destroyMixer clears the fields meanwhile.
		final IFlyMediaCallback listener = statusListener;
		Handler handler = mainHandler;
		if (listener == null || handler == null) {
			return;
		}
		final FlyMediaStatusMessage status = new FlyMediaStatusMessage(4);
		status.setMessageType(type);
		status.setIntValue(value);
		// The post runs the listener on the main thread, whichever thread reports the status.
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStatusChanged(status);
			}
		});
	}
}
