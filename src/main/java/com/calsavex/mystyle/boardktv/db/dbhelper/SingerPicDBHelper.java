package com.calsavex.mystyle.boardktv.db.dbhelper;

import com.calsavex.mystyle.boardktv.bean.SinglePicBean;
import com.obtazo.library.dbhelper.AbsDbHelper;

/**
 * The singer pictures store: one row per download URL.
 */
public class SingerPicDBHelper extends AbsDbHelper<SinglePicBean> {

    public SingerPicDBHelper() {
        super(SinglePicBean.class, "downUrl");
    }
}
