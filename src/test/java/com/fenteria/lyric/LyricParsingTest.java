package com.fenteria.lyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LyricParsingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private Lyric load(File file) {
        LyricController controller = new LyricController(null);
        assertTrue(controller.setCurrentLyric(file));
        return controller.getCurrentLyric();
    }

    @Test
    public void plainLrcTextIsParsedIntoTimedSentencesAndWords() {
        Lyric lyric = new Parser().parseLyric("[ti:Song]\n[00:03.00]world\n[00:01.00]hello\n");
        List<Sentence> sentences = lyric.getSentences();
        // the two lines in time order, then the blank end marker
        assertEquals(3, sentences.size());
        assertEquals(sentences.get(1).getTimeEnd(), sentences.get(2).getTimestamp());
        assertEquals(1000, sentences.get(0).getTimestamp());
        assertEquals("hello", sentences.get(0).getContent());
        assertEquals(2000, sentences.get(0).getTimespan());
        assertEquals(3000, sentences.get(1).getTimestamp());
        assertFalse(sentences.get(0).getWords().isEmpty());
    }

    @Test
    public void lrcxFileDecodesWordTimesWithItsKey() throws Exception {
        // key 13 (octal) = 11: timestamp = (a + b) / 2, timespan = (a - b) / 2
        Lyric lyric = load(write("song.lrcx", "[kuwo:13]\n[00:01.000]<300,-300>ni<900,-300>hao\n[00:04.000]<300,-300>end\n"));
        assertTrue(lyric.getIsLycx());
        Sentence first = lyric.getSentences().get(0);
        assertEquals("nihao", first.getContent());
        assertEquals(2, first.getWords().size());
        assertEquals(300, first.getWords().get(1).getTimestamp());
        assertEquals(300, first.getWords().get(0).getTimespan());
        assertEquals(600, first.getWords().get(1).getTimespan());
    }

    @Test
    public void trcFileUsesItsWordDurationsAndEmptyTextGivesNoLyric() throws Exception {
        Lyric lyric = load(write("song.trc", "[ti:Song]\n[00:01.000]<300>ni<500>hao\n[00:05.000]<400>end\n"));
        Sentence first = lyric.getSentences().get(0);
        assertEquals(1000, first.getTimestamp());
        assertEquals(4000, first.getTimespan());
        assertEquals(2, first.getWords().size());
        assertEquals("ni", first.getWords().get(0).getContent());
        assertEquals(300, first.getWords().get(0).getTimespan());
        assertEquals(300, first.getWords().get(1).getTimestamp());

        assertNull(new ParserTrc().parseLyric("no lyric here\n"));
    }

    @Test
    public void kscFileGivesSentencesWithTheirWordTimes() throws Exception {
        Lyric lyric = load(write("song.ksc", "karaoke := CreateKaraokeObject;\n"
                + "karaoke.add('00:01.000','00:03.000','你好世界','500,500,500,500');\n"));
        Sentence sentence = lyric.getSentences().get(0);
        assertEquals("你好世界", sentence.getContent());
        assertEquals(1000, sentence.getTimestamp());
        assertEquals(4, sentence.getWords().size());
        assertEquals(1000, sentence.getWords().get(2).getTimestamp());
    }

    @Test
    public void singleLineViewShowsTheSentenceBeingSungAndItsSungShare() {
        Lyric lyric = new Parser().parseLyric("[00:01.00]aaaa\n[00:03.00]bbbb\n[00:05.00]cccc\n");
        SingleLineLyricView view = new SingleLineLyricView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 60);
        view.rend(lyric);
        view.setCurrentTime(3999);
        ShadowLooper.idleMainLooper();
        assertEquals(1, view.getPosition());
        float sung = view.getDrawController().computePercent(lyric.getSentences().get(1));
        assertTrue("half of the second line is sung: " + sung, sung > 0.4f && sung < 0.6f);
    }
}
