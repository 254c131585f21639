/*
 * Creates and completes recording records. genModel fills a new VideoCopysModel, points it at a
 * video file named after its creation time, and saves it. completeModel sets the complete flag and
 * saves the same model again. Each save opens its own VideoCopyDbHelper, whose key column is
 * videoPath, and closes it afterwards.
 */
package com.calsavex.mystyle.boardktv.utils.PInP.db;

import com.calsavex.mystyle.boardktv.application.MApplication;
import com.calsavex.mystyle.boardktv.utils.PInP.bean.VideoCopysModel;

import java.io.File;

/**
 * 录制记录的生成和完成, 记录保存在数据库中
 */
public class RecorderHelper {

	/**
	 * 生成一条录制记录并保存, 视频文件位于视频目录下
	 */
	public static VideoCopysModel genModel(String coverPath, String userId, int width, int height, String songName, int type) {
		VideoCopysModel model = new VideoCopysModel();
		model.coverPath = coverPath;
		model.userId = userId;
		model.width = width;
		model.height = height;
		model.songName = songName;
		model.type = type;
		model.createTime = System.currentTimeMillis();
		// The file name is the creation time in milliseconds, so a createTime of 123456 gives
		// 123456.mp4 in the video folder.
		model.setVideoPath(new File(MApplication.getInstance().getVIDEO(), model.createTime + ".mp4").getAbsolutePath());
		save(model);
		return model;
	}

	/**
	 * 录制结束, 标记记录完成
	 */
	public static void completeModel(VideoCopysModel model) {
		// The model keeps the videoPath set in genModel, so this second save carries the same key.
		model.complete = true;
		save(model);
	}

	private static void save(VideoCopysModel model) {
		VideoCopyDbHelper helper = new VideoCopyDbHelper();
		helper.saveOrUpdate(model, true);
		helper.close();
	}
}
