package com.lorvalio.ysmplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.lorvalio.ysmplayer.IFlyMediaPlayerCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FlyAudioFileDecoderTest {

    @Test
    public void aMono22050HzTrackComesOutAsStereo44100HzThroughTheResampler() throws Exception {
        // a ramp of 2 per frame: at twice the rate every output frame holds its own index
        int frames = 11025;
        ByteBuffer pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            pcm.putShort((short) (i * 2));
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 22050, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/songs/mono.m4a"), format, pcm.array());

        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        FlyAudioFileDecoder decoder = new FlyAudioFileDecoder(0);
        decoder.setPlayerListener(new IFlyMediaPlayerCallback() {
            @Override
            public void playerStart(int index) {
                started.countDown();
            }

            @Override
            public void playerStop(int index) {
                stopped.countDown();
            }
        });
        assertTrue(decoder.prepare("/songs/mono.m4a"));
        assertTrue(decoder.start());
        assertTrue(started.await(10, TimeUnit.SECONDS));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = decoder.getAudioData(chunk, 0, chunk.length)) != -1) {
            out.write(chunk, 0, read);
        }
        assertEquals(0, stopped.getCount());

        ByteBuffer stereo = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // all but the last frame, which waits for a next one to lead into
        assertEquals((frames * 2 - 2) * 4, stereo.remaining());
        for (int i = 0; stereo.hasRemaining(); i++) {
            assertEquals(i, stereo.getShort());
            assertEquals(i, stereo.getShort());
        }
    }
}
