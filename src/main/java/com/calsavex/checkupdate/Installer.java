/*
 * Installs a downloaded APK in one of two ways. installApk first checks that the file exists. It
 * then either hands the file to the system installer through a FileProvider content URI, or
 * streams it into a PackageInstaller session and commits that session. Any exception on either
 * path is logged and turned into false, so true only means the install was started, not that it
 * finished.
 */
package com.calsavex.checkupdate;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 安装apk: 普通方式交给系统安装器, 静默方式通过PackageInstaller(只有系统权限的应用才能不经确认安装)
 */
public final class Installer {

    private static final String TAG = "Installer";

    private Installer() {
    }

    public static boolean installApk(Context context, File apkFile, boolean silent) {
        if (apkFile == null || !apkFile.exists()) {
            return false;
        }
        try {
            return silent ? installSilent(context, apkFile) : installBySystem(context, apkFile);
        } catch (Exception e) {
            Log.e(TAG, "installApk: ", e);
            return false;
        }
    }

    private static boolean installBySystem(Context context, File apkFile) {
        // The authority is the package name plus ".fileprovider". A provider with exactly that
        // authority must be declared for this app, or getUriForFile throws and installApk returns
        // false.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets this start from a non-activity context, and the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
        return true;
    }

    private static boolean installSilent(Context context, File apkFile) throws Exception {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setSize(apkFile.length());
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        try {
            InputStream in = new FileInputStream(apkFile);
            // The whole file is written as one session entry, and fsync flushes it into the
            // session before the commit.
            OutputStream out = session.openWrite("update.apk", 0, apkFile.length());
            byte[] buffer = new byte[64 * 1024];
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
            }
            session.fsync(out);
            in.close();
            out.close();
            // The outcome arrives later as a broadcast of <package>.INSTALL_RESULT. Using the
            // session id as the request code keeps each session's PendingIntent distinct.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId,
                    new Intent(context.getPackageName() + ".INSTALL_RESULT"), PendingIntent.FLAG_IMMUTABLE);
            session.commit(pendingIntent.getIntentSender());
            return true;
        } catch (Exception e) {
            // On any failure the session is abandoned and the exception goes back to installApk,
            // which logs it and returns false.
            session.abandon();
            throw e;
        } finally {
            session.close();
        }
    }
}
