/*
 * Drives the two-line lyric view the way the karaoke screen does: load lyrics, play, seek, pause
 * and resume. The view's timing follows the system clock that ShadowSystemClock advances. sung()
 * reports the sentence whose time span contains a line's current time, and assertSung polls for it
 * because the view updates its lines on its own schedule.
 */
package com.fenteria.lyric;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The karaoke screen's calls on the two-line view; its clock is the looper clock, advanced here. */
@RunWith(RobolectricTestRunner.class)
public class DoubleLinesLyricViewTest {
    private final DoubleLinesLyricView view = new DoubleLinesLyricView(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // Pausing stops the view's ticking so it does not run on after the test.
        view.pause();
    }

    /** Waits (up to 3 s) for the view's clock to tick a line into singing the expected sentence. */
    private void assertSung(String expected) throws InterruptedException {
        // Polls 60 times at 50 ms, about 3 s in all.
        for (int i = 0; i < 60 && !expected.equals(sung()); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, sung());
    }

    /** The sentence a line is singing at its time. */
    private String sung() {
        for (int i = 0; i < 2; i++) {
            LyricDrawController line = ((iLyricView) view.getChildAt(i)).getDrawController();
            Sentence sentence = line.sentence;
            // A line counts as singing when its time falls in [timestamp, timeEnd); for example,
            // 3500 ms falls in the sentence that starts at 3000.
            if (sentence != null && sentence.getTimestamp() <= line.currentTime && line.currentTime < sentence.getTimeEnd()) {
                return sentence.getContent();
            }
        }
        return null;
    }

    @Test
    public void showsTheSentenceOfItsClockAfterPlaySeekAndPause() throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 200);
        view.initLrcData();
        view.setLrcStatus(1);
        // Four sentences start at 1, 3, 5 and 7 s.
        view.setLyricsReader(new Parser().parseLyric("[00:01.00]aaaa\n[00:03.00]bbbb\n[00:05.00]cccc\n[00:07.00]dddd\n"));
        // Loading the lyrics is expected to change the status from 1 to 4.
        assertEquals(4, view.getLrcStatus());

        view.play(0);
        // 3500 ms falls in the sentence from 3000 ms, "bbbb".
        ShadowSystemClock.advanceBy(Duration.ofMillis(3500));
        assertSung("bbbb");

        view.seekto(6000);
        // A seek is applied at once, with no tick needed: 6000 ms falls in the sentence from 5000
        // ms.
        assertEquals("cccc", sung());
        view.seekto(1500);
        assertEquals("aaaa", sung());

        view.pause();
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        // Gives any tick time to run; while paused, the 3000 ms added to the clock must not move
        // the line.
        Thread.sleep(300);
        assertEquals("aaaa", sung());
        view.resume();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        // 1500 ms plus 2000 ms gives 3500 ms, back in "bbbb".
        assertSung("bbbb");
    }
}
