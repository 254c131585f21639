/*
 * Sets up the app process and serves its storage, device-ID and cache-cleanup needs. In every
 * process it starts crash reporting and makes itself the default uncaught-exception handler. Only
 * in the main process does it build the folder tree under getFileDirPath, start Fresco with its
 * disk cache in disk/PIC_BOOK, start the download service, register databases and start the IM
 * client. The folder getters read fields that onInitFilePath fills. The cleanup methods walk those
 * folders and other packages' folders on external storage, add up the bytes actually deleted, and
 * the StatFs helpers report free space in MB.
 */
package com.calsavex.mystyle.boardktv.application;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.util.ByteConstants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.calsavex.mystyle.boardktv.R;
import com.calsavex.mystyle.boardktv.bean.MusicBean;
import com.calsavex.mystyle.boardktv.bean.SinglePicBean;
import com.calsavex.mystyle.boardktv.db.dbhelper.MusicInfoDBHelper;
import com.calsavex.mystyle.boardktv.db.dbhelper.SingerPicDBHelper;
import com.calsavex.mystyle.boardktv.extension.ContextUtils;
import com.calsavex.mystyle.boardktv.rongyun.service.IMManager;
import com.calsavex.mystyle.boardktv.utils.LogUtil;
import com.calsavex.mystyle.boardktv.utils.LogUtils;
import com.calsavex.mystyle.boardktv.utils.PInP.bean.VideoCopysModel;
import com.calsavex.mystyle.boardktv.utils.PInP.db.VideoCopyDbHelper;
import com.calsavex.mystyle.boardktv.utils.PInP.service.SuspendWindowService;
import com.calsavex.mystyle.boardktv.utils.Util;
import com.calsavex.mystyle.boardktv.widget.ksong.receiver.CustomReceiver;
import com.calsavex.mystyle.boardktv.widget.ksong.service.DownLoadService;
import com.obtazo.library.abs.AbsActivityManager;
import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.manager.HttpManger;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.PreferencesUtil;
import com.obtazo.library.util.ToastUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.zlm.libs.register.RegisterHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class MApplication extends AbsApplication implements Thread.UncaughtExceptionHandler {

    /**
     * These folder fields stay null until onInitFilePath runs, which onCreate does only in the
     * main process; each getter dereferences its field, so a getter needs that call to have
     * happened first.
     */
    private File ROOTPATH;

    private File VIDEO;
    private File DISK;
    private File VIDEO_CACHE;
    private File COVER;
    private File SNAP_SHOOT;
    private File MV_PATH;
    private File PIC_BOOK;
    private File ADV_PIC_BOOK;
    private File BIG_PHOTO_STICKER_PATH;//放大图贴纸路径
    private static final String ERROR_COUNT = "ERROR_COUNT";
    private static final String TIME = "TIME";
    private static final String TAG = MApplication.class.getSimpleName();

    public void relogin() {
    }

    @Override
    public void onCreate() {
        // The static instance is set before super.onCreate, so getInstance already returns this
        // object while the base class starts up and in the calls below.
        ContextUtils.INSTANCE.init(this);
        MApplication.instance = this;
        super.onCreate();
        // Crash reporting and the exception handler are set up before the main-process check, so
        // every process of the app gets them.
        MApplication.getInstance().initBugLy(this);
        MobclickAgent.setCatchUncaughtExceptions(true);
        // This replaces any earlier default handler; uncaughtException below ends the whole
        // process instead of passing the error on.
        Thread.setDefaultUncaughtExceptionHandler(this);
        if (isOnMainProcess()) {
            // This must come before the disk cache config, because getPIC_BOOK dereferences the
            // field this call sets.
            onInitFilePath();
            AppActivityCallback.getInstance(MApplication.getInstance());
            // ByteConstants.MB is 1024 * 1024, so Fresco's main disk cache is capped at 8,388,608
            // bytes, kept in disk/PIC_BOOK.
            DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(this)
                    .setBaseDirectoryPath(getPIC_BOOK())
                    .setMaxCacheSize(8 * ByteConstants.MB)
                    .build();

            ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                    .setMainDiskCacheConfig(diskCacheConfig)
                    .build();
            Fresco.initialize(this, config);
            startService(this);
            initApplication();
            initRongYun();
        }
    }

    /**
     * From Android 8.0 (API 26) on, a service started with startForegroundService must call
     * startForeground soon after, and startNotificationForeground below can make that call for it.
     * Older versions use a plain startService.
     */
    public static void startService(Context context) {
        Intent intent = new Intent(context, DownLoadService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 开启前台服务通知
     */
    public static void startNotificationForeground(Service service) {
        // Below API 26 nothing happens, so no channel or foreground notification exists there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    service.getSystemService(NOTIFICATION_SERVICE);
            // The channel id must match setChannelId below. Creating a channel whose id already
            // exists is allowed, so repeated calls are harmless.
            NotificationChannel channel = new NotificationChannel("DownLoadService", "主服务", NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setDescription("家庭KTV");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            Notification notification = new Notification.Builder(service)
                    .setChannelId("DownLoadService")
                    .setAutoCancel(false)
                    .setContentTitle("家庭KTV")
                    .setContentText("运行中...")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic_launcher)).build();
            // startForeground needs a nonzero notification id, and 1 meets that.
            service.startForeground(1, notification);
        }
    }




    /**
     * Crash reports are uploaded only from the main process, because setUploadProcess gets
     * isOnMainProcess(). The user data attached below includes the device ID.
     */
    public void initBugLy(Context context) {
        CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(context);
        userStrategy.setUploadProcess(isOnMainProcess()); // 设置是否上报
        CrashReport.initCrashReport(context,
                "YOUR_BUGLY_APP_ID",
                true,
                userStrategy);
        CrashReport.setIsDevelopmentDevice(context, true);
        // getDEVICEID can read the eth0 address file and write preferences, so this call does file
        // I/O during startup.
        CrashReport.putUserData(context, "deviceId", getDEVICEID());
        CrashReport.putUserData(context, "versionCode", String.valueOf(VERSION_CODE));
    }


    /**
     * Builds VIDEO, COVER, SNAP_SHOOT and disk under getFileDirPath, and VIDEO, .MV, PIC_BOOK,
     * ADV_PIC_BOOK and BIG_PHOTO_STICKER_PATH inside disk. The results of mkdirs are ignored; the
     * getters try again. The top-level VIDEO folder is separate from disk/VIDEO, and only
     * disk/VIDEO is emptied by the cleanup methods.
     */
    @Override
    protected void onInitFilePath() {
        super.onInitFilePath();
        ROOTPATH = new File(getFileDirPath());

        VIDEO = new File(getFileDirPath(), "VIDEO");
        VIDEO.mkdirs();

        COVER = new File(getFileDirPath(), "COVER");
        COVER.mkdirs();

        SNAP_SHOOT = new File(getFileDirPath(), "SNAP_SHOOT");
        SNAP_SHOOT.mkdirs();

        DISK = new File(getFileDirPath(), "disk");
        DISK.mkdirs();

        VIDEO_CACHE = new File(DISK, "VIDEO");
        VIDEO_CACHE.mkdirs();
        MV_PATH = new File(DISK, ".MV");
        MV_PATH.mkdirs();

        PIC_BOOK = new File(DISK, "PIC_BOOK");
        PIC_BOOK.mkdirs();

        ADV_PIC_BOOK = new File(DISK, "ADV_PIC_BOOK");
        ADV_PIC_BOOK.mkdirs();
        BIG_PHOTO_STICKER_PATH = new File(DISK, "BIG_PHOTO_STICKER_PATH");
        BIG_PHOTO_STICKER_PATH.mkdirs();
    }

    /**
     * Each getter recreates its folder if it was deleted, for example by cleanup code, before
     * returning it. A failed mkdirs still returns the File.
     */
    public File getVIDEO() {
        if (!VIDEO.exists()) {
            VIDEO.mkdirs();
        }
        return VIDEO;
    }

    public File getDISK() {
        if (!DISK.exists()) {
            DISK.mkdirs();
        }
        return DISK;
    }

    public File getVIDEO_CACHE() {
        if (!VIDEO_CACHE.exists()) {
            VIDEO_CACHE.mkdirs();
        }
        return VIDEO_CACHE;
    }

    public File getCOVER() {
        if (!COVER.exists()) {
            COVER.mkdirs();
        }
        return COVER;
    }

    public File getSNAP_SHOOT() {
        if (!SNAP_SHOOT.exists()) {
            SNAP_SHOOT.mkdirs();
        }
        return SNAP_SHOOT;
    }

    public File getROOTPATH() {
        if (!ROOTPATH.exists()) {
            ROOTPATH.mkdirs();
        }
        return ROOTPATH;
    }

    public File getMV_PATH() {
        if (!MV_PATH.exists()) {
            MV_PATH.mkdirs();
        }
        return MV_PATH;
    }

    public File getPIC_BOOK() {
        if (!PIC_BOOK.exists()) {
            PIC_BOOK.mkdirs();
        }
        return PIC_BOOK;
    }

    public File getADV_PIC_BOOK() {
        if (!ADV_PIC_BOOK.exists()) {
            ADV_PIC_BOOK.mkdirs();
        }
        return ADV_PIC_BOOK;
    }

    public File getBIG_PHOTO_STICKER_PATH() {
        if (!BIG_PHOTO_STICKER_PATH.exists()) {
            BIG_PHOTO_STICKER_PATH.mkdirs();
        }
        return BIG_PHOTO_STICKER_PATH;
    }

    public static String getFileName(String url) {
        return FileUtil.urlToNameMD5(url);
    }

    /**
     * The database registrations in initDB are made before the base class's initApplication runs.
     */
    @Override
    public void initApplication() {
        initDB();
        super.initApplication();
        RegisterHelper.verify();
        // The floating-window service starts only when Constants.app_id is 1, using the same API
        // 26 split as startService.
        if (1 == Constants.app_id) {
            Intent intent = new Intent(MApplication.getInstance(), SuspendWindowService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {    //android8.0,以上的启动服务的方式
                MApplication.getInstance().startForegroundService(intent);
            } else {
                MApplication.getInstance().startService(intent);
            }
        }
        LogUtils.i("initApp：" + (1 == Constants.app_id));
    }

    /**
     * Runs the IM setup when the process name equals the package name, which is the main process,
     * or in the "io.rong.push" process. onCreate calls this only inside its main-process branch.
     */
    public void initRongYun() {
        if (getApplicationInfo().packageName.equals(getCurProcessName()) ||
                "io.rong.push".equals(this.getCurProcessName())) {
            IMManager.INSTANCE.initIM(this);
        }
    }

    public static MApplication getInstance() {
        return (MApplication) instance;
    }

    @Override
    protected void initDB() {
        super.initDB();
        registerDB(SinglePicBean.class, SingerPicDBHelper.class);
        registerDB(MusicBean.class, MusicInfoDBHelper.class);
        registerDB(VideoCopysModel.class, VideoCopyDbHelper.class);
    }

    private String deviceId;

    /**
     * The ID is looked up in order: the in-memory DEVICEID, the saved "DEVICEID" preference, the
     * eth0 address through getMac (which also saves it), then the base class value. The base value
     * is not saved here, so a later cold start tries eth0 again.
     */
    @Override
    public String getDEVICEID() {
        if (TextUtils.isEmpty(DEVICEID)) {
            DEVICEID = PreferencesUtil.readString("DEVICEID");
            if (TextUtils.isEmpty(DEVICEID)) {
                if (!getMac()) {
                    DEVICEID = super.getDEVICEID();
                }
            }
        }
        Log.i("tyler", "DEVICEID:" + DEVICEID);
        if (Constants.v > 0) {
            Log.i("tyler", "DEVICEID:" + DEVICEID);
        }
        return DEVICEID;
    }

    /**
     * Computed once and kept in deviceId. If getMac fails and getDEVICEID has never run, DEVICEID
     * can still be null; deviceId then stays null and the next call tries again.
     */
    public String getDeviceId_2() {
        if (deviceId == null) {
            // A hardware address that getMac reads is stored in DEVICEID, so both cases take it.
            getMac();
            deviceId = DEVICEID;
        }
        if (Constants.v > 0) {
            Log.i("nero", "DEVICEID:" + deviceId);
        }
        return deviceId;
    }

    /**
     * Reads the whole eth0 address file in 512-byte chunks and strips colons, spaces and newlines.
     * For example, "aa:bb:cc:dd:ee:ff\n" becomes "aabbccddeeff". It returns false, leaving
     * DEVICEID unchanged, if the file is missing or any Throwable occurs. The stream is closed in
     * finally whatever the outcome.
     */
    private boolean getMac() {
        File mac = new File("/sys/class/net/eth0/address");
        if (mac.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(mac);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int len = 0;
                while ((len = fis.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, len);
                }
                // The bytes are decoded with the platform's default charset.
                String s = new String(bos.toByteArray());
                DEVICEID = s.replace(":", "").replace(" ", "").replace("\n", "");
                PreferencesUtil.writeString("DEVICEID", DEVICEID);
                return true;
            } catch (Throwable throwable) {
                return false;
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Empties the cache path, disk/VIDEO, apk and .VIDEO_FILTERS of all their contents, whatever
     * their age. The root folders stay, because clearCacheFolder deletes only what is inside them.
     * The other packages' folders are then handled by clearBandiFolder with a 30-day limit (30 ×
     * 86,400,000 ms = 2,592,000,000 ms). Nothing runs if getCachePath is null.
     */
    public void startClearCacheFolder(boolean isShowSize) {
        if (getCachePath() != null) {
            long size = clearCacheFolder(new File(getCachePath()));
            size += clearCacheFolder(getVIDEO_CACHE());
            File f = new File(getFileDirPath(), "apk");
            if (f.exists()) {
                size += clearCacheFolder(f);
                // Recreates apk in case it was removed, so later writers find it.
                f.mkdirs();
            }
            f = new File(getFileDirPath(), ".VIDEO_FILTERS");
            if (f.exists()) {
                size += clearCacheFolder(f);
            }
            size += clearBandiFolder(2592000000L);
            Log.i("tyler", "共删除：" + size);
            if(isShowSize) {
                showClearSize(size);
            }
        }
    }

    /**
     * Sizes up to 1024 bytes all show as "1KB". Up to 1 MiB, whole kilobytes are shown with
     * integer division, so 5000 gives "4K". Above that one decimal of MiB is shown, so 3,500,000
     * gives "3.3M". String.format uses the default locale, so the decimal mark can be a comma.
     */
    public void showClearSize(long size) {
        String  result = null;
        if (size <= 1024) {
            result = "1KB";
        } else if (size <= 1024 * 1024) {
            result = (size / 1024) + "K";
        } else {
            result = String.format("%.1f", (double) size / 1024 / 1024) + "M";
        }
        ToastUtil.showOkToast("已经成功清理" + result + "缓存");
    }

    /**
     * Does age-based cleanup with a 30-day limit. The cache path, disk/VIDEO and .VIDEO_FILTERS
     * are handled only when the network is available, and the top-level VIDEO_CACHE folder is
     * wiped and deleted. The apk folder and the other packages' folders are handled either way.
     * The returned size leaves out the external APKs deleted below.
     */
    public long clearOldFile() {
        long size = 0;
        if (HttpManger.isNetworkAvailable()) {
            File cachePath = new File(getCachePath());
            if (cachePath.exists()) {
                size += clearFolder(cachePath, 2592000000L);
            }
            size += clearFolder(getVIDEO_CACHE(), 2592000000L);
            File f = new File(getFileDirPath(), ".VIDEO_FILTERS");
            if (f.exists()) {
                size += clearFolder(f, 2592000000L);
            }
            File videoCacheDir = new File(getFileDirPath(), "VIDEO_CACHE");
            if (videoCacheDir.exists()) {
                size += clearFolder(videoCacheDir, 0);
                FileUtil.deleteFile(videoCacheDir);
            }
            Log.i("tyler", "共删除：" + size);
        }
        File f = new File(getFileDirPath(), "apk");
        long fileSize = 0;
        if (f.exists()) {
            fileSize = clearFolder(f, 2592000000L);
        }
        size += fileSize;
        size += clearBandiFolder(2592000000L);
        // 如果sd卡存在，清除5天前的apk文件
        if(hasSdCard()){
            // getAllApkFile fills the shared static Util.allApkFiles list. It is cleared after use
            // so that the next scan does not repeat entries.
            Util.getAllApkFile(Environment.getExternalStorageDirectory());
            if(Util.allApkFiles.size()>0){
                long nTime = System.currentTimeMillis();
                for(File tmpFile : Util.allApkFiles){
                    // Deletes only APK files modified more than 5 days ago: 5 × 24 × 60 × 60 ×
                    // 1000 = 432,000,000 ms, which fits in an int.
                    if(tmpFile.isFile() && tmpFile.exists() && nTime - tmpFile.lastModified() > 5 * 24 * 60 * 60 * 1000){
                        tmpFile.delete();
                    }
                }
                Util.allApkFiles.clear();
            }
        }
        // size/1024/1024 uses integer division, so anything under 1 MiB logs as 0.
        Log.e(TAG, "清理老文件: " + size/1024/1024);
        return size;
    }

    /**
     * Does nothing without external storage. In the coursewareh5 folder, GAMEZIP, GAMERES, MIND
     * and BEHAVIOR are wiped whatever their age and then deleted. In its BEHAVIOR_* and MIND_*
     * subfolders, RES is wiped and ZIP loses only files older than between. For mindtrainingteach
     * and mindtrainingedu, GAMEZIP is aged by between and GAMERES is wiped, and both are
     * recreated.
     */
    public long clearBandiFolder(long between) {
        long size = 0;
        if(hasSdCard()) {
            File path = new File(Environment.getExternalStorageDirectory(), "com.calsavex.mystyle.coursewareh5");
            if (path.exists()) {
                File bandiPath = new File(path.getPath(), "GAMEZIP");
                if (bandiPath.exists()) {
                    // Plain assignment is enough here because size is still 0 at this point.
                    size = clearFolder(bandiPath, 0);
                    FileUtil.deleteFile(bandiPath);
                }
                File bandiresPath = new File(path.getPath(), "GAMERES");
                if (bandiresPath.exists()) {
                    size += clearFolder(bandiresPath, 0);
                    FileUtil.deleteFile(bandiresPath);
                }
                File MINDPath = new File(path.getPath(), "MIND");
                if (MINDPath.exists()) {
                    size += clearFolder(MINDPath, 0);
                    FileUtil.deleteFile(MINDPath);
                }
                File BEHAVIORPath = new File(path.getPath(), "BEHAVIOR");
                if (BEHAVIORPath.exists()) {
                    size += clearFolder(BEHAVIORPath, 0);
                    FileUtil.deleteFile(BEHAVIORPath);
                }
                File[] folders = path.listFiles();
                if (folders != null && folders.length > 0) {
                    for (File f : folders) {
                        if (f.isDirectory()) {
                            String name = f.getName();
                            if (name.startsWith("BEHAVIOR_") || name.startsWith("MIND_")) {
                                File resPath = new File(f.getPath(), "RES");
                                if (resPath.exists()) {
                                    size += clearFolder(resPath, 0);
                                }
                                File zipPath = new File(f.getPath(), "ZIP");
                                if (zipPath.exists()) {
                                    size += clearFolder(zipPath, between);
                                }

                            }
                        }
                    }
                }
            }

            path = new File(Environment.getExternalStorageDirectory(), "com.calsavex.mystyle.mindtrainingteach");
            if (path.exists()) {
                File bandiPath = new File(path.getPath(), "GAMEZIP");
                if (bandiPath.exists()) {
                    size += clearFolder(bandiPath, between);
                    bandiPath.mkdirs();
                }
                File bandiresPath = new File(path.getPath(), "GAMERES");
                if (bandiresPath.exists()) {
                    size += clearFolder(bandiresPath, 0);
                    bandiresPath.mkdirs();
                }
            }
            path = new File(Environment.getExternalStorageDirectory(), "com.calsavex.mystyle.mindtrainingedu");
            if (path.exists()) {
                File bandiPath = new File(path.getPath(), "GAMEZIP");
                if (bandiPath.exists()) {
                    size+=clearFolder(bandiPath, between);
                    bandiPath.mkdirs();
                }
                File bandiresPath = new File(path.getPath(), "GAMERES");
                if (bandiresPath.exists()) {
                    size+=clearFolder(bandiresPath, 0);
                    bandiresPath.mkdirs();
                }
            }
            Log.e(TAG, "清理老文件: " + size/1024/1024);
        }
        return size;
    }

    /**
     * 清理旧文件
     *
     * @param folder
     * @param between 指定清理时间
     */
    public long clearFolder(File folder, long between) {
        if (folder == null) {
            return 0;
        }
        Log.e(TAG, "clearFolder: " + folder.getPath() + " " + between);
        long size = 0;
        long curTime = System.currentTimeMillis();
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (f != null) {
                    // The age is read before the children are cleared, as deleting them changes it.
                    long modified = f.lastModified();
                    if (f.isDirectory()) {
                        size += clearFolder(f, between);
                    }
                    // Because clearFolder always runs on a subdirectory first, recent files deep
                    // inside keep every parent above them in place.
                    if (between <= 0 || curTime - modified > between) {
                        if (f.isDirectory()) {
                            if (f.listFiles() == null || f.listFiles().length == 0) {
                                long len = f.length();
                                if (f.delete()) {
                                    size += len;
                                }
                            }
                        } else {
                            long len = f.length();
                            if (f.delete()) {
                                size += len;
                            }
                        }
                    }

                }
            }
        }
        Log.e(TAG, "clearFolder 清理大小：" + size/1024/1024);
        return size;
    }

    /**
     * Deletes everything beneath folder with no age check. A directory is deleted after its
     * contents, and a failed delete is simply not counted.
     */
    public long clearCacheFolder(File folder) {
        if (folder == null)
            return 0;
        long size = 0;
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (f != null) {
                    if (f.isDirectory()) {
                        size += clearCacheFolder(f);
                    }
                    long len = f.length();
                    if (f.delete()) {
                        size += len;
                    }

                }
            }
        }
        return size;
    }

    /**
     * Adds up f.length() over the whole tree, counting directory entries as well as files.
     * listFiles is called again for the loop, so the folder is listed twice.
     */
    public long getCacheFileSize(File folder) {
        if (folder == null) {
            return 0;
        }
        long size = 0;
        if(folder.listFiles()!=null) {
            for (File f : folder.listFiles()) {
                if (f != null) {
                    if (f.isDirectory()) {
                        size += getCacheFileSize(f);
                    }
                    size += f.length();
                }
            }
        }
        return size;
    }


    /**
     * Returns false when there is no SD card. It is true when free space, in units of MB from the
     * base class, is below 200.
     */
    public static boolean isSdcardLess200(){
        if(!hasSdCard()){
            return false;
        }
        StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        double mAvailableSpace = 0.0;
        // From API 18 on, the long getters are used so that large volumes do not overflow int
        // block counts. The product is computed in double either way.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mAvailableSpace = (double) sf.getAvailableBlocksLong() * (double) sf.getBlockSizeLong();
        }else{
            mAvailableSpace = (double) sf.getAvailableBlocks() * (double) sf.getBlockSize();
        }
        mAvailableSpace /= MB;
        Log.i("tyler",System.currentTimeMillis()+"  "+mAvailableSpace);
        return mAvailableSpace < 200;
    }
    /**
     * Unlike the two checks around it, this one does not call hasSdCard first.
     */
    public static double getFreeDiskSpace(){
        StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        double mAvailableSpace = 0.0;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mAvailableSpace = (double) sf.getAvailableBlocksLong() * (double) sf.getBlockSizeLong();
        }else{
            mAvailableSpace = (double) sf.getAvailableBlocks() * (double) sf.getBlockSize();
        }
        mAvailableSpace /= MB;
        Log.i("tyler",System.currentTimeMillis()+"  "+mAvailableSpace);
        return mAvailableSpace;
    }
    /**
     * Returns true when there is no SD card. The limit is 500 MB for app_id 1 and 200 MB
     * otherwise, so 350 MB free counts as enough only for other app ids.
     */
    public static boolean isSdcardEnough(Context context) {
        Log.i("tyler",""+System.currentTimeMillis());
        if(!hasSdCard()){
            return true;
        }
        double mAvailableSpace = 0;
        StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mAvailableSpace = (double) sf.getAvailableBlocksLong() * (double) sf.getBlockSizeLong();
        } else {
            mAvailableSpace = (double) sf.getAvailableBlocks() * (double) sf.getBlockSize();
        }
        mAvailableSpace /= MB;
        Log.i("tyler",System.currentTimeMillis()+"  "+mAvailableSpace);
        if (mAvailableSpace < ((1 == Constants.app_id) ? 500 : 200)) {
            return false;
        }
        return true;
    }
    /**
     * 发生未捕获异常时，上报异常并退出进程
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtil.e(TAG, "程序退出:" + ex.getMessage());
        ex.printStackTrace();
        CrashReport.postCatchedException(ex, thread);
        exitApp();
    }

    /**
     * The exit flag is set and the download service stopped before activities are finished, and
     * killProcess runs last. After killProcess, System.exit is not expected to be reached.
     */
    public static void exitApp() {
        //退出融云并标记应用已退出
        LogUtils.i(TAG, "exitApp: ");
        IMManager.INSTANCE.logoutIm();
        CustomReceiver.Companion.setMExitApp(true);
        ContextUtils.INSTANCE.getContext().stopService(new Intent(ContextUtils.INSTANCE.getContext(), DownLoadService.class));
        AppManager.getAppManager().AppExit();
        AbsActivityManager.getInstance().finishActivities();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // At TRIM_MEMORY_MODERATE and above, Fresco's memory caches are dropped.
        // Exceptions are ignored because Fresco is set up only in the main process.
        if (level >= TRIM_MEMORY_MODERATE) {
            try {
                ImagePipelineFactory.getInstance().getImagePipeline().clearMemoryCaches();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            // Clears Fresco's memory caches at every low-memory call, with no level check as
            // onTrimMemory has. Exceptions are ignored for the same reason given there.
            ImagePipelineFactory.getInstance().getImagePipeline().clearMemoryCaches();
        } catch (Exception e) {

        }
    }
}
