/*
 * Holds the process-wide application instance that the utilities and database helpers reach
 * through getInstance, and reads the version name and code at start. It supplies a device id that
 * survives restarts, the current process name, and file and cache roots that prefer external
 * storage when it is mounted. initDB registers bean classes through registerDB, and
 * AbsDbHelper.onCreate reads getRegisteredBeans to create one table per bean.
 */
package com.obtazo.library.abs;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import com.obtazo.library.dbhelper.DownloadInfoDbHelper;
import com.obtazo.library.model.DownloadInfo;
import com.obtazo.library.util.PreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Application基类: 版本信息, 设备id, 文件目录和数据库表的注册.
 * onInitFilePath() 和 initApplication() 由子类在需要时调用.
 */
public class AbsApplication extends Application {

	protected static AbsApplication instance;

	public static String VERSION;

	public static int VERSION_CODE;

	public static final int MB = 1024 * 1024;

	/**
	 * bean -> 数据库帮助类
	 */
	private static final LinkedHashMap<Class<?>, Class<?>> DB_BEANS = new LinkedHashMap<Class<?>, Class<?>>();

	public String DEVICEID;

	public static AbsApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that any code reaching getInstance during startup gets this object.
		instance = this;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = info.versionName;
			VERSION_CODE = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean hasSdCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 设备id: 保存在配置中, 没有时取ANDROID_ID, 再没有时生成一个
	 */
	public String getDEVICEID() {
		// An id read from preferences is not written again. A fresh ANDROID_ID, or a UUID that is
		// 32 hex characters once its dashes are removed, is saved so that the next run returns the
		// same id.
		if (TextUtils.isEmpty(DEVICEID)) {
			String id = PreferencesUtil.readString("DEVICEID");
			if (TextUtils.isEmpty(id)) {
				id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				if (TextUtils.isEmpty(id)) {
					id = UUID.randomUUID().toString().replace("-", "");
				}
				PreferencesUtil.writeString("DEVICEID", id);
			}
			DEVICEID = id;
		}
		return DEVICEID;
	}

	public boolean isOnMainProcess() {
		// The main process carries the package name. A null process name compares unequal, so this
		// then returns false.
		return getPackageName().equals(getCurProcessName());
	}

	public String getCurProcessName() {
		int pid = Process.myPid();
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		if (manager != null && manager.getRunningAppProcesses() != null) {
			for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
				if (process.pid == pid) {
					return process.processName;
				}
			}
		}
		// When the running-process list has no entry for this pid, API 28 and later can still ask
		// Application directly; older versions get null.
		if (Build.VERSION.SDK_INT >= 28) {
			return Application.getProcessName();
		}
		return null;
	}

	/**
	 * 应用文件根目录: 有存储卡时在卡上的应用目录, 否则在内部存储
	 */
	public String getFileDirPath() {
		File dir = hasSdCard() ? getExternalFilesDir(null) : null;
		return (dir != null ? dir : getFilesDir()).getPath();
	}

	public String getCachePath() {
		File dir = hasSdCard() ? getExternalCacheDir() : null;
		return (dir != null ? dir : getCacheDir()).getPath();
	}

	protected void onInitFilePath() {
		new File(getFileDirPath()).mkdirs();
		new File(getCachePath()).mkdirs();
	}

	public void initApplication() {
	}

	protected void initDB() {
		registerDB(DownloadInfo.class, DownloadInfoDbHelper.class);
	}

	/**
	 * 注册一个bean的表和它的帮助类, 建库时为所有注册的bean建表
	 */
	protected void registerDB(Class<?> bean, Class<?> helper) {
		// The LinkedHashMap keeps registration order, and registering a bean twice replaces its
		// helper without moving the bean.
		synchronized (DB_BEANS) {
			DB_BEANS.put(bean, helper);
		}
	}

	public static ArrayList<Class<?>> getRegisteredBeans() {
		synchronized (DB_BEANS) {
			// Returns a copy so callers such as AbsDbHelper.onCreate iterate without holding the
			// lock.
			return new ArrayList<Class<?>>(DB_BEANS.keySet());
		}
	}
}
