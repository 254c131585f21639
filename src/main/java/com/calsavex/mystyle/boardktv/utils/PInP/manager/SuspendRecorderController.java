/*
 * Starts and stops saving the picture-in-picture recording to a file. A start generates a record
 * model through RecorderHelper and hands its video path to SuspendWindowRecorderController, and a
 * stop hands that model back to RecorderHelper to complete it.
 */
package com.calsavex.mystyle.boardktv.utils.PInP.manager;

import android.text.TextUtils;
import android.util.Log;

import com.calsavex.mystyle.boardktv.utils.LogUtils;
import com.calsavex.mystyle.boardktv.utils.PInP.bean.VideoCopysModel;
import com.calsavex.mystyle.boardktv.utils.PInP.db.RecorderHelper;

/**
 * 
 * 对录制器的保存接口做了包装，并维护数据库中的录制记录。
 */
public class SuspendRecorderController {
	public final static String TAG = "SusRecordControler";

	/**
	 * Holds the model of the latest start. It is replaced even when the recorder then refuses the
	 * start, but stopSaveToFile only completes it while a save is running.
	 */
	private static VideoCopysModel mCurModel;
	
	/**
	 * 开始保存歌曲，并创建数据库中的记录
	 * @param songName 歌曲名称
	 */
	public static synchronized boolean startSaveToFile(String songName) {
		// Refuses a second start while a save is running, so the model of that save is not
		// replaced.
		if (isSavingToFile()) {
			Log.e("nero", "isSavingToFile");
			return false;
		}
		if (TextUtils.isEmpty(songName)) {
			songName = "画中画";
		}
		mCurModel = RecorderHelper.genModel("","1234567890",0,0,songName,10002);
		if (!TextUtils.isEmpty(songName)) {
			mCurModel.songName = songName;
		}
		LogUtils.i("startSaveToFile:" + mCurModel.toString());
		return SuspendWindowRecorderController.startSaveToFile(mCurModel.getVideoPath());
	}

	/**
	 * 停止保存歌曲，并更改数据库记录
	 */
	public static synchronized void stopSaveToFile() {
		if (isSavingToFile()) {
			Log.e(TAG, "stopSaveToFile");
			SuspendWindowRecorderController.stopSaveToFile();
			// Runs after the recorder has stopped, so the record is completed only for a save that
			// was actually running.
			RecorderHelper.completeModel(mCurModel);
		}
	}

	public static boolean isSavingToFile() {
		return SuspendWindowRecorderController.isSavingToFile();
	}

}
