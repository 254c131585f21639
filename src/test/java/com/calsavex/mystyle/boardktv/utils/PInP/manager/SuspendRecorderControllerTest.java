/*
 * Exercises the recorder behind SuspendWindowService: saving a song from camera and microphone,
 * audio-only saving without a camera, mixing two audio files, and taking the mixer's encoder from
 * preferences. setUp gives ShadowAudioRecord a source whose reads block on a sleep, so the
 * recording threads produce data over real time and files grow gradually. Each test starts the
 * service through startService, polls with waitFor while the threads work, and reads the saved row
 * through onlyRecord. tearDown destroys the service and clears camera info so the next test starts
 * without a camera.
 */
package com.calsavex.mystyle.boardktv.utils.PInP.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Looper;

import com.calsavex.mystyle.boardktv.R;
import com.calsavex.mystyle.boardktv.application.MApplication;
import com.calsavex.mystyle.boardktv.utils.PInP.bean.VideoCopysModel;
import com.calsavex.mystyle.boardktv.utils.PInP.db.VideoCopyDbHelper;
import com.calsavex.mystyle.boardktv.utils.PInP.service.SuspendWindowService;
import com.lorvalio.ysmplayer.FlyMediaStatusMessage;
import com.lorvalio.ysmplayer.IFlySnapshotListener;
import com.obtazo.library.util.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SuspendRecorderControllerTest {
	/**
	 * Bytes in one 640×480 YUV 4:2:0 frame: 640 × 480 × 3 / 2 = 460800.
	 */
	private static final int FRAME_SIZE = 640 * 480 * 3 / 2;
	private ServiceController<SuspendWindowService> service;

	@Before
	public void setUp() {
		// the microphone gives 20 ms of samples per read, in real time
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// Returning 0 on interrupt lets a reading thread stop promptly once
					// interrupted.
					return 0;
				}
				// Reports the full requested size as read and leaves the buffer content untouched.
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		service.destroy();
		ShadowCamera.clearCameraInfo();
	}

	private void startService() {
		service = Robolectric.buildService(SuspendWindowService.class).create();
		// create runs onCreate; idling the main looper runs what it posted, after which the engine
		// must be running.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SuspendWindowRecorderController.isEngineRunning());
	}

	/**
	 * Waits up to 10 s for the recording threads, running the main looper meanwhile.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 20 ms make up the 10 s bound; the looper is idled each round so results
		// posted to the main thread are delivered.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static VideoCopysModel onlyRecord() {
		VideoCopyDbHelper helper = new VideoCopyDbHelper();
		List<VideoCopysModel> records = helper.query();
		helper.close();
		// Exactly one saved row must exist; any other count fails here.
		assertEquals(1, records.size());
		return records.get(0);
	}

	@Test
	public void savesSongFromCameraAndMicrophoneAndTakesSnapshot() throws Exception {
		// an H3 box: camera preview frames go to the AVC encoder
		ShadowBuild.setHardware("sun8i");
		// One camera plus an AVC encoder accepting YUV420SemiPlanar at 640×480; with these the
		// engine must not be in audio-only mode.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480))
						.setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
				new ShadowMediaCodec.CodecConfig(FRAME_SIZE, FRAME_SIZE, (in, out) -> out.put(in)));
		startService();
		assertFalse(SuspendWindowRecorderController.isAudioOnlyMode());

		assertTrue(SuspendRecorderController.startSaveToFile("song"));
		// A second start while saving is refused and adds no row.
		assertFalse(SuspendRecorderController.startSaveToFile("song 2"));
		VideoCopysModel record = onlyRecord();
		assertEquals("song", record.songName);
		assertFalse(record.complete);
		File file = new File(record.getVideoPath());
		waitFor(() -> file.length() > 0);
		// File size before any camera frame; growth past it by more than two frames shows video
		// frames reached the file.
		long audioOnly = file.length();

		// Reaches the camera through the private rtmpRecorder and videoRecorder fields so preview
		// frames can be fed by hand.
		Object recorder = ReflectionHelpers.getStaticField(SuspendWindowRecorderController.class, "rtmpRecorder");
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(recorder, "videoRecorder"), "camera");
		List<YuvImage> snapshots = new ArrayList<>();
		// A separate instance with null arguments, used only to register the snapshot listener and
		// request one snapshot.
		SuspendWindowRecorderController controller = new SuspendWindowRecorderController(RuntimeEnvironment.getApplication(), null, null);
		controller.setSnapshotListener(new IFlySnapshotListener() {
			@Override
			public void onImageArrived(ByteBuffer image, int width, int height) {
			}

			@Override
			public void onImageArrived(YuvImage image, int rotation, int cropRight, int cropBottom) {
				snapshots.add(image);
			}
		});
		controller.takeSnapshot();
		// Three zero-filled frames 50 ms apart: the wait needs over two frames of growth and a
		// snapshot, and one request must give exactly one snapshot.
		for (int i = 0; i < 3; i++) {
			shadowOf(camera).invokePreviewCallback(new byte[FRAME_SIZE]);
			Thread.sleep(50);
		}
		waitFor(() -> file.length() > audioOnly + 2 * FRAME_SIZE && !snapshots.isEmpty());
		assertEquals(1, snapshots.size());
		assertEquals(640, snapshots.get(0).getWidth());

		SuspendRecorderController.stopSaveToFile();
		assertFalse(SuspendRecorderController.isSavingToFile());
		long closed = file.length();
		// After stop the length must not change over 100 ms and the row must be marked complete.
		Thread.sleep(100);
		assertEquals(closed, file.length());
		assertTrue(onlyRecord().complete);
	}

	@Test
	public void recordsAudioOnlyWithoutCamera() throws Exception {
		startService();
		assertTrue(SuspendWindowRecorderController.isAudioOnlyMode());
		// A null song name is accepted.
		assertTrue(SuspendRecorderController.startSaveToFile(null));
		File file = new File(onlyRecord().getVideoPath());
		waitFor(() -> file.length() > 0);
		long size = file.length();
		// A second growth shows the file keeps being written rather than written once.
		waitFor(() -> file.length() > size);
		SuspendRecorderController.stopSaveToFile();
		assertTrue(onlyRecord().complete);
	}

	/**
	 * Fills the array with value as little-endian 16-bit samples; bytes must be even, or the last
	 * putShort overflows the buffer.
	 */
	private static byte[] pcm(short value, int bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
		while (buffer.hasRemaining()) {
			buffer.putShort(value);
		}
		return buffer.array();
	}

	@Test
	public void mixesVocalAndAccompanimentIntoOneFile() throws Exception {
		startService();
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		String vocal = new File(dir, "vocal.m4a").getPath();
		String accompaniment = new File(dir, "accompaniment.m4a").getPath();
		File mixed = new File(dir, "mixed.m4a");
		MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2);
		// 8192 bytes of vocal at 1000 and 4096 bytes of accompaniment at -3000, both 44.1 kHz
		// stereo raw PCM.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(vocal), format, pcm((short) 1000, 8192));
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(accompaniment), format, pcm((short) -3000, 4096));
		List<FlyMediaStatusMessage> status = new ArrayList<>();
		SuspendWindowRecorderController.setAudioMixerCallBack(status::add);

		SuspendWindowRecorderController.startAudioMix(mixed.getPath(), vocal, accompaniment);
		// Waits until the latest status message has type 2.
		waitFor(() -> !status.isEmpty() && status.get(status.size() - 1).getMessageType() == 2);
		// the stand-in codecs pass PCM through: the file holds the sum, then the longer input alone
		byte[] expected = new byte[8192];
		// Worked values: the first 4096 bytes are samples of 1000 + (-3000) = -2000, the next 4096
		// only the vocal's 1000.
		System.arraycopy(pcm((short) -2000, 4096), 0, expected, 0, 4096);
		System.arraycopy(pcm((short) 1000, 4096), 0, expected, 4096, 4096);
		assertArrayEquals(expected, Files.readAllBytes(mixed.toPath()));
	}

	@Test
	public void mixerFollowsTheAudioEncoderSetting() {
		// Software video with hardware audio: the mixer must follow the audio setting, so
		// forceSoftwareEncoder stays false.
		PreferencesUtil.writeString(RuntimeEnvironment.getApplication().getString(R.string.live_video_code_type), "software_encode");
		PreferencesUtil.writeString(RuntimeEnvironment.getApplication().getString(R.string.live_audio_code_type), "hardware_encode");
		startService();
		Object mixer = ReflectionHelpers.getStaticField(SuspendWindowRecorderController.class, "audioMixer");
		assertFalse(ReflectionHelpers.<Boolean>getField(mixer, "forceSoftwareEncoder"));
	}
}
