/*
 * Holds app-wide settings and mutable static flags. Two integers are read from app resources, and
 * isLegelDevice tests the device model string.
 */
package com.calsavex.mystyle.boardktv.application;

import android.os.Build;

import com.calsavex.mystyle.boardktv.R;

public final class Constants {
    public static final boolean IS_DEBUG = false;
    /**
     * Read when the class is first loaded, so Constants must not be touched before
     * MApplication.getInstance() can return the application.
     */
    public static int update_code = MApplication.getInstance().getResources().getInteger(R.integer.update_code);
    public static int app_id = MApplication.getInstance().getResources().getInteger(R.integer.app_id);

    public static String getUid() {
        return MApplication.getInstance().getDEVICEID();
    }

    public static String getUidForOtherProcess() {
        return getUid();
    }

    public static int STORE = 0;
    public static String SHARE_URL_APP = "http://app.example/songs";
    public static String MEDIA_MV = "http://qn.example/mv/mv.json";


    // 是否进入到 K歌界面
    public static boolean hasOpenKSong = false;

    public static String REQUEST_URL = "http://app.example/";
    public static int v = 0;

    /**
     * Returns true only when Build.MODEL, trimmed and lowercased, ends with "family". For example
     * "Box FAMILY " becomes "box family" and passes; a null model returns false.
     */
    public static boolean isLegelDevice(){
        if(Build.MODEL == null){
            return false;
        }
        if(Build.MODEL.trim().toLowerCase().endsWith("family")){
        return true;
        }else {
            return false;
        }
    }
}
