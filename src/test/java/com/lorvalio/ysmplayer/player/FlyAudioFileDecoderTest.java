package com.lorvalio.ysmplayer.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.lorvalio.ysmplayer.IFlyMediaPlayerCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FlyAudioFileDecoderTest {
    /** An extractor that finds no file, counting the extractors released. */
    @Implements(MediaExtractor.class)
    public static class ShadowExtractorWithoutFiles {
        static final AtomicInteger released = new AtomicInteger();

        @Implementation
        protected void setDataSource(String path) throws IOException {
            throw new FileNotFoundException(path);
        }

        @Implementation
        protected void release() {
            released.incrementAndGet();
        }
    }

    private final Semaphore started = new Semaphore(0);
    private final Semaphore stopped = new Semaphore(0);

    /** 16-bit samples counting up by step from 0. */
    private static byte[] ramp(int samples, int step) {
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            pcm.putShort((short) (i * step));
        }
        return pcm.array();
    }

    private FlyAudioFileDecoder prepare(String path, int rate, int channels, byte[] pcm) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw", rate, channels), pcm);
        FlyAudioFileDecoder decoder = new FlyAudioFileDecoder(0);
        decoder.setPlayerListener(new IFlyMediaPlayerCallback() {
            @Override
            public void playerStart(int index) {
                started.release();
            }

            @Override
            public void playerStop(int index) {
                stopped.release();
            }
        });
        assertTrue(decoder.prepare(path));
        return decoder;
    }

    /** Starts the decoder and reads all it gives until it reports its end. */
    private byte[] play(FlyAudioFileDecoder decoder) throws Exception {
        assertTrue(decoder.start());
        assertTrue(started.tryAcquire(10, TimeUnit.SECONDS));
        return readToEnd(decoder);
    }

    private byte[] readToEnd(FlyAudioFileDecoder decoder) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        long deadline = System.currentTimeMillis() + 10000;
        int read;
        while ((read = decoder.getAudioData(chunk, 0, chunk.length)) != -1) {
            assertTrue("the end never came", System.currentTimeMillis() < deadline);
            out.write(chunk, 0, read);
            Thread.sleep(read == 0 ? 5 : 0);
        }
        assertEquals(1, stopped.drainPermits());
        return out.toByteArray();
    }

    /** Checks stereo frames holding their own index on both channels, all but the last source frame. */
    private static void assertStereoRamp(int frames, byte[] data) {
        ByteBuffer stereo = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // all but the last frame, which waits for a next one to lead into
        assertEquals((frames - 1) * 4, stereo.remaining());
        for (int i = 0; stereo.hasRemaining(); i++) {
            assertEquals(i, stereo.getShort());
            assertEquals(i, stereo.getShort());
        }
    }

    @Test
    public void aMono22050HzTrackComesOutAsStereo44100HzThroughTheResampler() throws Exception {
        // a ramp of 2 per frame: at twice the rate every output frame holds its own index
        int frames = 11025;
        FlyAudioFileDecoder decoder = prepare("/songs/mono.m4a", 22050, 1, ramp(frames, 2));
        assertStereoRamp(frames * 2 - 1, play(decoder));
        // the half second read is counted in the stereo bytes it came out as
        assertEquals(499, decoder.getAudioTimestamp());
    }

    @Test
    public void aMono44100HzTrackComesOutAsStereo() throws Exception {
        int frames = 11025;
        assertStereoRamp(frames, play(prepare("/songs/mono44.m4a", 44100, 1, ramp(frames, 1))));
    }

    @Test
    public void startAfterTheEndPlaysTheFileAgain() throws Exception {
        FlyAudioFileDecoder decoder = prepare("/songs/stereo.m4a", 44100, 2, ramp(8192, 1));
        byte[] first = play(decoder);
        assertEquals(16384, first.length);
        assertArrayEquals(first, play(decoder));
    }

    @Test
    public void seekingAfterTheWholeFileWasReadStillEnds() throws Exception {
        // six seconds of stereo: the last of it is read in just as the buffer fills up
        FlyAudioFileDecoder decoder = prepare("/songs/long.m4a", 44100, 2, new byte[2068 * 512]);
        assertTrue(decoder.start());
        assertTrue(started.tryAcquire(10, TimeUnit.SECONDS));
        decoder.seekTo(0);
        readToEnd(decoder);
    }

    @Test
    @Config(shadows = ShadowExtractorWithoutFiles.class)
    public void aFileThatCantBeOpenedLeavesNoExtractor() {
        assertFalse(new FlyAudioFileDecoder(0).prepare("/songs/missing.m4a"));
        assertEquals(1, ShadowExtractorWithoutFiles.released.get());
    }
}
