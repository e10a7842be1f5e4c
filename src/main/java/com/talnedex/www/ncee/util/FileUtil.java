package com.talnedex.www.ncee.util;

import java.io.File;

/**
 * File helpers for the downloaded files under filesDir.
 */
public class FileUtil {

    /**
     * True if a file or directory exists at path.
     */
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Creates the directory at path together with any missing parents.
     */
    public static void initDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Deletes everything inside the directory at path, subdirectories included. The directory
     * itself is kept.
     */
    public static void delAllFile(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                delAllFile(file.getPath());
            }
            file.delete();
        }
    }

    /**
     * The size in bytes of the file at path, or of all files below it for a directory.
     */
    public static long getFileAllSize(String path) {
        File file = new File(path);
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += getFileAllSize(child.getPath());
            }
        }
        return size;
    }
}
