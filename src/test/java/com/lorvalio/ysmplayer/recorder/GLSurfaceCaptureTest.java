/*
 * Runs GLSurfaceCapture under Robolectric on a 4 by 4 texture. One test asks for a picture right
 * after start and a second one from inside the image callback, and expects both to arrive. The
 * other installs an EGL shadow whose pbuffer creation fails and expects the capture thread to
 * terminate its display.
 */
package com.lorvalio.ysmplayer.recorder;

import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.lorvalio.ysmplayer.IFlySnapshotListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GLSurfaceCaptureTest {

	/** EGL whose pbuffer surfaces can't be made, counting the displays terminated. */
	@Implements(EGL14.class)
	public static class ShadowEGL14WithoutPbuffers extends ShadowEGL14 {
		/**
		 * Set by the first pbuffer attempt; from then on eglGetError reports EGL_BAD_ALLOC instead
		 * of EGL_SUCCESS.
		 */
		static volatile boolean failed;
		/**
		 * Starts with no permits and gains one for each eglTerminate, so the test can wait for the
		 * first one with a timeout.
		 */
		static final Semaphore terminated = new Semaphore(0);

		@Implementation
		protected static EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attribList, int offset) {
			failed = true;
			return EGL14.EGL_NO_SURFACE;
		}

		@Implementation
		protected static int eglGetError() {
			return failed ? EGL14.EGL_BAD_ALLOC : EGL14.EGL_SUCCESS;
		}

		@Implementation
		protected static boolean eglTerminate(EGLDisplay dpy) {
			terminated.release();
			return true;
		}
	}

	private static GLSurfaceCapture capture(IFlySnapshotListener listener) {
		GLSurfaceCapture capture = new GLSurfaceCapture();
		capture.setSurfaceTexture(new SurfaceTexture(0), new int[]{0}, null, 4, 4);
		capture.setSnapshotListener(listener);
		return capture;
	}

	@Test
	public void picturesAskedWhileTheThreadIsBusyAreTaken() throws Exception {
		Semaphore pictures = new Semaphore(0);
		// A one-slot array lets the listener, which is built before the capture exists, reach it
		// later.
		GLSurfaceCapture[] capture = new GLSurfaceCapture[1];
		capture[0] = capture(new IFlySnapshotListener() {
			@Override
			public void onImageArrived(ByteBuffer image, int width, int height) {
				// the next picture is asked for from here, before the thread waits again
				if (pictures.availablePermits() == 0) {
					capture[0].takePicture();
				}
				pictures.release();
			}

			@Override
			public void onImageArrived(YuvImage image, int rotation, int cropRight, int cropBottom) {
			}
		});
		assertTrue(capture[0].start());
		// asked for at once, while the thread sets up its surface
		capture[0].takePicture();
		// The two permits are the picture asked for at start and the one asked for from the first
		// callback; five seconds bound the wait.
		assertTrue(pictures.tryAcquire(2, 5, TimeUnit.SECONDS));
		capture[0].stop();
	}

	@Test
	@Config(shadows = ShadowEGL14WithoutPbuffers.class)
	public void aFailedSurfaceSetupReleasesTheDisplay() throws Exception {
		GLSurfaceCapture capture = capture(null);
		assertTrue(capture.start());
		assertTrue(ShadowEGL14WithoutPbuffers.terminated.tryAcquire(5, TimeUnit.SECONDS));
	}
}
