package com.valretix.common.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    /**
     * True when the folder exists afterwards; a plain file of that name counts as failure.
     */
    public static boolean createOrExistsDir(String dirPath) {
        if (StringUtil.isEmpty(dirPath)) {
            return false;
        }
        File dir = new File(dirPath);
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    public static List<File> listFilesInDir(String dirPath, boolean isRecursive) {
        return StringUtil.isEmpty(dirPath) ? null : listFilesInDir(new File(dirPath), isRecursive);
    }

    /**
     * The files and folders in dir (with those of its subfolders when recursive), or null when dir is
     * no folder.
     */
    public static List<File> listFilesInDir(File dir, boolean isRecursive) {
        if (null == dir || !dir.isDirectory()) {
            return null;
        }
        List<File> list = new ArrayList<>();
        File[] files = dir.listFiles();
        if (null != files) {
            for (File file : files) {
                list.add(file);
                if (isRecursive && file.isDirectory()) {
                    list.addAll(listFilesInDir(file, true));
                }
            }
        }
        return list;
    }

    /**
     * Deletes everything inside the folder and keeps the folder; true when all of it went.
     */
    public static boolean deleteFilesInDir(String dirPath) {
        if (StringUtil.isEmpty(dirPath)) {
            return false;
        }
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return false;
        }
        boolean ok = true;
        File[] files = dir.listFiles();
        if (null != files) {
            for (File file : files) {
                if (file.isDirectory()) {
                    ok &= deleteFilesInDir(file.getPath());
                }
                ok &= file.delete();
            }
        }
        return ok;
    }
}
