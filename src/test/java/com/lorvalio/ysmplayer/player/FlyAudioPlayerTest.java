/*
 * Checks that FlyAudioPlayer's playback thread finishes in two cases: when pause and resume come
 * before the thread has made its AudioTrack, and when the device refuses to set up the track. The
 * players are built with null and a source that returns null for every size. waitForEnd polls
 * isRunning until it turns false, and fails if it is still running after about ten seconds.
 */
package com.lorvalio.ysmplayer.player;

import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;
import android.media.AudioTrack;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class FlyAudioPlayerTest {

    /** A device that refuses to set up any track: the track is made but left uninitialized. */
    @Implements(AudioTrack.class)
    public static class ShadowRefusedAudioTrack extends ShadowAudioTrack {
        /**
         * Returning AudioTrack.ERROR from the native setup leaves the constructed track
         * uninitialized.
         */
        @Implementation
        @Override
        protected int native_setup(Object audioTrack, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int buffSizeInBytes, int mode, int[] sessionId,
                Parcel attributionSource, long nativeAudioTrack, boolean offload, int encapsulationMode,
                Object tunerConfiguration, String opPackageName) {
            return AudioTrack.ERROR;
        }
    }

    private static void waitForEnd(FlyAudioPlayer player) throws InterruptedException {
        // Polls up to 500 times at 20 ms, which is about 10 seconds.
        for (int i = 0; i < 500 && player.isRunning(); i++) {
            Thread.sleep(20);
        }
        assertFalse(player.isRunning());
    }

    @Test
    public void pauseAndResumeBeforeThePlaybackThreadHasItsTrack() throws Exception {
        FlyAudioPlayer player = new FlyAudioPlayer(null, size -> null);
        player.initPlayer(44100, 2);
        BluetoothAdapter.getDefaultAdapter();
        // the playback thread asks for the Bluetooth adapter before it makes its track, so holding
        // the adapter's lock keeps it from there
        synchronized (BluetoothAdapter.class) {
            player.startPlay();
            player.pause();
            player.resume();
        }
        // The lock is released first, so the playback thread can go on, and it must still end
        // after stopPlay.
        player.stopPlay();
        waitForEnd(player);
    }

    @Test
    @Config(shadows = ShadowRefusedAudioTrack.class)
    public void aTrackTheDeviceRefusesEndsThePlayback() throws Exception {
        FlyAudioPlayer player = new FlyAudioPlayer(null, size -> null);
        player.initPlayer(44100, 2);
        player.startPlay();
        waitForEnd(player);
    }
}
