/*
 * Drives GLSurfaceVideoRecorder with a Robolectric activity, a GLSurfaceView and a main-looper
 * handler, and calls the renderer's onSurfaceCreated by hand. It checks that a second surface
 * creation releases the previewing camera and starts a new one, and that startRecording returns
 * false when no camera resolution was set.
 */
package com.lorvalio.ysmplayer.recorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GLSurfaceVideoRecorderTest {
	private GLSurfaceVideoRecorder recorder;

	@Before
	public void setUp() {
		// Gives Robolectric's camera shadow a camera with id 0, the id passed to initVideoRecorder
		// and startPreview.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GLSurfaceView view = new GLSurfaceView(activity);
		activity.setContentView(view);
		Handler handler = new Handler(Looper.getMainLooper());
		recorder = new GLSurfaceVideoRecorder(handler, new FlyRtmpPublisher2(handler), view);
		recorder.setContent(activity);
		assertTrue(recorder.initVideoRecorder(0));
		recorder.setCameraFps(15);
	}

	@After
	public void tearDown() {
		recorder.destroyVideoRecorder();
	}

	private Camera camera() {
		// Reads the recorder's private mCamera by reflection, so each call sees whichever camera
		// the recorder holds at that moment.
		return ReflectionHelpers.getField(recorder, "mCamera");
	}

	@Test
	public void theCameraStartsAgainOnAGLSurfaceMadeAgain() {
		recorder.setCameraResolution(640, 480, false, true);
		// asked for before the GL surface exists, the preview starts with it
		assertTrue(recorder.startPreview(0));
		// Called directly with null GL and config arguments instead of from the view's render
		// thread.
		recorder.onSurfaceCreated(null, null);
		Camera first = camera();
		assertTrue(shadowOf(first).isPreviewing());
		// the GL context was lost, so its surface is made again
		recorder.onSurfaceCreated(null, null);
		assertTrue(shadowOf(first).isReleased());
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void startRecordingTellsWhenTheEncoderFailsToStart() {
		// no resolution yet: the encoder has no frame size to start with
		assertTrue(recorder.startPreview(0));
		recorder.onSurfaceCreated(null, null);
		assertFalse(recorder.startRecording());
	}
}
