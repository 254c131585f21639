/*
 * Exercises the song store and the singer-picture store through their managers, with real files
 * written under the Robolectric app's folders. song() builds a bean whose local paths are derived
 * the way the store finds cached downloads, and can write placeholder files there. Saving a
 * download starts a clean-up in the background: awaitCleanup waits for it by watching thread
 * stacks. Calls that return a coroutine Job are awaited by pumping the main looper until the job
 * completes. The tests cover upsert and ordering of downloads, marking ordered songs, dropping
 * rows whose files are gone, deleting with files, the 100-song limit, and picture rows keyed by
 * download URL.
 */
package com.calsavex.mystyle.boardktv.db;

import android.os.Looper;

import com.calsavex.mystyle.boardktv.bean.MusicBean;
import com.calsavex.mystyle.boardktv.bean.SinglePicBean;
import com.calsavex.mystyle.boardktv.db.dbhelper.MusicInfoDBHelper;
import com.calsavex.mystyle.boardktv.extension.ContextUtils;
import com.calsavex.mystyle.boardktv.utils.MD5Util;
import com.calsavex.mystyle.boardktv.widget.ksong.util.ResourceConstants;
import com.calsavex.mystyle.boardktv.widget.ksong.util.ResourceFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlinx.coroutines.Job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The song and singer-picture stores through their managers, with real files in the app's folders.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {

    /**
     * JUnit makes a new test instance for every test, so each test gets its own manager.
     */
    private final MusicInfoDBManager manager = new MusicInfoDBManager();

    @Before
    public void setUp() {
        // Hands ContextUtils the Robolectric application before any manager or helper call.
        ContextUtils.INSTANCE.init(RuntimeEnvironment.getApplication());
    }

    /** A song of the server, with its lyric, accompaniment and original downloaded where the store looks. */
    private static MusicBean song(String uid, String singer, boolean withFiles) throws Exception {
        MusicBean bean = new MusicBean();
        bean.setUid(uid);
        bean.setSinger(singer);
        bean.setSongName("name " + uid);
        // These URLs are never fetched; only their text matters, because the cache file names are
        // derived from it.
        bean.setFilePath("http://qn.example/song/" + uid + ".mp3");
        bean.setOriginalPath("http://qn.example/song/" + uid + "_original.mp3");
        bean.setLyricPath("http://qn.example/lrc/" + uid + ".lrc");
        bean.setDuration("180000");
        // The local paths are derived from the remote URLs, so song() called again with the same
        // uid gives the same files.
        bean.setLocalUrl(cached(ResourceConstants.PATH_AUDIO, bean.getFilePath()).getPath());
        bean.setLocalOriginalPath(cached(ResourceConstants.PATH_AUDIO, bean.getOriginalPath()).getPath());
        // Without files the song counts as incomplete, and the clean-up is expected to drop it.
        if (withFiles) {
            write(new File(bean.getLocalUrl()));
            write(new File(bean.getLocalOriginalPath()));
            write(cached(ResourceConstants.PATH_LYRICS, bean.getLyricPath()));
        }
        return bean;
    }

    private static File cached(String dir, String url) {
        // The file name is the MD5 of the whole URL plus the URL's text from its last '.', so
        // ".../a.mp3" keeps ".mp3"; a URL with no '.' makes substring(-1) throw.
        String name = MD5Util.MD5(url) + url.substring(url.lastIndexOf('.'));
        return new File(ResourceFileUtil.getFilePath(RuntimeEnvironment.getApplication(), dir, name));
    }

    private static File write(File file) throws Exception {
        // FileOutputStream fails if the folder is missing, so it is created first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three bytes are written because only the file's existence matters to the store.
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    /** Lets the main thread run until the manager's job has delivered. */
    private static void await(Job job) throws Exception {
        // Runs at most 500 rounds of about 10 ms (about 5 s), letting main-thread work posted by
        // the job run between checks.
        for (int i = 0; i < 500 && !job.isCompleted(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle delivers a callback posted just as the job finished; if the job never
        // finished, the assertion fails.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(job.isCompleted());
    }

    /** Waits for the clean-up that each saved download starts in the background. */
    private static void awaitCleanup() throws Exception {
        // Gives the background clean-up time to begin, since cleaning() only sees it once it is
        // running; after that it polls for up to 300 × 20 ms.
        Thread.sleep(100);
        for (int i = 0; i < 300 && cleaning(); i++) {
            Thread.sleep(20);
        }
    }

    private static boolean cleaning() {
        // Any live thread with a frame named doClearAudioDetail counts as a clean-up still
        // running.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement element : stack) {
                if ("doClearAudioDetail".equals(element.getMethodName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<MusicBean> local() throws Exception {
        List<MusicBean> found = new ArrayList<>();
        // The callback is a Kotlin function type, so the Java lambda must return Unit.INSTANCE.
        await(manager.queryForLocalData(list -> {
            found.addAll(list);
            return Unit.INSTANCE;
        }));
        return found;
    }

    @Test
    public void downloadIsStoredOnceAndPlayedLocallyOnlyWhileItsFileExists() throws Exception {
        MusicBean a = song("a", "S", true);
        manager.addOrUpdateDataToDownload(a);
        // Waiting after each save keeps one save's clean-up from overlapping the next save.
        awaitCleanup();
        MusicBean b = song("b", "S", true);
        manager.addOrUpdateDataToDownload(b);
        awaitCleanup();
        a.setSongName("renamed");
        // Saving a again with a new name updates its row instead of adding one, so two rows
        // remain.
        manager.addOrUpdateDataToDownload(a);
        awaitCleanup();

        List<MusicBean> rows = manager.query();
        assertEquals(2, rows.size());
        // query() is expected to list a, the earlier download, first.
        MusicBean storedA = rows.get(0);
        assertEquals("renamed", storedA.getSongName());
        // the newer download is placed after the older one
        assertTrue(rows.get(1).getPosition() > storedA.getPosition());
        assertEquals(2, local().size());

        // ordering a stored song marks it and keeps its local files; an unknown song is added
        a.setYiDian(true);
        // The bean passed in carries an empty local URL, yet the stored row keeps its old local
        // URL and save time.
        a.setLocalUrl("");
        MusicBean c = song("c", "T", false);
        c.setYiDian(true);
        await(manager.addOrUpdateDataToYiDian(a));
        await(manager.addOrUpdateDataToYiDian(c));
        rows = manager.query();
        // c was unknown, so it is added as a third row, after a and b.
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).isYiDian());
        assertEquals(storedA.getLocalUrl(), rows.get(0).getLocalUrl());
        assertEquals(storedA.getSaveTime(), rows.get(0).getSaveTime());
        assertTrue(rows.get(2).isYiDian());

        // once b's accompaniment is gone it is no longer played locally, and the clean-up drops it
        // (and c, whose files never came)
        assertTrue(new File(b.getLocalUrl()).delete());
        List<MusicBean> found = local();
        assertEquals(1, found.size());
        assertEquals("a", found.get(0).getUid());
        // The dropped rows are already gone when local()'s job has completed, because this count
        // is taken right after it.
        assertEquals(1, manager.query().size());
        // b's lyric file goes with its row, although only its accompaniment was deleted by hand.
        assertFalse(cached(ResourceConstants.PATH_LYRICS, b.getLyricPath()).exists());
    }

    @Test
    public void deleteRemovesTheRowAndItsThreeFiles() throws Exception {
        MusicBean a = song("a", "S", true);
        manager.addOrUpdateDataToDownload(a);
        awaitCleanup();
        // query(singer) answers whether any stored row has that singer.
        assertTrue(manager.query("S"));

        manager.delete(a);
        // delete works before returning: the row and the files are checked at once.
        assertFalse(manager.query("S"));
        assertFalse(new File(a.getLocalUrl()).exists());
        assertFalse(new File(a.getLocalOriginalPath()).exists());
        assertFalse(cached(ResourceConstants.PATH_LYRICS, a.getLyricPath()).exists());
    }

    @Test
    public void cleanupKeepsTheNewest100CompleteSongsAndTheirSingerPictures() throws Exception {
        // Writes rows through the helper directly, so no clean-up starts on each save and the 102
        // rows are in place before the single clean-up call.
        MusicInfoDBHelper helper = new MusicInfoDBHelper();
        for (int i = 1; i <= 101; i++) {
            MusicBean bean = song("s" + i, "S", true);
            // A higher position marks a newer download; s1 is the oldest.
            bean.setPosition(i);
            helper.saveOrUpdate(bean, false);
        }
        // an incomplete song sorts first, so its index differs from the complete songs' ones
        MusicBean broken = song("broken", "T", false);
        broken.setPosition(200);
        helper.saveOrUpdate(broken, false);
        helper.close();
        // The picture sits under a folder named after singer S, whose songs are still kept, so it
        // should survive.
        File picture = write(new File(ResourceFileUtil.getFilePath(RuntimeEnvironment.getApplication(), ResourceConstants.PATH_SINGER, "S"), "1.jpg"));
        // This file belongs to no row, so the clean-up is expected to remove it.
        File stray = write(new File(ResourceFileUtil.getFilePath(RuntimeEnvironment.getApplication(), ResourceConstants.PATH_AUDIO, "stray.mp3")));

        // Called directly, the clean-up finishes before the checks below.
        manager.doClearAudioDetail();

        List<MusicBean> rows = manager.query();
        // 102 rows lose the incomplete song, then the oldest complete one, s1, leaving 100 rows at
        // positions 2 to 101.
        assertEquals(100, rows.size());
        for (MusicBean bean : rows) {
            assertTrue(bean.getUid(), bean.getPosition() >= 2 && bean.getPosition() <= 101);
        }
        // the oldest complete song is the 101st kept one: it goes with its files, the next stays
        assertFalse(new File(song("s1", "S", false).getLocalUrl()).exists());
        assertTrue(new File(song("s2", "S", false).getLocalUrl()).exists());
        assertTrue(picture.exists());
        assertFalse(stray.exists());
    }

    @Test
    public void singerPicturesAreReplacedByDownloadUrl() throws Exception {
        SingerPicDBManager pics = new SingerPicDBManager();
        pics.onSaveOrDeleteDataToDB(new SinglePicBean("S", "http://qn.example/img/1.jpg", "/old"));
        // The same singer and URL again replaces the "/old" row instead of adding a row.
        pics.onSaveOrDeleteDataToDB(new SinglePicBean("S", "http://qn.example/img/1.jpg", "/new"));
        pics.onSaveOrDeleteDataToDB(new SinglePicBean("S", "http://qn.example/img/2.jpg", "/two"));
        pics.onSaveOrDeleteDataToDB(new SinglePicBean("T", "http://qn.example/img/3.jpg", "/three"));

        HashMap<String, Object> bySinger = new HashMap<>();
        bySinger.put("singer", "S");
        List<SinglePicBean> found = new ArrayList<>();
        await(pics.query(bySinger, list -> {
            found.addAll(list);
            return Unit.INSTANCE;
        }));
        // S has two rows, one per distinct URL, and the first of them holds the replacing path
        // "/new".
        assertEquals(2, found.size());
        assertEquals("/new", found.get(0).getFilePath());

        HashMap<String, Object> byUrl = new HashMap<>();
        byUrl.put("downUrl", "http://qn.example/img/2.jpg");
        pics.delete(byUrl);
        // Deleting by downUrl removes only the row for 2.jpg, so of the three rows, S's 1.jpg and
        // T's 3.jpg remain.
        assertEquals(2, pics.query().size());
    }
}
