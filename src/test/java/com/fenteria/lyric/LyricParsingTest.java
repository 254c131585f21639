/*
 * Exercises the lyric parsers and views under Robolectric. Plain LRC and TRC text is parsed
 * directly through Parser and ParserTrc. LRCX, TRC and KSC files are written into a
 * TemporaryFolder and read back through LyricController. The later tests check where
 * SingleLineLyricView, LyricView and LyricSurfaceView place and clear their text, how LyricHelper
 * wraps sentences, and what LyricAdapter hands to its rows. The tests share no state but the
 * folder, which gives each test a fresh directory.
 */
package com.fenteria.lyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LyricParsingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The text is encoded as UTF-8, so the Chinese KSC lyrics reach the parser as real characters.
     * The stream is closed by try-with-resources before the file is returned and parsed.
     */
    private File write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Loads a written file through a LyricController built with a null argument, and fails the
     * test unless setCurrentLyric reports success. Each test names its file with the extension of
     * the format it writes.
     */
    private Lyric load(File file) {
        LyricController controller = new LyricController(null);
        assertTrue(controller.setCurrentLyric(file));
        return controller.getCurrentLyric();
    }

    @Test
    public void plainLrcTextIsParsedIntoTimedSentencesAndWords() {
        // The [00:03] line comes before the [00:01] line in the text, so the checks below show the
        // sentences are sorted by time, and the [ti:] tag yields no sentence.
        Lyric lyric = new Parser().parseLyric("[ti:Song]\n[00:03.00]world\n[00:01.00]hello\n");
        List<Sentence> sentences = lyric.getSentences();
        // the two lines in time order, then the blank end marker
        assertEquals(3, sentences.size());
        // The blank end marker starts exactly where the last real line ends.
        assertEquals(sentences.get(1).getTimeEnd(), sentences.get(2).getTimestamp());
        assertEquals(1000, sentences.get(0).getTimestamp());
        assertEquals("hello", sentences.get(0).getContent());
        // The first line runs until the next one starts: 3000 - 1000 = 2000 ms.
        assertEquals(2000, sentences.get(0).getTimespan());
        assertEquals(3000, sentences.get(1).getTimestamp());
        // Even a plain LRC line, which has no word tags, gets a non-empty word list.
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
        // For <900,-300> the word starts at (900 - 300) / 2 = 300 and lasts (900 + 300) / 2 = 600.
        // For <300,-300> the word starts at 0 and lasts 300.
        assertEquals(300, first.getWords().get(1).getTimestamp());
        assertEquals(300, first.getWords().get(0).getTimespan());
        assertEquals(600, first.getWords().get(1).getTimespan());
    }

    @Test
    public void trcFileUsesItsWordDurationsAndEmptyTextGivesNoLyric() throws Exception {
        Lyric lyric = load(write("song.trc", "[ti:Song]\n[00:01.000]<300>ni<500>hao\n[00:05.000]<400>end\n"));
        Sentence first = lyric.getSentences().get(0);
        assertEquals(1000, first.getTimestamp());
        // The span reaches the next line at 5000, so it is 5000 - 1000 = 4000, not the 800 ms that
        // the word durations add up to.
        assertEquals(4000, first.getTimespan());
        assertEquals(2, first.getWords().size());
        assertEquals("ni", first.getWords().get(0).getContent());
        assertEquals(300, first.getWords().get(0).getTimespan());
        // The second word starts when the first word's 300 ms are over.
        assertEquals(300, first.getWords().get(1).getTimestamp());

        // Text without any time tag gives null, not an empty Lyric.
        assertNull(new ParserTrc().parseLyric("no lyric here\n"));
    }

    @Test
    public void kscFileGivesSentencesWithTheirWordTimes() throws Exception {
        // Each karaoke.add call gives a start time, an end time, the text and one duration per
        // character.
        Lyric lyric = load(write("song.ksc", "karaoke := CreateKaraokeObject;\n"
                + "karaoke.add('00:01.000','00:03.000','你好世界','500,500,500,500');\n"));
        Sentence sentence = lyric.getSentences().get(0);
        assertEquals("你好世界", sentence.getContent());
        assertEquals(1000, sentence.getTimestamp());
        assertEquals(4, sentence.getWords().size());
        // The four characters last 500 ms each, so the third one starts at 0 + 500 + 500 = 1000 ms
        // into the sentence.
        assertEquals(1000, sentence.getWords().get(2).getTimestamp());
    }

    @Test
    public void singleLineViewShowsTheSentenceBeingSungAndItsSungShare() {
        Lyric lyric = new Parser().parseLyric("[00:01.00]aaaa\n[00:03.00]bbbb\n[00:05.00]cccc\n");
        SingleLineLyricView view = new SingleLineLyricView(RuntimeEnvironment.getApplication());
        // The view is measured and laid out first, so it has an 800x60 size before the lyric is
        // rendered.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 60);
        view.rend(lyric);
        view.setCurrentTime(3999);
        // Idling the main looper lets any work the view posted run before the position is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, view.getPosition());
        float sung = view.getDrawController().computePercent(lyric.getSentences().get(1));
        // At 3999 ms the second line (3000 to 5000) has run 999 of its 2000 ms, which is about
        // 0.5.
        assertTrue("half of the second line is sung: " + sung, sung > 0.4f && sung < 0.6f);
    }

    /**
     * Collects the sentence texts in order, including the blank end marker as "".
     */
    private static List<String> contents(Lyric lyric) {
        List<String> list = new ArrayList<>();
        for (Sentence sentence : lyric.getSentences()) {
            list.add(sentence.getContent());
        }
        return list;
    }

    @Test
    public void stringEntryKeepsOffsetsAndTrcLinesWithoutWordTags() {
        // TRC lines without <n> word tags still become sentences, and the [offset:] tag is kept as
        // the lyric's offset.
        Lyric trc = new ParserTrc().parseLyric("[offset:500]\n[00:01.00]hello\n[00:03.00]world\n");
        assertEquals(Arrays.asList("hello", "world", ""), contents(trc));
        assertEquals(500, trc.getOffset());
        // A negative offset is kept with its sign by the plain parser.
        assertEquals(-300, new Parser().parseLyric("[offset:-300]\n[00:01.00]aaaa\n[00:03.00]bbbb\n").getOffset());
    }

    @Test
    public void wordTaggedFilesKeepLinesWithoutWordTags() throws Exception {
        // A line without word tags between tagged lines is kept in place in both formats.
        Lyric lrcx = load(write("song.lrcx", "[kuwo:13]\n[00:01.000]<300,-300>ni\n[00:03.000]plain\n[00:05.000]<300,-300>end\n"));
        assertEquals(Arrays.asList("ni", "plain", "end", ""), contents(lrcx));
        Lyric trc = load(write("song.trc", "[00:01.000]<300>ni\n[00:03.000]plain\n[00:05.000]<400>end\n"));
        assertEquals(Arrays.asList("ni", "plain", "end", ""), contents(trc));
    }

    @Test
    public void kscKeepsParenthesesInPlaceAndDropsTimesWithoutMinutes() throws Exception {
        Lyric lyric = load(write("song.ksc", "karaoke := CreateKaraokeObject;\n"
                + "karaoke.add('00:01.000','00:02.000','你好(啊)','500,500');\n"
                + "karaoke.add('00:03.000','00:05.000','你(啊)hi there','500,500,500');\n"
                + "karaoke.add('00:06.000','00:08.000','你[ ]好(啊)世','500,500,500');\n"
                + "karaoke.add('00:08.500','00:09.000','你好(啊) 世界','100,100,100,100');\n"
                + "karaoke.add('00:09.000','00:09.500','hi(啊) there','100,100');\n"
                + "karaoke.add('09.000','00:10.000','丢','500');\n"));
        // "[ ]" comes out as a plain space. The last add call has a start time without minutes
        // ("09.000"), so it yields no sentence, and only the end marker follows.
        assertEquals(Arrays.asList("你好(啊)", "你(啊)hi there", "你 好(啊)世", "你好(啊) 世界", "hi(啊) there", ""),
                contents(lyric));
        // The parenthesised part stays with the character before it, and the space that follows
        // stays with that word.
        assertEquals("好(啊) ", lyric.getSentences().get(3).getWords().get(1).getContent());
        assertEquals("(啊)hi ", lyric.getSentences().get(1).getWords().get(1).getContent());
        assertEquals("好(啊)", lyric.getSentences().get(0).getWords().get(1).getContent());
    }

    @Test
    public void previousSentencesReachTheFirstLine() {
        // Three lines are given, and the current line is set to the last one.
        LyricData data = new LyricData(new Parser().parseLyric("[00:01.00]aaaa\n[00:03.00]bbbb\n[00:05.00]cccc\n"));
        data.setCurrentSentenceIndex(2);
        List<Sentence> pre = data.getPreSentences(3);
        // Three earlier lines are asked for, but only two lie before the current one, so the list
        // stops at the first line.
        assertEquals(2, pre.size());
        // The list runs backwards from the current line: "bbbb" comes first and "aaaa" comes
        // second.
        assertEquals("aaaa", pre.get(1).getContent());
    }

    @Test
    public void helperWrapsAtWordsAndItsLinesSerialize() throws Exception {
        // Every character is one unit wide, and as many characters fit as the width allows.
        Paint paint = new Paint() {
            @Override
            public int breakText(String text, boolean measureForwards, float maxWidth, float[] measuredWidth) {
                // Returns the character count that fits: the whole text, or maxWidth rounded down.
                return Math.min(text.length(), (int) maxWidth);
            }
        };
        LyricHelper helper = new LyricHelper();
        // Ten characters fit, "ab cd wond": the break falls inside "won"+"der", so the first line
        // ends before that word.
        LyricData data = new LyricData(new ParserTrc().parseLyric(
                "[00:01.000]<100>ab <100>cd <100>won<100>der <100>ef <100>gh <100>ij <100>kl <100>mn <100>op\n"));
        List<LyricHelper.LyricSentence> lines = helper.getRealSentence(data, 10, paint);
        assertEquals("ab cd ", lines.get(0).getContent());
        // Writing a wrapped line to an ObjectOutputStream throws NotSerializableException unless
        // LyricSentence can be serialized.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(lines.get(1));

        // Only the first word fits in "hello wo".
        data = new LyricData(new Parser().parseLyric("[00:01.00]hello world\n[00:03.00]x\n"));
        // With a width of 8, "hello wo" fits, but the break falls inside "world", so the whole
        // word moves to the second line.
        lines = helper.getRealSentence(data, 8, paint);
        assertEquals("hello ", lines.get(0).getContent());
        assertEquals("world", lines.get(1).getContent());
        // Before the first sentence no line is shown.
        assertNull(helper.getShowLyricSentence(data, lines));
    }

    /** A canvas that records where text is drawn and how often it is wiped. */
    private static final class RecordingCanvas extends Canvas {
        /**
         * The x position of each drawText call, in order.
         */
        final List<Float> textX = new ArrayList<>();
        /**
         * Counts drawPaint calls, which fill the whole canvas.
         */
        int wipes;

        RecordingCanvas() {
            // The 400-pixel bitmap gives the canvas the width that the right-aligned text position
            // is checked against.
            super(Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            textX.add(x);
        }

        @Override
        public void drawPaint(Paint paint) {
            wipes++;
        }
    }

    @Test
    public void lineDrawingKeepsToThePaddingAndWipesASurfaceWhoseSentenceWent() {
        Sentence sentence = new Parser().parseLyric("[00:01.00]aaaa\n[00:03.00]bbbb\n").getSentences().get(0);
        LyricView row = new LyricView(RuntimeEnvironment.getApplication());
        row.setPadding(30, 0, 10, 0);
        row.setGravity(Gravity.RIGHT);
        row.setSentence(sentence);
        row.setCurrentTime(1500);
        RecordingCanvas canvas = new RecordingCanvas();
        row.getDrawController().draw(row, canvas);
        float width = row.getDrawController().getPaint1().measureText("aaaa");
        // With right gravity and a right padding of 10, the text ends 10 pixels before the
        // 400-pixel canvas edge, so it starts at 400 - 10 - width.
        assertEquals(400 - 10 - width, canvas.textX.get(0), 0.5f);

        LyricSurfaceView line = new LyricSurfaceView(RuntimeEnvironment.getApplication());
        LyricDrawController controller = line.getDrawController();
        controller.setSentence(sentence);
        controller.setCurrentTime(1500);
        // The first draw shows the sentence, so the surface now holds text.
        controller.draw(line, new RecordingCanvas());
        controller.setSentence(null);
        canvas = new RecordingCanvas();
        controller.draw(line, canvas);
        // Once the sentence is set to null, the next draw fills the canvas once, so the old text
        // is not left on the surface.
        assertEquals(1, canvas.wipes);
    }

    @Test
    public void surfaceCanvasIsUnlockedWhenTheSurfaceGoesWhileDrawing() {
        final int[] unlocks = new int[1];
        final SurfaceHolder[] holder = new SurfaceHolder[1];
        final LyricSurfaceView line = new LyricSurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public SurfaceHolder getHolder() {
                // Until the proxy is set, including during construction, the real holder is
                // returned.
                return holder[0] != null ? holder[0] : super.getHolder();
            }
        };
        // The proxy makes lockCanvas destroy the surface before handing out a canvas, and it
        // counts every unlockCanvasAndPost. Every other method returns null.
        holder[0] = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas")) {
                        line.surfaceDestroyed(holder[0]);
                        return new RecordingCanvas();
                    }
                    if (method.getName().equals("unlockCanvasAndPost")) {
                        unlocks[0]++;
                    }
                    return null;
                });
        // Reports the proxy surface as created, so that setting a sentence goes on to lock a
        // canvas.
        line.surfaceCreated(holder[0]);
        line.setSentence(new Parser().parseLyric("[00:01.00]aaaa\n").getSentences().get(0));
        // The canvas is unlocked exactly once, even though the surface was destroyed between lock
        // and unlock.
        assertEquals(1, unlocks[0]);
    }

    @Test
    public void singleLineViewSetsUpALyricGivenBeforeLayoutAndCountsDownAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SingleLineLyricView view = new SingleLineLyricView(activity);
        Lyric first = new Parser().parseLyric("[00:01.00]aaaa\n[00:03.00]bbbb\n");
        // The lyric is given before the view is attached or laid out.
        view.rend(first);
        activity.setContentView(view, new ViewGroup.LayoutParams(800, 60));
        ShadowLooper.idleMainLooper();
        // After the view is attached and the looper is idled, the first sentence reaches the draw
        // controller.
        assertEquals(first.getSentences().get(0), view.getDrawController().sentence);

        // The loop renders the same lyric again as well as a new one, and checks that both restart
        // the countdown.
        for (Lyric lyric : new Lyric[] { first, new Parser().parseLyric("[00:01.00]cccc\n[00:03.00]dddd\n") }) {
            view.rend(lyric);
            // Time 0 lies before the first line at 1000 ms, so the countdown is shown and drawing
            // stays on.
            view.setCurrentTime(0);
            ShadowLooper.idleMainLooper();
            assertFalse("the countdown is drawn", view.willNotDraw());
            // Three times past the second line are set before the looper is idled, and one idle
            // handles all of them.
            for (long time : new long[] { 3500, 3600, 3700 }) {
                view.setCurrentTime(time);
            }
            ShadowLooper.idleMainLooper();
            assertTrue("drawing is off once the line is sung", view.willNotDraw());
        }
    }

    @Test
    public void listViewsTakeOpaqueColorsAndTheOnTopSetting() {
        LyricAdapter adapter = new LyricAdapter();
        adapter.setList(new Parser().parseLyric("[00:01.00]aaaa\n").getSentences());
        adapter.setLyricColor(Color.RED, Color.BLACK, Color.GREEN, Color.BLACK);
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        // The third color passed to setLyricColor is the first one a new row draws with.
        assertEquals(Color.GREEN, ((iLyricView) row).getDrawController().colors1[0]);

        // Turning drawing-on-top off on a fresh list surface view must not throw.
        new LyricListSurfaceView(RuntimeEnvironment.getApplication()).setDrawOnTop(false);
    }
}
