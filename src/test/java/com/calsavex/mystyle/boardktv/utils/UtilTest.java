/*
 * Checks two file helpers. The first checks that a video cover frame is picked by a time in
 * milliseconds. The second checks that a JSON file comes back with its line breaks removed and is
 * no longer held open afterwards.
 */
package com.calsavex.mystyle.boardktv.utils;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void coverFrameIsTakenAtTheGivenMillisecond() {
        // frames are keyed in microseconds; the one at 2 s is 1 pixel wide, the one at 2 ms 2 pixels
        ShadowMediaMetadataRetriever.addFrame("/video.mp4", 2_000_000L, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addFrame("/video.mp4", 2_000L, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        // 2000 ms is 2,000,000 µs, which selects the 1-pixel frame; a call that passed 2000
        // straight through as microseconds would get the 2-pixel frame.
        assertEquals(1, Util.getCoverFromVideo("/video.mp4", 2000).getWidth());
    }

    @Test
    public void jsonFileIsReadAndClosed() throws Exception {
        File json = folder.newFile("a.json");
        // The newline inside the content is expected to be gone from the returned string, with
        // nothing put in its place.
        Files.write(json.toPath(), "{\"a\":\n1}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"a\":1}", Util.getJson(json.getPath(), RuntimeEnvironment.getApplication()));
        // Lists this process's open file descriptors through the Linux procfs; where that
        // directory is absent, listFiles gives null and the check is skipped.
        File[] open = new File("/proc/self/fd").listFiles();
        if (open != null) {
            for (File fd : open) {
                Path target;
                try {
                    target = Files.readSymbolicLink(fd.toPath());
                } catch (Exception gone) {
                    continue;
                }
                // No descriptor may still point at the JSON file once getJson has returned.
                assertFalse(target.equals(Paths.get(json.getPath())));
            }
        }
    }
}
