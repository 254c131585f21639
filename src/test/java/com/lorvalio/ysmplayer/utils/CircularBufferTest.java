/*
 * Traces a CircularBuffer of 8 bytes. Writing 6 and reading 4 leaves 2 stored and 6 free. The
 * 5-byte ByteBuffer write fills it to 7 of 8. A 2-byte write then takes only the 1 free byte,
 * storing 12 and dropping 13. Reading with room for 10 returns the 8 stored bytes in order and
 * empties the buffer.
 */
package com.lorvalio.ysmplayer.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class CircularBufferTest {

    @Test
    public void dataWrapsAroundTheEndInOrderAndWritesAreCutToTheFreeSpace() {
        CircularBuffer buffer = new CircularBuffer(8);
        buffer.putData(new byte[] {1, 2, 3, 4, 5, 6}, 0, 6);
        byte[] out = new byte[8];
        assertEquals(4, buffer.getData(out, 0, 4));
        assertEquals(5, buffer.putData(ByteBuffer.wrap(new byte[] {7, 8, 9, 10, 11}), 5));
        assertEquals(7, buffer.getDataSize());
        assertEquals(1, buffer.getFreeSize());
        assertEquals(1, buffer.putData(new byte[] {12, 13}, 0, 2));
        assertEquals(8, buffer.getData(out, 0, 10));
        assertArrayEquals(new byte[] {5, 6, 7, 8, 9, 10, 11, 12}, out);
        assertEquals(0, buffer.getDataSize());
    }
}
