/*
 * Exercises MApplication as the runner creates it from the manifest, already started before each
 * test. It checks the folders, services, handler and libraries the start sets up, how the device
 * id is resolved and saved, and the housekeeping that removes cache and old files by age. It also
 * checks the free-space rules against registered StatFs figures, and the model test in
 * Constants.isLegelDevice. The write helper makes a zero-filled file of a given size and backdates
 * its modification time by age, which is how every age rule here is driven.
 */
package com.calsavex.mystyle.boardktv.application;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import com.calsavex.mystyle.boardktv.bean.MusicBean;
import com.calsavex.mystyle.boardktv.bean.SinglePicBean;
import com.calsavex.mystyle.boardktv.rongyun.service.IMManager;
import com.calsavex.mystyle.boardktv.utils.PInP.bean.VideoCopysModel;
import com.calsavex.mystyle.boardktv.utils.PInP.service.SuspendWindowService;
import com.calsavex.mystyle.boardktv.utils.Util;
import com.calsavex.mystyle.boardktv.widget.ksong.service.DownLoadService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.util.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MApplicationTest {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private MApplication app;

    @Before
    public void setUp() {
        // The runner's application is the app's MApplication, so its start has already run when
        // each test begins.
        app = (MApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void startSetsUpFoldersServicesAndParts() {
        for (String dir : new String[]{"VIDEO", "COVER", "SNAP_SHOOT", "disk/VIDEO", "disk/.MV", "disk/PIC_BOOK",
                "disk/ADV_PIC_BOOK", "disk/BIG_PHOTO_STICKER_PATH"}) {
            assertTrue(dir, new File(app.getFileDirPath(), dir).isDirectory());
        }
        List<String> started = new ArrayList<>();
        Intent intent;
        // Drains the started-service queue in the order the start issued them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getComponent().getClassName());
        }
        // app_id is 1, so the floating-window service starts after the download service
        assertEquals(Arrays.asList(DownLoadService.class.getName(), SuspendWindowService.class.getName()), started);
        // Created, the download service runs in the foreground and registers the "DownLoadService"
        // notification channel.
        DownLoadService service = Robolectric.buildService(DownLoadService.class).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(((NotificationManager) app.getSystemService(NotificationManager.class)).getNotificationChannel("DownLoadService"));

        // The application is installed as its own default uncaught-exception handler.
        assertSame(app, Thread.getDefaultUncaughtExceptionHandler());
        assertNotNull(AppActivityCallback.getInstance());
        assertTrue(Fresco.hasBeenInitialized());
        assertTrue(AbsApplication.getRegisteredBeans().containsAll(Arrays.asList(SinglePicBean.class, MusicBean.class, VideoCopysModel.class)));
        assertNotNull(IMManager.INSTANCE.getContext());
    }

    @Test
    public void deviceIdIsTheSavedOneElseTheEth0MacElseTheFallback() throws Exception {
        PreferencesUtil.writeString("DEVICEID", "savedid");
        // Clearing the cached field makes the getter resolve the id again instead of returning the
        // last result.
        app.DEVICEID = null;
        assertEquals("savedid", app.getDEVICEID());

        // With an empty saved id, the id is the eth0 MAC with colons, spaces and newlines removed,
        // e.g. "aa:bb:cc:dd:ee:ff\n" gives "aabbccddeeff", or some non-empty value when there is
        // no such file; it is then saved and matches getDeviceId_2.
        PreferencesUtil.writeString("DEVICEID", "");
        app.DEVICEID = null;
        String id = app.getDEVICEID();
        File mac = new File("/sys/class/net/eth0/address");
        if (mac.exists()) {
            assertEquals(new String(Files.readAllBytes(mac.toPath())).replace(":", "").replace(" ", "").replace("\n", ""), id);
        } else {
            assertFalse(TextUtils.isEmpty(id));
        }
        assertEquals(id, PreferencesUtil.readString("DEVICEID"));
        assertEquals(id, app.getDeviceId_2());
    }

    @Test
    public void clearFolderRemovesAnOldFolderOnceItsOldFilesAreGone() throws Exception {
        File root = new File(app.getFileDirPath(), "aged");
        // Both the 40-day-old file and its folder are backdated, because writing the file
        // refreshes the folder's time; with a 30-day limit the folder goes once its file is gone.
        File old = write(new File(root, "old/a.tmp"), 10, 40 * DAY);
        old.getParentFile().setLastModified(System.currentTimeMillis() - 40 * DAY);
        app.clearFolder(root, 30 * DAY);
        assertFalse(old.getParentFile().exists());
    }

    @Test
    public void housekeepingClearsCachesAndOldFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File cache = new File(app.getCachePath());
        File apkDir = new File(app.getFileDirPath(), "apk");
        File cached = write(new File(cache, "a/b.tmp"), 10, 0);
        File video = write(new File(app.getVIDEO_CACHE(), "v.mp4"), 20, 0);
        File apk = write(new File(apkDir, "x.apk"), 30, 0);
        // Empties the cache, the video cache and the apk folder, but keeps the last two folders
        // themselves.
        app.startClearCacheFolder(false);
        assertFalse(cached.exists() || video.exists() || apk.exists());
        assertTrue(apkDir.isDirectory() && app.getVIDEO_CACHE().isDirectory());

        // kept while newer than 30 days, 5 days for apks anywhere on the card
        File oldCached = write(new File(cache, "old.tmp"), 100, 31 * DAY);
        File newCached = write(new File(cache, "new.tmp"), 7, DAY);
        File oldVideo = write(new File(app.getVIDEO_CACHE(), "old.mp4"), 200, 31 * DAY);
        File oldApk = write(new File(apkDir, "old.apk"), 400, 31 * DAY);
        File sd = Environment.getExternalStorageDirectory();
        File oldSdApk = write(new File(sd, "Download/deep/old.apk"), 5, 6 * DAY);
        File newSdApk = write(new File(sd, "Download/new.apk"), 5, 4 * DAY);
        File oldSdFile = write(new File(sd, "Download/old.txt"), 5, 6 * DAY);
        // 700 is 100 + 200 + 400, the sizes of the three 31-day-old files; the 6-day-old card apk
        // is deleted, yet its 5 bytes are not part of the returned total. The 1-day cache file,
        // the 4-day apk and the non-apk card file stay.
        assertEquals(700, app.clearOldFile());
        assertFalse(oldCached.exists() || oldVideo.exists() || oldApk.exists() || oldSdApk.exists());
        assertTrue(newCached.exists() && newSdApk.exists() && oldSdFile.exists());
        assertTrue(Util.allApkFiles.isEmpty());
        // the card is scanned again once the minute's guard is over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        File laterApk = write(new File(sd, "later.apk"), 5, 6 * DAY);
        app.clearOldFile();
        assertFalse(laterApk.exists());
    }

    @Test
    public void freeSpaceRules() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = Environment.getExternalStorageDirectory();
        // 256 blocks of 4096 bytes make 1 MiB, so 300 * mb free blocks read back as 300.0.
        int mb = 256; // 4096-byte blocks
        ShadowStatFs.registerStats(sd, 4000 * mb, 300 * mb, 300 * mb);
        assertEquals(300.0, MApplication.getFreeDiskSpace(), 0.01);
        assertFalse(MApplication.isSdcardEnough(app)); // app_id 1 asks for 500 MB
        // 300 MB is not below 200, so this is false; with 100 MB it turns true.
        assertFalse(MApplication.isSdcardLess200());
        ShadowStatFs.registerStats(sd, 4000 * mb, 600 * mb, 600 * mb);
        assertTrue(MApplication.isSdcardEnough(app));
        ShadowStatFs.registerStats(sd, 4000 * mb, 100 * mb, 100 * mb);
        assertTrue(MApplication.isSdcardLess200());
        // With the card unmounted, it counts as enough and not as low on space.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(MApplication.isSdcardEnough(app));
        assertFalse(MApplication.isSdcardLess200());
    }

    @Test
    public void legalDeviceIsAModelEndingInFamily() {
        // Surrounding spaces do not matter, but the model must end in Family: "Family Box" and a
        // null model both fail.
        ShadowBuild.setModel(" Box Family ");
        assertTrue(Constants.isLegelDevice());
        ShadowBuild.setModel("Family Box");
        assertFalse(Constants.isLegelDevice());
        ShadowBuild.setModel(null);
        assertFalse(Constants.isLegelDevice());
    }

    /**
     * The parent folders are made first; age 0 leaves the current time.
     */
    private static File write(File file, int bytes, long age) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }
}
