/*
 * Checks a server for a newer build of the running app, downloads the package, verifies its MD5
 * and installs it, reporting each stage through UpdateListener. checkUpdate sends the installed
 * versionCode to NewGetLastVersionMsgTask, and the result flows into isNeedUpdate. isNeedUpdate
 * then either starts a quiet download for an optional update or goes through handleForceUpdate for
 * a forced one. downloadApk drives FileDownLoadManager and, once the MD5 matches, installs at once
 * or offers the file through showUpdateInfoDialog. The shared flags hasShown and isShowingDialog
 * stop the query and dialogs from repeating.
 */
package com.calsavex.checkupdate;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.obtazo.library.abs.AbsActivity;
import com.obtazo.library.abs.AbsActivityManager;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.util.DigestUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.util.List;

/**
 * The constructor is private, so every instance is the one created inside Builder.
 */
public final class NewUpdateManager {

    private static final String TAG = "NewUpdateManager";
    private boolean needToast;
    private boolean needDialog;
    private boolean backgroundLoading = false;
    /**
     * These are static, so the server code and type are shared by every instance; build() writes
     * them, and the type is sent with each version request.
     */
    public static int v;
    public static int type;
    /**
     * Passed unchanged to Installer.installApk on both install paths.
     */
    private boolean slientInstall = false;
    public static String server = "http://update.app.example/";
    /**
     * True while an update or progress dialog is on screen, set by their show and dismiss
     * listeners; isNeedUpdate drops a fresh result while it is true.
     */
    public  boolean isShowingDialog;
    /**
     * Set when an update dialog has actually appeared. While true, checkUpdate sends no request
     * and neither dialog path shows again, until Builder.clearShown resets it or a blacklisted
     * activity blocks the optional dialog.
     */
    public  boolean hasShown = false;
    private Dialog updateDialog;
    private UpdateListener updateListener;
    /**
     * Holds the last server result, which every callback reports; it may still be null when FAILED
     * is sent.
     */
    private GetLastVersionMsgResult mUpdateInfo;
    private UpdateBuilder updateDialogBuilder;
    private String clientVersion;
    /**
     * Set after a download finishes and before the MD5 check; the optional-update dialog installs
     * from it.
     */
    private File apkFile;
    private boolean enableForceDownloadCancel = false;
    private String playerId;
    /**
     * Activity classes on which no update dialog is built.
     */
    private List<Class>blackList;
    private NewUpdateManager() {
    }
    /**
     * Called from build(); v chooses the server base address for later requests, and any value
     * other than 2 selects the default one.
     */
    private void  setServiceAndType(int v, int type){
        this.v = v;
        this.type = type;
        // v==2为局域网测试服务器(固定内网地址): 运行和测试都不用v==2, 经代理访问替身服务器
        if(v==2){
            server = "http://10.0.0.157:30090/";
        }else {
            server = "http://update.app.example/";
        }
    }


    /**
     * Returns the installed versionCode as a decimal string, for example versionCode 37 gives
     * "37", or an empty string if the package lookup throws.
     */
    public final static String getVersion(Context context) {
        String version;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode + "";
        } catch (Exception e) {
            version = "";
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Reads only the Wi-Fi entry of ConnectivityManager; it decides whether a forced update
     * without a dialog may download.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }


    /**
     * A null server reports FAILED at once. The client version is refreshed before the hasShown
     * test, so it stays current even when the request is skipped. Otherwise the query runs
     * asynchronously: only onTaskComplete continues the flow, while failure and cancel just report
     * FAILED or CANCEL.
     */
    public void checkUpdate(final Context context) {
        if (server == null) {
            if (updateListener != null) {
                updateListener.onUpdateReturned(UpdateStatus.FAILED, mUpdateInfo);
            }
            if (needToast) {
                ToastUtil.showOkToast("没有可用的更新");
            }
            return;
        }
        clientVersion = getVersion(context);
        if(hasShown){//已经显示了就不在请求了，避免重复请求服务器
            return;
        }

        new NewGetLastVersionMsgTask(context,
                new NewGetLastVersionMsgTask.NewGetLastVersionMsgRequest(type, playerId, clientVersion),
                new OnTaskCompleteListener<GetLastVersionMsgResult>() {
                    @Override
                    public void onTaskComplete(GetLastVersionMsgResult result, boolean isCache) {
                        // Stored before isNeedUpdate, so that method and every later callback read
                        // the same result.
                        mUpdateInfo = result;
                        isNeedUpdate(context);
                    }

                    @Override
                    public void onTaskLoadMoreComplete(GetLastVersionMsgResult result) {

                    }

                    @Override
                    public void onTaskFailed(String error, int failedType) {
                        if (updateListener != null) {
                            updateListener.onUpdateReturned(UpdateStatus.FAILED, mUpdateInfo);
                        }
                    }

                    @Override
                    public void onTaskCancel() {
                        if (updateListener != null) {
                            updateListener.onUpdateReturned(UpdateStatus.CANCEL, mUpdateInfo);
                        }
                    }
                }).start();
        return;
    }

    /**
     * A lower installed versionCode means an update; an equal or higher one reports NO_NEED. For
     * example, installed 40 against server 41 with forceUpdate 1 goes to handleForceUpdate. With
     * any other forceUpdate value the package is first downloaded silently and only offered
     * afterwards.
     */
    private void isNeedUpdate(final Context context) {
        if(isShowingDialog){
            return;
        }
        //判断是不是有网络接口能got new 版本
        if (mUpdateInfo == null) {
            if (updateListener != null) {
                updateListener.onUpdateReturned(UpdateStatus.FAILED, mUpdateInfo);
            }
            return;
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A failed package lookup ends the check with no listener callback.
        if(packageInfo==null){
            return;
        }
        boolean isForceUpdate = (mUpdateInfo.forceUpdate == 1);

        if (packageInfo.versionCode < mUpdateInfo.version_code) {
            if (isForceUpdate) {
                handleForceUpdate(context);
            } else {
                downloadApk(context, mUpdateInfo.file_name, mUpdateInfo.md5, false);
            }

        } else {
            if (updateListener != null) {
                updateListener.onUpdateReturned(UpdateStatus.NO_NEED, mUpdateInfo);
            }
        }

    }

    /**
     * Counts automatic re-downloads after an MD5 mismatch and is shared by the forced and optional
     * paths. It is only incremented in this class, so at most three such retries happen per
     * manager.
     */
    private int downloadRetry = 0;

    /**
     * NEED is reported before anything else. With needDialog the user decides in a forced-mode
     * dialog, whose update button starts a foreground download; without a dialog the download
     * starts only on Wi-Fi.
     */
    private void handleForceUpdate(final Context context) {
        if (updateListener != null) {
            updateListener.onUpdateReturned(UpdateStatus.NEED, mUpdateInfo);
        }
        if (mUpdateInfo == null) {
            if (updateListener != null) {
                updateListener.onUpdateReturned(UpdateStatus.FAILED, mUpdateInfo);
            }
            return;
        }

        if (needDialog) {
            if (updateDialogBuilder == null) {
                updateDialogBuilder = new UpdateBuilder();
            }
            updateDialogBuilder.setIsForceUpdate(true);
            updateDialogBuilder.setUpgrageClickListener(new UpgradeClickListener() {
                @Override
                public void onUpdateCick() {
                    downloadApk(context, mUpdateInfo.file_name, mUpdateInfo.md5, true);
                }

                @Override
                public void onIgnoreClick() {
                    if (updateListener != null) {
                        updateListener.onUpdateReturned(UpdateStatus.CANCEL, mUpdateInfo);
                    }
                }
            });
            // Uses the current activity, while the optional path uses the top activity. With no
            // activity or a blacklisted one, the method returns without showing anything or
            // sending a further callback. hasShown then stays false, so a later checkUpdate
            // queries again.
            AbsActivity activity = (AbsActivity) AbsActivityManager.getInstance().getCurrentActivity();
            if(activity==null){
                return;
            }
            if(  blackList!=null && blackList.contains(activity.getClass())){
                return;
            }
            // Dismisses any earlier update dialog before its reference is replaced by the new one.
            hideDialog();
            updateDialog = updateDialogBuilder.build(activity);
            updateDialogBuilder.setTvMessage(mUpdateInfo.version_note);
            updateDialogBuilder.setTvVersion(mUpdateInfo.version_name);
            updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowingDialog = false;
                }
            });
            updateDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    hasShown = true;
                    isShowingDialog = true;
                }
            });
            // The show listener sets hasShown, so a dialog built after another was already shown
            // is never displayed.
            if(!hasShown)
                updateDialog.show();
        } else {
            if (isWifiConnected(context)) {
                downloadApk(context, mUpdateInfo.file_name, mUpdateInfo.md5, true);
            } else {
                if (needToast)
                    ToastUtil.showErrorToast("更新失败,请检查网络设置");
            }
        }
    }


    /**
     * url is the server file_name and also the key for FileDownLoadManager.stopDownload and
     * FileUtil.urlToFilename. A progress dialog exists only for a forced, non-background download.
     * Forced background downloads only show a toast, and optional downloads run with no UI, so
     * each progressDialog use below is null-checked.
     */
    private void downloadApk(final Context context, final String url, final String md5, final boolean isForceUpdate) {

        final ProgressDialog progressDialog;
        if (isForceUpdate) {
            if (!backgroundLoading) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("下载中");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // enableForceDownloadCancel decides whether the user can close the progress dialog
                // while it runs.
                if (enableForceDownloadCancel) {
                    progressDialog.setCancelable(true);
                } else {
                    progressDialog.setCancelable(false);
                }

                progressDialog.setMax(100);
                progressDialog.setProgress(0);
                progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        isShowingDialog = true;
                    }
                });
                // Dismissal also happens after a finished download, so cancel is reported only
                // when no file exists at the path derived from url. In that case the running
                // download is stopped and FILE_DOWNLOAD_CANCEL is sent.
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isShowingDialog = false;
                        File file = new File(FileUtil.urlToFilename(url));
                            if (!file.exists()) {
                                FileDownLoadManager.stopDownload(url);
                                if (updateListener != null) {
                                    updateListener.onUpdateReturned(UpdateStatus.FILE_DOWNLOAD_CANCEL, mUpdateInfo);
                                }
                            }
                    }
                });


            } else {
                progressDialog = null;
                // Closes the update dialog, since no progress dialog will replace it.
                hideDialog();
                if (needToast)
                    ToastUtil.showOkToast("下载中,请稍候");
            }
        } else {
            progressDialog = null;
        }

        FileDownLoadManager.download(url, false, new FileDownLoadManager.DownloadObserver() {
            @Override
            public void onDownloadStart(String url, int size) {
                // The dialog appears only once the download actually starts, not when downloadApk
                // is called.
                if (progressDialog != null)
                    progressDialog.show();
                if (updateListener != null) {
                    updateListener.onUpdateReturned(UpdateStatus.START, mUpdateInfo);
                }
            }

            @Override
            public void onDownloadFail(String url, int responseCode, String cause) {
                if(progressDialog!=null) {
                    progressDialog.setMessage("下载失败");
                    // 失败后可以关闭强制更新的下载框
                    progressDialog.setCancelable(true);
                }
                if (updateListener != null) {
                    updateListener.onUpdateReturned(UpdateStatus.FAILED, mUpdateInfo);
                }
            }

            @Override
            public void onDownloadFinish(String url, File file) {
                // Dismissing here also runs the dismiss listener above, which reports cancel only
                // if no file exists at the path derived from url.
                if (progressDialog != null)
                    progressDialog.dismiss();
                apkFile = file;
                String nowMD5 = DigestUtil.getMd5ByFile(file);
                Log.d("MD5", "MD5:" + md5 + " nowMD5:" + nowMD5);
                // On a mismatch the file is deleted first. A forced update with needDialog asks
                // the user, and each retry there calls downloadApk again with no count. A forced
                // update without a dialog reruns checkUpdate, which is skipped once hasShown is
                // set. An optional update re-downloads directly, and both automatic branches stop
                // after three retries.
                if (!md5.equals(nowMD5)) {
                    FileUtil.deleteFile(file);
                    if (isForceUpdate) {
                        if (needDialog) {
                            AlertDialog alertDialog = new AlertDialog.Builder(context)
                                    .setTitle("应用升级")
                                    .setMessage("文件下载校验失败,是否重新下载")
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (updateListener != null) {
                                                updateListener.onUpdateReturned(UpdateStatus.FAILED, mUpdateInfo);
                                            }
                                        }
                                    })
                                    .setPositiveButton("重新下载", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            downloadApk(context, url, md5, true);
                                        }
                                    })
                                    .create();
                            alertDialog.show();
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                        } else if (downloadRetry < 3) {
                            downloadRetry++;
                            checkUpdate(context);
                        }

                    } else {
                        if (downloadRetry < 3) {
                            downloadRetry++;
                            downloadApk(context, url, md5, false);
                        }
                    }

                } else {
                    // A verified forced package is installed at once; a verified optional package
                    // is only offered, and its dialog installs apkFile.
                    if (isForceUpdate) {
                        if (updateDialog != null && updateDialog.isShowing()) {
                            updateDialog.dismiss();
                        }
                        final boolean result = Installer.installApk(context, file, slientInstall);
                        if (updateListener != null) {
                            if (result) {
                                updateListener.onUpdateReturned(UpdateStatus.FINISHED, mUpdateInfo);
                            } else {
                                updateListener.onUpdateReturned(UpdateStatus.INSTALL_FIAL, mUpdateInfo);
                            }
                        }
                    } else {
                        showUpdateInfoDialog(context, false);
                    }


                }

            }

            // Values are shown against the maximum of 100 set when the dialog was built.
            @Override
            public void onDownloadInProgress(String url, int progress) {
                if (progressDialog != null)
                    progressDialog.setProgress(progress);
            }
        });

    }

    /**
     * The only caller passes isForceUpdate false, so the update button installs the already
     * verified apkFile; the forced branch would start a new download instead.
     */
    private void showUpdateInfoDialog(final Context context, final boolean isForceUpdate) {
        if (needDialog) {
            if (this.updateDialogBuilder == null) {
                this.updateDialogBuilder = new UpdateBuilder();
            }
            this.updateDialogBuilder.setIsForceUpdate(isForceUpdate);
            this.updateDialogBuilder.setUpgrageClickListener(new UpgradeClickListener() {
                @Override
                public void onUpdateCick() {
                    if (isForceUpdate) {
                        downloadApk(context, mUpdateInfo.file_name, mUpdateInfo.md5, true);
                    } else {
                        if (updateDialog != null && updateDialog.isShowing()) {
                            updateDialog.dismiss();
                        }
                        final boolean result = Installer.installApk(context, apkFile, slientInstall);
                        if (updateListener != null) {
                            if (result) {
                                updateListener.onUpdateReturned(UpdateStatus.FINISHED, mUpdateInfo);
                            } else {
                                updateListener.onUpdateReturned(UpdateStatus.INSTALL_FIAL, mUpdateInfo);
                            }
                        }
                    }
                }

                @Override
                public void onIgnoreClick() {
                    if (updateListener != null) {
                        updateListener.onUpdateReturned(UpdateStatus.CANCEL, mUpdateInfo);
                    }
                }
            });

            // A blacklisted top activity resets hasShown and returns, so the offer can appear on a
            // later call; a null activity simply returns.
            AbsActivity activity = (AbsActivity) AbsActivityManager.getInstance().getTopActivity();
            if(  blackList!=null && activity!=null && blackList.contains(activity.getClass())){
                hasShown = false;
                return;
            }
            if(activity==null){
                return;
            }
            hideDialog();
            updateDialog = this.updateDialogBuilder.build(activity);
            this.updateDialogBuilder.setTvMessage(mUpdateInfo.version_note);
            this.updateDialogBuilder.setTvVersion(mUpdateInfo.version_name);
            updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isShowingDialog = false;
                }
            });
            updateDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    isShowingDialog = true;
                    hasShown = true;
                }
            });
            // NEED is reported only when show() does not throw; an exception from show is
            // swallowed with no callback.
            try{
                if(!hasShown) {
                    updateDialog.show();
                    if(updateListener!=null)
                        updateListener.onUpdateReturned(UpdateStatus.NEED, mUpdateInfo);
                }
            }catch (Exception ex){
            }
        }
    }

    /**
     * Dismisses only a dialog that is showing and has an owner activity. The reference is cleared
     * only in that case; otherwise updateDialog is kept.
     */
    public void hideDialog() {
        if(updateDialog!=null&&updateDialog.getOwnerActivity()!=null) {
             if ( updateDialog.isShowing()) {
                 Log.d(TAG, "hideDialog: ");
                 updateDialog.dismiss();
                 updateDialog = null;
             }

        }
    }

    /**
     * A process-wide singleton holding one NewUpdateManager, so every build() call reconfigures
     * and returns that same manager with its dialog and hasShown state intact. Setters only store
     * values until build() copies them.
     */
    public static class Builder {
        NewUpdateManager updateManager = new NewUpdateManager();
        private boolean backgroundLoading;
        private UpdateBuilder updateDialogBuilder;
        private UpdateListener updateListener;
        private boolean enableForceDownloadCancel;
        private int type;
        private int v;
        private boolean slientInstall = false;
        private String playerId;
        private List<Class>blackAcitivtyList;

        /**
         * Double-checked locking on Builder.class; the volatile instance field makes the
         * constructed Builder visible to other threads before it is returned.
         */
        public static Builder getInstance() {
            if (instance == null) {
                synchronized (Builder.class) {
                    if (instance == null) {
                        instance = new Builder();
                    }
                }
            }
            return instance;
        }

        /**
         * Resets hasShown from outside the dialog paths, which lets checkUpdate query the server
         * again.
         */
        public void clearShown(){
            this.updateManager.hasShown = false;
        }
        public Builder setPlayerId(String playerId){
            this.playerId = playerId;
            return  this;
        }
        public Builder setServerCode(int  v) {
            this.v = v;
            return this;
        }
        public  Builder setBlackList(List<Class>mblackList){
           this.blackAcitivtyList = mblackList;
            return this;
        }

        public Builder setServerType(int type) {
            this.type = type;
            return this;
        }

        private Builder() {
        }

        private boolean needToast = false;
        /**
         * needDialog defaults to true and needToast to false.
         */
        private boolean needDialog = true;
        private static volatile Builder instance;

        public Builder needToast(boolean needToast) {
            this.needToast = needToast;
            return this;
        }


        public Builder slientInstall(boolean slientInstall) {
            this.slientInstall = slientInstall;
            return this;
        }

        public Builder needDialog(boolean needDialog) {
            this.needDialog = needDialog;
            return this;
        }

        public Builder backgroud(boolean backgroundLoading) {
            this.backgroundLoading = backgroundLoading;
            return this;
        }

        public Builder setUpdateDialogBuilder(UpdateBuilder upgradeBuilder) {
            this.updateDialogBuilder = upgradeBuilder;
            return this;
        }

        public Builder setUpdateListener(UpdateListener updateListener) {
            this.updateListener = updateListener;
            return this;
        }

        public Builder enableForceDownloadCancel(boolean enableForceDownloadCancel) {
            this.enableForceDownloadCancel = enableForceDownloadCancel;
            return this;
        }

        /**
         * Copies every setting into the shared manager, then calls setServiceAndType, which also
         * rewrites the static server address; a later build overwrites earlier settings.
         */
        public NewUpdateManager build() {
            updateManager.needToast = needToast;
            updateManager.needDialog = needDialog;
            updateManager.backgroundLoading = backgroundLoading;
            updateManager.updateDialogBuilder = updateDialogBuilder;
            updateManager.updateListener = updateListener;
            updateManager.enableForceDownloadCancel = enableForceDownloadCancel;
            updateManager.slientInstall = slientInstall;
            updateManager.v = v;
            updateManager.type = type;
            updateManager.playerId = playerId;
            updateManager.blackList = blackAcitivtyList;
            updateManager.setServiceAndType(v,type);
            return updateManager;
        }

    }
}
