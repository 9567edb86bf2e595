/*
 * Extracts the entries of a zip archive into a target folder. upZipFile walks the entries and
 * rejects any whose canonical path would fall outside the folder. It then creates directories for
 * directory entries and streams file entries to disk through getRealFileName, which builds the
 * missing parent directories. The result is false if any entry was rejected or failed. Rejected
 * entries, copy errors and directory-creation failures skip to the next entry, while failing to
 * open an entry's input or output stream stops the whole extraction.
 */
package com.valretix.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

    
    /**
     * Size of the shared copy buffer, although the copy loop asks for at most 1024 bytes per read.
     */
    private static final int BUFF_SIZE = 4 * 1024;


    private static final String TAG = "ValretixAds_ZipUtil";


    

    
    public static boolean upZipFile(File zipFile, String folderPath) {
        boolean bRet = true;
        ZipFile zf;
        try {
            zf = new ZipFile(zipFile);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "Create the ZipFile error: " + e);
            return false;
        }

        byte[] buf = new byte[BUFF_SIZE];

        for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            // This check runs before anything is created on disk, so an entry such as ../x.txt is
            // only logged and marks the result false.
            if (!isWithinFolder(folderPath, entry.getName())) {
                bRet = false;
                LogUtil.e(TAG, "Zip entry \"" + entry.getName() + "\" is outside the target folder.");
                continue;
            }
            if (!entry.isDirectory()) {
                InputStream is;
                try {
                    is = new BufferedInputStream(zf.getInputStream(entry));
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "Failed to create input stream for zip entry.");
                    bRet = false;
                    // break abandons all remaining entries, but the ZipFile is still closed after
                    // the loop.
                    break;
                }

                OutputStream os;
                try {
                    File file = getRealFileName(folderPath, entry.getName());
                    FileOutputStream fos = new FileOutputStream(file);
                    os = new BufferedOutputStream(fos);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "Failed to create output stream, close input stream.");

                    // The finally block further down is never reached on this path, so the
                    // already-open input stream must be closed here.
                    try {
                        is.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        LogUtil.e(TAG, "Failed to create output stream, and failed to close input stream.");
                    }

                    bRet = false;
                    break;
                }

                try {
                    int numBytesRead;
                    // read returns -1 at the end of the entry, and only the bytes actually read
                    // are written.
                    while ((numBytesRead = is.read(buf, 0, 1024)) != -1) {
                        os.write(buf, 0, numBytesRead);
                    }
                } catch (IOException e) {
                    bRet = false;
                    e.printStackTrace();
                    LogUtil.e(TAG, "Read from zip entry or write to file failed.");
                } finally {
                    try {
                        is.close();
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                String temp = folderPath + entry.getName();
                try {
                    // Reinterprets the path's characters as ISO-8859-1 bytes and decodes those
                    // bytes as GB2312. If either charset is unsupported, temp keeps the plain
                    // concatenated path.
                    temp = new String(temp.getBytes("8859_1"), "GB2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                File file = new File(temp);
                // mkdirs is attempted twice, and the entry counts as failed only when both
                // attempts fail and the folder still does not exist.
                if (!file.exists() && !file.mkdirs()) {
                    if (!file.exists() && !file.mkdirs()) {
                        bRet = false;
                        LogUtil.e(TAG, "Failed to create zip folder \""
                                + file.getAbsolutePath() + "\".");
                        continue;
                    }
                }
            }
        }

        try {
            zf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    
    /**
     * Canonicalising resolves ".." segments and symbolic links. For example, base /data/out/ with
     * entry ../x.txt gives /data/x.txt, which lacks the prefix and is rejected. The prefix keeps
     * its trailing separator so that /data/output/a does not pass for base /data/out. Any
     * canonicalisation error also rejects the entry.
     */
    private static boolean isWithinFolder(String folderPath, String entryName) {
        String baseDir = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(baseDir + entryName).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Splits the entry name on the separator, creates each missing parent directory under baseDir,
     * and returns a File for the last segment without creating it. For example, baseDir /out with
     * a/b/c.txt creates /out/a/ and /out/a/b/ and returns /out/a/b/c.txt, while a name without a
     * separator maps directly under baseDir.
     */
    public static File getRealFileName(String baseDir, String absFileName) {
        if (!baseDir.endsWith(File.separator)) {
            baseDir += File.separator;
        }

        String[] dirs = absFileName.split(File.separator);
        File ret;
        String substr = baseDir;
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                substr += dirs[i] + File.separator;
                File subDir = new File(substr);
                if (!subDir.exists()) {
                    subDir.mkdirs();
                }
            }
            ret = new File(substr, dirs[dirs.length - 1]);
        } else {
            ret = new File(baseDir, absFileName);
        }
        return ret;
    }
}
