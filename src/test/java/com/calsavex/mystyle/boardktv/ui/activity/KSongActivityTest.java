/*
 * Runs KSongActivity through whole sessions: playing a queue with lyrics, paging the ordered-songs
 * drawer, sending an error report, the low-storage dialog and restarting the advert flip. The
 * dispatcher in setUp logs each request as path?form in requests and answers by path with
 * zero-filled song files, a fixed LRC, paged ordered songs or empty JSON; waitUntil and sent let
 * the tests wait for and inspect those calls. song registers a 40 s raw track with
 * ShadowMediaExtractor under the local path each URL downloads to, so playback reads the track
 * matching each download. The writes semaphore starts at zero and holder takes one permit per
 * AudioTrack write, so playback only advances as far as a test releases permits, and tearDown
 * releases enough that no write stays blocked.
 */
package com.calsavex.mystyle.boardktv.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.calsavex.mystyle.boardktv.R;
import com.calsavex.mystyle.boardktv.application.AppManager;
import com.calsavex.mystyle.boardktv.application.Constants;
import com.calsavex.mystyle.boardktv.bean.MusicBean;
import com.calsavex.mystyle.boardktv.db.MusicInfoDBManager;
import com.calsavex.mystyle.boardktv.dialog.KSongErrorDialog;
import com.calsavex.mystyle.boardktv.dialog.MemoryInsufficientDialog;
import com.calsavex.mystyle.boardktv.http.HnRetrofit;
import com.calsavex.mystyle.boardktv.rongyun.event.CommandEvent;
import com.calsavex.mystyle.boardktv.utils.MD5Util;
import com.calsavex.mystyle.boardktv.widget.ksong.util.ResourceConstants;
import com.calsavex.mystyle.boardktv.widget.ksong.util.ResourceFileUtil;
import com.calsavex.mystyle.boardktv.widget.recyclerview.LoadMoreVerticalGridView;
import com.calsavex.mystyle.boardktv.widget.seekbar.music.MusicSeekBar;
import com.calsavex.mystyle.ukids.extension.UserActiveExtensionKt;
import com.fenteria.lyric.DoubleLinesLyricView;
import com.fenteria.lyric.Sentence;
import com.fenteria.lyric.iLyricView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The karaoke screen as KSongActivity.open starts it: the songs' files come from MockWebServer
 * (reached as the app's hosts through the proxy setting), the decoders are fed by the media
 * shadows, and the AudioTrack shadow holds the player until the test lets it write.
 */
@RunWith(RobolectricTestRunner.class)
public class KSongActivityTest {
    // the proxy the run set (a closed loopback port in the test run), put back after each test
    private static final String PROXY_HOST = System.getProperty("http.proxyHost", "127.0.0.1");
    private static final String PROXY_PORT = System.getProperty("http.proxyPort", "9");
    /**
     * Bytes in one second of 16-bit stereo PCM at 44100 Hz: 44100 frames × 2 channels × 2 bytes =
     * 176400.
     */
    private static final int SECOND = 44100 * 2 * 2;
    private static final String LRC = "[00:00.00]line0\n[00:05.00]line5\n[00:10.00]line10\n[00:15.00]line15\n"
            + "[00:20.00]line20\n[00:25.00]line25\n[00:30.00]line30\n";

    private final MockWebServer server = new MockWebServer();
    /** "path?form" of each request, in order. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Semaphore writes = new Semaphore(0);
    /**
     * acquireUninterruptibly blocks the writing thread inside each write until a permit is
     * released, even if that thread is interrupted.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener holder =
            (AudioTrack track, byte[] data, AudioFormat format) -> writes.acquireUninterruptibly();
    private Application app;
    private ActivityController<KSongActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Through a proxy the request line carries an absolute URL; stripping scheme and
                // host leaves just the path, so song and lyric URLs match the /song/ and /lrc/
                // branches.
                String path = request.getRequestLine().split(" ")[1].replaceFirst("^http://[^/]+", "");
                // A request without a body gives an empty form, so such entries end in a bare "?".
                String form = request.getBody().readUtf8();
                requests.add(path + "?" + form);
                if (path.startsWith("/song/")) {
                    // Song files are 20000 zero bytes; what plays comes from the extractor track
                    // registered for the downloaded path.
                    return new MockResponse().setBody(new Buffer().write(new byte[20000]));
                } else if (path.startsWith("/lrc/")) {
                    return new MockResponse().setBody(LRC);
                } else if (path.equals("/deviceSongs/list")) {
                    // Pulls the number after start= out of the form; if there is none the pattern
                    // doesn't match, the whole form reaches parseInt and it throws.
                    int start = Integer.parseInt(form.replaceAll(".*start=(\\d+).*", "$1"));
                    StringBuilder json = new StringBuilder("[");
                    // Up to 20 songs per page out of 25: start 0 gives o0 to o19, start 20 gives
                    // o20 to o24, and start 25 an empty array.
                    for (int i = start; i < Math.min(25, start + 20); i++) {
                        json.append(i > start ? "," : "").append("{\"uid\":\"o").append(i).append("\",\"songName\":\"ordered").append(i).append("\"}");
                    }
                    return new MockResponse().setBody(json.append("]").toString());
                } else if (path.equals("/singer/pics") || path.equals("/advert/ksong") || path.equals("/mv/mv.json")) {
                    return new MockResponse().setBody("[]");
                } else if (path.startsWith("/deviceSongs/playStatus") || path.startsWith("/song/reportError")) {
                    return new MockResponse().setBody("{}");
                }
                // Everything else gets 404, including the path the missing song's file URL is
                // given.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // the app's own server address (another test class may have pointed it elsewhere)
        HnRetrofit.BASE_SERVER_URL = Constants.REQUEST_URL;
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // A raw-audio decoder that copies each input buffer to its output unchanged, so decoded
        // PCM equals the extractor's bytes.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener(holder);
    }

    @After
    public void tearDown() throws Exception {
        // a screen left alive would still take the remote commands of the next test
        if (controller != null) controller.pause().stop().destroy();
        ShadowAudioTrack.removeAudioDataListener(holder);
        // Releases far more permits than writes can use, so a player thread still blocked in write
        // can finish.
        writes.release(1000000);
        System.setProperty("http.proxyHost", PROXY_HOST);
        System.setProperty("http.proxyPort", PROXY_PORT);
        server.shutdown();
    }

    /** A song whose files are on qn.example, with 40 s tracks for the media shadows. */
    private MusicBean song(String uid) {
        MusicBean bean = new MusicBean();
        bean.setUid(uid);
        bean.setSongName("name-" + uid);
        bean.setSinger("singer");
        bean.setFilePath("http://qn.example/song/" + uid + ".m4a");
        bean.setOriginalPath("http://qn.example/song/" + uid + "_o.m4a");
        bean.setLyricPath("http://qn.example/lrc/" + uid + ".lrc");
        for (String url : new String[]{bean.getFilePath(), bean.getOriginalPath()}) {
            MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 44100, 2);
            format.setLong(MediaFormat.KEY_DURATION, 40000000L);
            // Keyed by the downloaded file's path, not the URL: anything opening that file gets 40
            // × SECOND bytes of silence reported as 40 s long.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(audioPath(url)), format, new byte[40 * SECOND]);
        }
        return bean;
    }

    private String audioPath(String url) {
        // MD5 of the URL plus .m4a under the audio resource directory; the stored-song check in
        // the first test compares against this same path.
        return ResourceFileUtil.getFilePath(app, ResourceConstants.PATH_AUDIO, MD5Util.MD5(url) + ".m4a");
    }

    private KSongActivity open(MusicBean... songs) {
        // open takes no context, so the intent it starts is taken from the application shadow and
        // used to build the activity.
        KSongActivity.Companion.open(Arrays.asList(songs), "-1", false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(KSongActivity.class, intent).setup();
        KSongActivity activity = controller.get();
        // AppActivityCallback tracks the screens of the first application of this test JVM only
        if (AppManager.getAppManager().currentActivity() != activity) AppManager.getAppManager().addActivity(activity);
        return activity;
    }




    private void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds of 50 ms main looper time and 20 ms real sleep, about 6 s of real time,
        // so both posted main-thread work and background threads progress; the failure message
        // lists every request seen.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(what + ", requests: " + requests, condition.call());
    }

    private String text(KSongActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first request that holds part, or null. */
    private String sent(String part) {
        // Returns the first match in request order.
        for (String request : requests) {
            if (request.contains(part)) return request;
        }
        return null;
    }

    /** The sentence a line of the lyric view is singing. */
    private String sung(KSongActivity activity) {
        // Checks both lines of the two-line view through the private sentence and currentTime
        // fields of each line's draw controller; a line counts only when its time lies in
        // [timestamp, timeEnd).
        DoubleLinesLyricView view = activity.findViewById(R.id.mManyLineLyricsView);
        for (int i = 0; i < 2; i++) {
            Object line = ((iLyricView) view.getChildAt(i)).getDrawController();
            Sentence sentence = ReflectionHelpers.getField(line, "sentence");
            long time = ReflectionHelpers.<Number>getField(line, "currentTime").longValue();
            if (sentence != null && sentence.getTimestamp() <= time && time < sentence.getTimeEnd()) return sentence.getContent();
        }
        return null;
    }

    private void waitPlaying(KSongActivity activity, String uid) throws Exception {
        // Playing means play/pause is enabled, the seek bar max equals the 40000 ms track
        // duration, and a status=1 report was sent for that uid.
        waitUntil("plays " + uid, () -> activity.findViewById(R.id.ivPlayOrPause).isEnabled()
                && ((MusicSeekBar) activity.findViewById(R.id.lrcseekbar)).getMax() == 40000
                && sent("songUid=" + uid + "&status=1") != null);
    }

    @Test
    public void playsTheQueueWithLyricsSwitchesSeeksAndMovesOn() throws Exception {
        MusicBean first = song("s1"), second = song("s2"), third = song("s3"), missing = song("s4");
        // s4 keeps its extractor tracks, but its file URL now points at a path the server answers
        // with 404, so only its download fails.
        missing.setFilePath("http://qn.example/gone/s4.m4a");
        KSongActivity activity = open(first, second, third, missing);
        waitPlaying(activity, "s1");
        assertEquals(View.GONE, activity.findViewById(R.id.downLoadiView).getVisibility());
        // The next-song label names the following queue entry.
        assertTrue(text(activity, R.id.tvNextMusic).contains("name-s2"));
        // the song is stored with its downloaded files
        waitUntil("stored", () -> {
            for (MusicBean stored : new MusicInfoDBManager().query()) {
                // Finds the stored row by uid and requires its local URL to be the downloaded file
                // path of the song's filePath.
                if (stored.getUid().equals("s1")) return stored.getLocalUrl().equals(audioPath(first.getFilePath()));
            }
            return false;
        });

        // Two clicks toggle the track: after the first the label reads ban_zou and the companion
        // text is accompany_switch, after the second the label returns to origin_music.
        activity.findViewById(R.id.tvBanZou).performClick();
        assertEquals(app.getString(R.string.ban_zou), text(activity, R.id.tvBanZou));
        assertEquals(app.getString(R.string.accompany_switch), KSongActivity.Companion.getMBanZouOrOriginTxt());
        activity.findViewById(R.id.tvBanZou).performClick();
        assertEquals(app.getString(R.string.origin_music), text(activity, R.id.tvBanZou));

        // fast-forward: three OK presses jump 5 + 6 + 7 s, the key-up seeks there
        View forward = activity.findViewById(R.id.tv_kuai_jin);
        for (int i = 0; i < 3; i++) forward.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        forward.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // 60 permits let the player run from the seek point; progress may be anywhere from 18000
        // to under 25000 ms, but the lyric view must also be singing line15.
        writes.release(60);
        waitUntil("seeks to 18 s", () -> {
            int progress = ((MusicSeekBar) activity.findViewById(R.id.lrcseekbar)).getProgress();
            return progress >= 18000 && progress < 25000 && "line15".equals(sung(activity));
        });

        // ivNext moves to s2, and the label must then name s3.
        activity.findViewById(R.id.ivNext).performClick();
        waitPlaying(activity, "s2");
        assertTrue(text(activity, R.id.tvNextMusic).contains("name-s3"));

        // the phone's "next" command
        UserActiveExtensionKt.getMPublish().onNext(new CommandEvent("6", second));
        waitPlaying(activity, "s3");
        assertTrue(text(activity, R.id.tvNextMusic).contains("name-s4"));

        // a song that can't be downloaded: a hint, and a few seconds later the next song (none is left)
        activity.findViewById(R.id.ivNext).performClick();
        waitUntil("download fails", () -> ShadowDialog.getLatestDialog() instanceof KSongErrorDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ksong_download_fail), ((TextView) hint.findViewById(R.id.tvHint)).getText().toString());
        // Running the main looper for TASK_TIME reaches the dialog's timed step; with s4 last in
        // the queue the hint turns to ksong_no_next_song and the dialog stays up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(KSongErrorDialog.TASK_TIME));
        assertTrue(hint.isShowing());
        assertEquals(app.getString(R.string.ksong_no_next_song), ((TextView) hint.findViewById(R.id.tvHint)).getText().toString());

        hint.dismiss();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerPagesTheOrderedSongsAndAnErrorReportIsSent() throws Exception {
        KSongActivity activity = open(song("s1"));
        waitPlaying(activity, "s1");

        activity.findViewById(R.id.ivYiDian).performClick();
        LoadMoreVerticalGridView list = activity.findViewById(R.id.mRefreshRecyclerView);
        assertNotNull(list);
        // The first page has 20 rows; scrolling to row 19 and reporting idle asks for start=20,
        // which the dispatcher answers with the last 5.
        waitUntil("first page", () -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        waitUntil("second page", () -> list.getAdapter().getItemCount() == 25);
        // Back closes the drawer first (its slide ends in drawing, which Robolectric doesn't do)
        ((DrawerLayout) activity.findViewById(R.id.mDrawerLayout)).openDrawer(GravityCompat.END, false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Back only closes the drawer here: the screen stays open and isShowPlayMenu is false.
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "isShowPlayMenu"));

        activity.findViewById(R.id.rlReportError).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlReportErrorBg).getVisibility());
        activity.findViewById(R.id.rbSongTxtError).performClick();
        activity.findViewById(R.id.btnReportErrorSure).performClick();
        waitUntil("report sent", () -> sent("/song/reportError") != null);
        // The form is URL-encoded, so it is decoded before checking for the uid and the
        // lyric_text_error reason text.
        String report = URLDecoder.decode(sent("/song/reportError"), "utf-8");
        assertTrue(report, report.contains("songUid=s1") && report.contains("reason=" + app.getString(R.string.lyric_text_error)));
        waitUntil("panel closed", () -> activity.findViewById(R.id.rlReportErrorBg).getVisibility() == View.GONE);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowStorageShowsItsDialogAndDownloadsNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage root gets 1000 blocks with only 10 free and 10 available, too little, so the
        // dialog must show before any song file is requested.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10);
        KSongActivity activity = open(song("s1"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MemoryInsufficientDialog && dialog.isShowing());
        assertNull(sent("/song/"));
        dialog.findViewById(R.id.btnMemorySure).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void advertFlipRestartsAfterItWasStopped() throws Exception {
        KSongActivity activity = open(song("s1"));
        // The computation scheduler becomes a TestScheduler so the flip's timers only fire when
        // the clock advances, and io work runs inline on the calling thread.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The handlers apply only while the three calls pick their schedulers; reset in finally
        // puts the normal schedulers back for everything after, even if a call throws.
        try {
            activity.startShowTask(true);
            activity.startShowTask(false);
            // Start, stop, start again: the advert must show after a restart.
            activity.startShowTask(true);
        } finally {
            RxJavaPlugins.reset();
        }
        // Twenty seconds of virtual time fires the timers, and idling the main looper runs what
        // they posted.
        clock.advanceTimeBy(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flAdv).getVisibility());
    }
}
