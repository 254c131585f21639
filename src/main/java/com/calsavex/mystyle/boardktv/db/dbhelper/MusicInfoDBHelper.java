package com.calsavex.mystyle.boardktv.db.dbhelper;

import com.calsavex.mystyle.boardktv.bean.MusicBean;
import com.obtazo.library.dbhelper.AbsDbHelper;

/**
 * The local song store: one row per song uid.
 */
public class MusicInfoDBHelper extends AbsDbHelper<MusicBean> {

    public MusicInfoDBHelper() {
        super(MusicBean.class, "uid");
    }
}
