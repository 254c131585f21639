/*
 * Checks that AvcSurfaceEncoder, once set up and given a texture, keeps exactly one live encoder
 * thread after a start and five stop/start pairs, and none after the last stop, counting threads
 * in a fresh group.
 */
package com.lorvalio.ysmplayer.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvcSurfaceEncoderTest {

	/** Alive threads of the group. */
	private static int threads(ThreadGroup group) {
		// enumerate stores the live threads of the group and its subgroups and returns how many it
		// stored, so any count above 16 is cut to 16.
		return group.enumerate(new Thread[16]);
	}

	@Test
	public void stopThenStartAgainLeavesOneEncoderThread() throws Exception {
		AvcSurfaceEncoder encoder = new AvcSurfaceEncoder(RuntimeEnvironment.getApplication());
		assertTrue(encoder.setupEncoder());
		encoder.setSurfaceTexture(new SurfaceTexture(0), new int[]{0}, null);
		// the encoder threads join the group of the thread that starts them
		ThreadGroup group = new ThreadGroup("encoder");
		Thread restarts = new Thread(group, () -> {
			encoder.start();
			for (int i = 0; i < 5; i++) {
				encoder.stop();
				encoder.start();
			}
		});
		restarts.start();
		restarts.join();
		// The half second lets the threads stopped by the last restart end before they are
		// counted.
		Thread.sleep(500);
		assertEquals(1, threads(group));
		assertTrue(encoder.isEncoderRunning());
		encoder.stop();
		Thread.sleep(500);
		assertEquals(0, threads(group));
	}
}
