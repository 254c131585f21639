package com.calsavex.mystyle.boardktv.widget.ksong.util;

import android.content.Context;

import com.obtazo.library.abs.AbsApplication;

import java.io.File;

/**
 * Paths of the karaoke cache under the app's files folder.
 */
public class ResourceFileUtil {

    /**
     * The absolute path of name in the folder dir (the folder itself for an empty name), creating
     * the folder when it is missing.
     */
    public static String getFilePath(Context context, String dir, String name) {
        AbsApplication application = (AbsApplication) context.getApplicationContext();
        File folder = new File(application.getFileDirPath(), dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        if (name == null || name.isEmpty()) {
            return folder.getAbsolutePath();
        }
        return new File(folder, name).getAbsolutePath();
    }
}
