package com.calsavex.mystyle.boardktv.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Listing and deleting of the app's cache files.
 */
public class FileUtils {

    /**
     * The files and folders directly in the folder; null when it is not a folder.
     */
    public static List<File> listFilesInDir(String dirPath) {
        return listFilesInDir(dirPath, false);
    }

    /**
     * The files and folders in the folder, with everything below them when recursive; null when it
     * is not a folder.
     */
    public static List<File> listFilesInDir(String dirPath, boolean isRecursive) {
        File dir = dirPath == null ? null : new File(dirPath);
        if (dir == null || !dir.isDirectory()) {
            return null;
        }
        List<File> list = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                list.add(file);
                if (isRecursive && file.isDirectory()) {
                    List<File> children = listFilesInDir(file.getAbsolutePath(), true);
                    if (children != null) {
                        list.addAll(children);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}
