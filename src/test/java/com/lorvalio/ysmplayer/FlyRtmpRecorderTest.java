/*
 * Runs FlyRtmpRecorder2 under Robolectric with a shadow microphone and a shadow camera 0. Each
 * test picks camera 0 with initRecorder, starts the engine and checks the outcome. The outcomes
 * are the video output size when an AVC encoder is present, a failed start and save when no
 * encoder is present, and pausing and resuming a save in audio-only mode. tearDown stops the
 * engine and then destroys the recorder after every test.
 */
package com.lorvalio.ysmplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FlyRtmpRecorderTest {
	private FlyRtmpRecorder2 recorder;

	@Before
	public void setUp() {
		// the microphone gives 20 ms of samples per read, in real time
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupt ends the read early with 0 bytes instead of throwing.
					return 0;
				}
				return size;
			}
		});
		// Registers camera 0 so that initRecorder(0) has a camera to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		recorder = new FlyRtmpRecorder2(new SurfaceView(RuntimeEnvironment.getApplication()), null);
	}

	@After
	public void tearDown() {
		// The engine is stopped before the recorder is destroyed, including after a failed start.
		recorder.stopEngine();
		recorder.destroy();
	}

	private static String file(String name) {
		// Paths in the app's cache directory, which Robolectric gives each test.
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name).getPath();
	}

	@Test
	public void theFirstStartEngineUsesTheCustomPreviewResolution() {
		// Registers an AVC encoder that takes 320x240 semi-planar frames. Without an encoder,
		// startEngine fails, as the next test shows.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
						.setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
		// the camera previews at 640x480 unless told otherwise
		recorder.setCustomPreviewResolution(320, 240, 300000, 15);
		assertTrue(recorder.initRecorder(0));
		assertTrue(recorder.startEngine());
		// The output frame takes the custom 320x240 size rather than the default preview size.
		assertEquals(320, recorder.videoRecorder.getOutputFrameWidth());
		assertEquals(240, recorder.videoRecorder.getOutputFrameHeight());
	}

	@Test
	public void aFailedVideoStartLeavesNoAudioCodecToSaveWith() {
		// no AVC encoder: the video recorder can't start
		assertTrue(recorder.initRecorder(0));
		assertFalse(recorder.startEngine());
		// After the failed start, saving to a file is refused.
		assertFalse(recorder.startSaveToFile(file("failed.mp4")));
	}

	@Test
	public void pausesAndResumesSavingInAudioOnlyMode() {
		// Audio-only mode starts without any AVC encoder registered.
		recorder.setAudioOnly(true);
		assertTrue(recorder.initRecorder(0));
		assertTrue(recorder.startEngine());
		assertTrue(recorder.startSaveToFile(file("audio.mp4")));
		assertTrue(recorder.pauseSaveToFile());
		assertTrue(recorder.isSaveToFilePaused());
		assertTrue(recorder.resumeSaveToFile());
		recorder.stopSaveToFile();
	}
}
