/*
 * Plays a song made of an accompaniment track and an optional original track and checks the PCM
 * that reaches the AudioTrack. Each track is random PCM registered with the extractor shadow and
 * passed through an identity decoder, so the written bytes can be compared with the source. The
 * recorder listener copies every write after the first into played. When played reaches holdAt, it
 * parks the player thread on gate, so the test can read positions, switch tracks or seek at a
 * known byte offset. The order is: set holdAt, then release gate to resume, then wait on held.
 */
package com.calsavex.mystyle.boardktv.widget.ksong.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;

import com.calsavex.mystyle.boardktv.bean.MusicBean;
import com.calsavex.mystyle.boardktv.widget.ksong.manager.bean.KSongMediaPlayManagerEvent;
import com.calsavex.mystyle.ukids.extension.UserActiveExtensionKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The decoders are fed the tracks' PCM by the media shadows (the codec passes it through, as the
 * host's decoder would give it); the AudioTrack shadow reports what the player writes, and holds
 * the player when asked so the test can act at a known point.
 */
@RunWith(RobolectricTestRunner.class)
public class KSongMediaPlayManagerTest {
    /**
     * Bytes per second of 16-bit stereo at 44.1 kHz: 44100 × 2 channels × 2 bytes = 176400.
     */
    private static final int SECOND = 44100 * 2 * 2;

    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * held is released by the player thread when it reaches the target; gate is what the test
     * releases to let that thread continue.
     */
    private final Semaphore held = new Semaphore(0);
    private final Semaphore gate = new Semaphore(0);
    /**
     * Written by the test thread and read by the writing thread, hence volatile.
     */
    private volatile int holdAt;
    private int writes;
    private final AtomicInteger starts = new AtomicInteger();
    private final AtomicInteger completes = new AtomicInteger();

    private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (AudioTrack track, byte[] data, AudioFormat format) -> {
        // the player's first write primes the track with silence
        if (writes++ == 0) {
            return;
        }
        synchronized (played) {
            played.write(data, 0, data.length);
        }
        // holdAt is cleared before the player parks, so each target holds the player only once.
        if (holdAt > 0 && played.size() >= holdAt) {
            holdAt = 0;
            held.release();
            // Blocks the thread that is writing audio until the test releases gate.
            gate.acquireUninterruptibly();
        }
    };

    private final KSongMediaPlayManager manager = new KSongMediaPlayManager(new KSongMediaPlayManager.OnPlayListener() {
        @Override
        public void onPlayStart() {
            starts.incrementAndGet();
        }

        @Override
        public void onPlayComplete() {
            completes.incrementAndGet();
        }
    });

    private static byte[] track(String path, int seconds, long seed) {
        // Each track is seconds × SECOND bytes of seeded random data; the different seeds keep the
        // accompaniment and the original distinguishable byte for byte.
        byte[] pcm = new byte[seconds * SECOND];
        new Random(seed).nextBytes(pcm);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
        // The decoder copies its input buffer straight to its output, so the PCM that is written
        // matches the track data.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        return pcm;
    }

    private static MusicBean song(String accompaniment, String original) {
        MusicBean bean = new MusicBean();
        bean.setLocalUrl(accompaniment);
        bean.setLocalOriginalPath(original);
        return bean;
    }

    private byte[] played(int from, int to) {
        synchronized (played) {
            // Copied under the lock because the listener appends from the player's thread.
            return Arrays.copyOfRange(played.toByteArray(), from, to);
        }
    }

    private int position(boolean original) {
        // Switching tracks first makes getCurrentPosition report the chosen track's position.
        manager.setOriginal(original);
        return manager.getCurrentPosition();
    }

    /**
     * Only for a player that is already parked: the new target is set before gate is released, so
     * the resumed thread sees it, and the wait gives up after 20 s.
     */
    private void holdAt(int bytes) throws InterruptedException {
        holdAt = bytes;
        gate.release();
        assertTrue("the player reaches " + bytes + " bytes", held.tryAcquire(20, TimeUnit.SECONDS));
    }

    private void waitFor(AtomicInteger counter) throws InterruptedException {
        // Waits up to 1000 × 10 ms = 10 s, idling the main looper so the callbacks posted there
        // can run.
        for (int i = 0; i < 1000 && counter.get() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, counter.get());
    }

    @After
    public void tearDown() {
        manager.stop();
        holdAt = 0;
        // Releases many permits so a player parked on gate can run to its stop.
        gate.release(100);
        ShadowAudioTrack.removeAudioDataListener(recorder);
    }

    @Test
    public void playsTheAccompanimentSwitchesInStepSeeksBothAndStopsWhenTheScreenIsLeft() throws Exception {
        byte[] accompaniment = track("/songs/a.m4a", 12, 1);
        byte[] original = track("/songs/a_original.m4a", 12, 2);
        ShadowAudioTrack.addAudioDataListener(recorder);

        // Set directly, not through holdAt(), because the player has not parked yet: it stops
        // after one second of audio.
        holdAt = SECOND;
        assertTrue(manager.play(song("/songs/a.m4a", "/songs/a_original.m4a")));
        assertTrue(held.tryAcquire(20, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertEquals(1, starts.get());
        // A 12-second track reports 12000 ms.
        assertEquals(12000, manager.getDuration());
        assertTrue(manager.getHasOriginal());
        assertFalse(manager.isOriginal());
        int switchedAt = played.size();
        // Everything written before the switch is the accompaniment from its first byte.
        assertArrayEquals(Arrays.copyOf(accompaniment, switchedAt), played(0, switchedAt));

        // the original takes over at the same position
        int position = manager.getCurrentPosition();
        manager.setOriginal(true);
        assertEquals(position, manager.getCurrentPosition());
        holdAt(switchedAt + SECOND);
        int heldAt = played.size();
        // From the switch point on, the bytes come from the original at the same offset, showing
        // both tracks advance together.
        assertArrayEquals(Arrays.copyOfRange(original, switchedAt, heldAt), played(switchedAt, heldAt));

        // a seek moves both tracks (applied once the decoders have room again)
        manager.seekTo(5000);
        // Resumes the player and parks it again after 1.2 more seconds of audio, giving the seek
        // time to take effect.
        holdAt(heldAt + SECOND * 6 / 5);
        // Polls for up to 2 s until both tracks report at least 5000 ms.
        for (int i = 0; i < 200 && (position(true) < 5000 || position(false) < 5000); i++) {
            Thread.sleep(10);
        }
        int originalAt = position(true);
        int accompanimentAt = position(false);
        // Both positions must be at or past the seek target but under 6300 ms, so the seek landed
        // near 5000 ms and not at some later point.
        assertTrue("original at " + originalAt, originalAt >= 5000 && originalAt < 6300);
        assertTrue("accompaniment at " + accompanimentAt, accompanimentAt >= 5000 && accompanimentAt < 6300);

        // Publishes an event with code 4 on the shared event stream; the test expects it to stop
        // playback without a completion callback.
        UserActiveExtensionKt.getMPublish().onNext(new KSongMediaPlayManagerEvent(4, null, null));
        // Frees the parked player so it can notice the stop.
        gate.release();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(manager.isPlaying());
        assertEquals(0, completes.get());
    }

    @Test
    public void aSongShorterThanTheBufferPlaysWholeAndEnds() throws Exception {
        byte[] accompaniment = track("/songs/short.m4a", 1, 3);
        ShadowAudioTrack.addAudioDataListener(recorder);

        assertTrue(manager.play(song("/songs/short.m4a", "")));
        waitFor(completes);
        assertEquals(1, starts.get());
        assertFalse(manager.getHasOriginal());
        // A one-second track plays through in full, with no bytes lost or repeated.
        assertArrayEquals(accompaniment, played(0, played.size()));
    }
}
