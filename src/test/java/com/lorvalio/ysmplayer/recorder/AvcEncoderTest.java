/*
 * Tests AvcEncoder against Robolectric's shadow MediaCodec. Most tests register an AVC encoder
 * whose codec copies each input buffer to its output, so the size of the first encoded frame
 * equals the codec input built from one raw frame. This shows whether the chroma planes were
 * padded. Other tests cover reopening after a failed configure, the number of drain threads after
 * repeated close and open, close waiting for a frame inside the codec, and release after a failed
 * stop. Some tests change SDK_INT, and tearDown restores it.
 */
package com.lorvalio.ysmplayer.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AvcEncoderTest {
	/** Codecs that fail to stop, as in an error state, counting the codecs released. */
	@Implements(MediaCodec.class)
	public static class ShadowFailingMediaCodec extends ShadowMediaCodec {
		/**
		 * Static, so it counts across tests; only the test that installs this shadow reads it.
		 */
		static final AtomicInteger released = new AtomicInteger();

		@Implementation
		protected void native_stop() {
			throw new IllegalStateException("codec in error state");
		}

		@Implementation
		protected void native_release() {
			released.incrementAndGet();
		}
	}

	/**
	 * Taken when the test instance is created, before any test changes it, so tearDown can put it
	 * back.
	 */
	private final int sdk = Build.VERSION.SDK_INT;
	/**
	 * A copy-on-write list, so the test can read the sizes while the listener adds to it.
	 */
	private final List<Integer> frameSizes = new CopyOnWriteArrayList<>();

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	/** An AVC encoder of the given name, whose frames go through the given codec. */
	private static void addEncoder(String name, ShadowMediaCodec.CodecConfig.Codec codec) {
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480))
						.setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Planar}).build()).build());
		// Input and output buffers of 640 * 480 * 2 bytes hold a 640x480 frame of 640 * 480 * 3 /
		// 2 bytes with room for padding.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
				new ShadowMediaCodec.CodecConfig(640 * 480 * 2, 640 * 480 * 2, codec));
	}

	private static AvcEncoder encoder(int width, int height) {
		AvcEncoder encoder = new AvcEncoder();
		// Sets the frame size, 15 as the third argument, and true, and fails the test unless
		// initWriter succeeds.
		assertTrue(encoder.initWriter(width, height, 15, true));
		return encoder;
	}

	/** Opens the encoder and collects the size of each frame coming out. */
	private void start(AvcEncoder encoder) {
		encoder.setFrameListener(new EncodedFrameListener() {
			@Override
			public void frameReceived(byte[] frameData, int dataSize, long ptsMilliseconds, boolean isKeyFrame) {
				frameSizes.add(dataSize);
			}

			@Override
			public void avcParametersSetsEstablished(byte[] sps, byte[] pps) {
			}

			@Override
			public void encodeError(int errorCode) {
			}
		});
		assertTrue(encoder.open(null));
		encoder.setStartTimestamp(System.currentTimeMillis());
	}

	/** The size of the codec input made from one Y/U/V frame of width x height. */
	private int inputSize(AvcEncoder encoder, int width, int height) throws Exception {
		start(encoder);
		// One all-zero frame: a Y plane of width * height bytes, then U and V planes of a quarter
		// of that each.
		encoder.offerEncoder(new byte[width * height * 3 / 2]);
		// Waits up to 250 * 20 ms = 5 seconds for the first frame.
		for (int i = 0; i < 250 && frameSizes.isEmpty(); i++) {
			Thread.sleep(20);
		}
		encoder.close();
		// The codec copies its input, so the first frame's size is the size of the input it was
		// fed.
		return frameSizes.get(0);
	}

	@Test
	public void chromaPlanesOfAFrameAlreadyAlignedTo2048StayInPlace() throws Exception {
		// a Qualcomm encoder on an old device aligns the chroma planes; 640x480 already is aligned
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
		addEncoder("OMX.qcom.video.encoder.avc", (in, out) -> out.put(in));
		assertEquals(640 * 480 * 3 / 2, inputSize(encoder(640, 480), 640, 480));
	}

	@Test
	public void testModeTwoAfterModeOnePadsOnlyThePlanes() throws Exception {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
		addEncoder("test.avc.encoder", (in, out) -> out.put(in));
		AvcEncoder encoder = encoder(176, 144);
		// Mode 1 is set before mode 2, and the expected size holds for that order.
		encoder.setTestMode(1);
		encoder.setTestMode(2);
		// 176 * 144 = 12 * 2048 + 768, so 1280 bytes align the chroma planes
		assertEquals(176 * 144 * 3 / 2 + 1280, inputSize(encoder, 176, 144));
	}

	@Test
	public void opensAgainAfterTheCodecFailedToConfigure() {
		// Only the first configure is refused, so the second open can succeed.
		boolean[] refuse = {true};
		addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				out.put(in);
			}

			@Override
			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				if (refuse[0]) {
					refuse[0] = false;
					throw new IllegalStateException("refused");
				}
			}
		});
		AvcEncoder encoder = encoder(640, 480);
		// The first open fails on the refused configure, and the next open on the same encoder
		// must succeed.
		assertFalse(encoder.open(null));
		assertTrue(encoder.open(null));
		encoder.close();
	}

	/** Threads of the group that are in an AvcEncoder drain loop. */
	private static int drainThreads(ThreadGroup group) {
		// Room for 16 threads; enumerate fills the array and returns how many it stored.
		Thread[] threads = new Thread[16];
		int count = 0;
		for (int i = group.enumerate(threads) - 1; i >= 0; i--) {
			for (StackTraceElement frame : threads[i].getStackTrace()) {
				// A thread counts once if any frame of its stack is AvcEncoder.run.
				if (frame.getClassName().equals(AvcEncoder.class.getName()) && frame.getMethodName().equals("run")) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	@Test
	public void closeThenOpenAgainLeavesOneDrainThread() throws Exception {
		addEncoder("test.avc.encoder", (in, out) -> out.put(in));
		AvcEncoder encoder = encoder(640, 480);
		// the drain threads join the group of the thread that opens
		ThreadGroup group = new ThreadGroup("encoder");
		Thread restarts = new Thread(group, () -> {
			// One open, then five close and open pairs, leaving the encoder open.
			encoder.open(null);
			for (int i = 0; i < 5; i++) {
				encoder.close();
				encoder.open(null);
			}
		});
		restarts.start();
		restarts.join();
		// The pause gives the drain threads of closed sessions time to end before they are
		// counted.
		Thread.sleep(300);
		assertEquals(1, drainThreads(group));
		encoder.close();
		Thread.sleep(300);
		// After the last close, no drain thread is left.
		assertEquals(0, drainThreads(group));
	}

	@Test
	public void closeWaitsForTheFrameBeingOffered() throws Exception {
		CountDownLatch inCodec = new CountDownLatch(1);
		CountDownLatch proceed = new CountDownLatch(1);
		// The codec signals that it holds a frame, then blocks for up to 10 seconds until the test
		// lets it go on.
		addEncoder("test.avc.encoder", (in, out) -> {
			inCodec.countDown();
			try {
				proceed.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			out.put(in);
		});
		AvcEncoder encoder = encoder(640, 480);
		start(encoder);
		List<String> done = new CopyOnWriteArrayList<>();
		Thread feed = new Thread(() -> {
			encoder.offerEncoder(new byte[640 * 480 * 3 / 2]);
			done.add("frame");
		});
		feed.start();
		// The frame is now inside the codec before close is called.
		assertTrue(inCodec.await(10, TimeUnit.SECONDS));
		Thread close = new Thread(() -> {
			encoder.close();
			done.add("close");
		});
		close.start();
		// Gives close 200 ms to finish early, which it must not do while the frame is still in the
		// codec.
		Thread.sleep(200);
		proceed.countDown();
		feed.join(10000);
		close.join(10000);
		// The offer must finish before close returns.
		assertArrayEquals(new Object[]{"frame", "close"}, done.toArray());
	}

	@Test
	@Config(shadows = ShadowFailingMediaCodec.class)
	public void closeReleasesACodecThatFailsToStop() {
		addEncoder("test.avc.encoder", (in, out) -> out.put(in));
		AvcEncoder encoder = encoder(640, 480);
		assertTrue(encoder.open(null));
		encoder.close();
		// The codec is released exactly once, even though stopping it threw.
		assertEquals(1, ShadowFailingMediaCodec.released.get());
	}
}
