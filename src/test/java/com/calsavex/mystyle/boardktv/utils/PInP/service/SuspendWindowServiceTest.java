/*
 * Checks that the floating-window recording service comes up as a foreground service with one GL
 * surface window and a running, non-audio-only engine, and that destroying it stops the engine and
 * removes the window. The microphone shadow is given a paced silent source before each test, and
 * registered camera info is cleared after each one.
 */
package com.calsavex.mystyle.boardktv.utils.PInP.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;

import com.calsavex.mystyle.boardktv.application.MApplication;
import com.calsavex.mystyle.boardktv.utils.PInP.manager.SuspendWindowRecorderController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuspendWindowServiceTest {

	@Before
	public void setUp() {
		// the microphone gives 20 ms of silence per read, in real time
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			// Every read is paced to about 20 ms of real time, so the engine's audio reads behave
			// like a live microphone instead of spinning.
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupted read reports zero bytes, which lets the reading thread stop
					// without an exception.
					return 0;
				}
				// Returning the requested size reports a full buffer; the bytes in data are left
				// unwritten, so whatever is already there is read.
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		// Camera info registered by a test would otherwise still be present in the next test.
		ShadowCamera.clearCameraInfo();
	}

	@Test
	public void startsInForegroundWithWindowAndReadyEngine() {
		// Registers one camera with id 0; with a camera present, the test expects the engine not
		// to be in audio-only mode.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// create() runs the service's onCreate, which is expected to post the notification and add
		// the window before any assertion runs.
		ServiceController<SuspendWindowService> controller = Robolectric.buildService(SuspendWindowService.class).create();
		Context app = RuntimeEnvironment.getApplication();
		ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		List<View> windows = windowManager.getViews();

		assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
		assertEquals(1, windows.size());
		assertTrue(windows.get(0) instanceof GLSurfaceView);
		// Work the service posted to the main looper only runs when it is idled, so the engine
		// checks come after this.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SuspendWindowRecorderController.isEngineRunning());
		assertFalse(SuspendWindowRecorderController.isAudioOnlyMode());
		assertTrue(ShadowLog.getLogsForTag(SuspendWindowService.TAG).stream().anyMatch(log -> log.msg.equals("engineReady")));

		// Destroying the service must both stop the engine and remove the view from the shadow
		// window manager.
		controller.destroy();
		assertFalse(SuspendWindowRecorderController.isEngineRunning());
		assertTrue(windowManager.getViews().isEmpty());
	}
}
