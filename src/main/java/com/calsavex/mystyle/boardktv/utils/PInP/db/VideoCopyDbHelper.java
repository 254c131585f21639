package com.calsavex.mystyle.boardktv.utils.PInP.db;

import com.calsavex.mystyle.boardktv.utils.PInP.bean.VideoCopysModel;
import com.obtazo.library.dbhelper.AbsDbHelper;

/**
 * The recordings store: one row per video file.
 */
public class VideoCopyDbHelper extends AbsDbHelper<VideoCopysModel> {

    public VideoCopyDbHelper() {
        super(VideoCopysModel.class, "videoPath");
    }
}
