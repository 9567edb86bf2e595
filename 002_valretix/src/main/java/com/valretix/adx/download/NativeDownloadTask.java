/*
 * Downloads one native ad image or icon over HTTP into a local ".tmp" file, resuming from that
 * file's current length. The constructor measures any existing file to set mDownloadPosition.
 * run() then asks for the remaining bytes with a Range header, appends them and advances the
 * position. At end of stream, onComplete() renames the file without its ".tmp" suffix and reports
 * success to the listener. HTTP errors, exceptions and cancellation all report failure, with the
 * same ad bean and names. Because run() does blocking network I/O, the task belongs on a worker
 * thread, where the copy loop reads the volatile pause and cancel flags.
 */
package com.valretix.adx.download;

import android.os.Build;

import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adx.listener.NativeDownloadTaskListener;
import com.valretix.common.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 原生广告图文素材下载类
 */
public class NativeDownloadTask implements Runnable {
    private static final String TAG = "ValretixAds_NativeDownloadTask";

    /**
     * Each read call fills at most 4096 bytes (1024 * 4) before they are written to the file.
     */
    private static final int BUFFER = 1024 * 4;
    /** 网络连接读取超时时间 */
    private static final int TIMEOUT_CONNECTION_READ = 10 * 1000;

    /** 下载图文素材的原生对象 */
    private NativeAdBean mNativeAdBean;
    /** 需要下载的url */
    private String mUrl;
    /** 下载到本地的文件路径 */
    private String mFilePath;
    /** 下载的位置*/
    private int mDownloadPosition;
    /** 是否需要暂停，修改需要多线程访问，使用volatile来修饰变量的操作 */
    private volatile boolean mPauseRequired = false;
    /** 是否需要取消下载，修改需要多线程访问，使用volatile来修饰变量的操作 */
    private volatile boolean mCancelRequired = false;
    /** 下载结果接口的回调 */
    private NativeDownloadTaskListener mNativeDownloadTaskListener;
    /** 图标素材的name */
    private String mIconName;
    /** 图片素材的name */
    private String mImageName;

    /**
     * Arguments are stored as given; the ad bean and the icon and image names are only handed back
     * in listener callbacks. The file path has to contain ".tmp" for onComplete() to derive the
     * final name. A null path skips measuring and leaves the position at 0.
     */
    public NativeDownloadTask(String url, String filePath, NativeAdBean nativeAdBean, String iconName,
                              String imageName, NativeDownloadTaskListener listener) {
        mUrl = url;
        mFilePath = filePath;
        mNativeAdBean = nativeAdBean;
        mIconName = iconName;
        mImageName = imageName;
        mNativeDownloadTaskListener = listener;
        // Determine the current status and progress of this download.
        if (null != mFilePath) {
            determineStatusAndProgress(filePath);
        }
        // 下载图文素材的时候请求连接策略
        disableConnectionReuseIfNecessary();
    }

    /**
     * The length of an existing file becomes the resume offset, so a prior partial download
     * continues after its last byte. A missing file or a directory gives 0. The long length is
     * cast to int, so a file over Integer.MAX_VALUE bytes would wrap to a wrong offset.
     */
    private void determineStatusAndProgress(String path) {
        if (null != path) {
            File file = new File(path);

            int fileSize = 0;
            if (file.isFile() && file.exists()) {
                // 获取下载的文件长度
                fileSize = (int) file.length();
            }
            mDownloadPosition = fileSize;
        }
    }

    /**
     * 下载图文素材的时候请求连接策略
     * 在 SDK 版本低于 8 的系统上关闭 HTTP keep-alive，避免复用失效的连接。
     */
    private void disableConnectionReuseIfNecessary() {
        // The property is JVM-wide, so on those versions it turns off keep-alive for every later
        // HttpURLConnection in the process, not just this task.
        if (Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream destinationOutputStream = null;
        try {
            URL nativeUrl = new URL(mUrl);
            connection = (HttpURLConnection) nativeUrl.openConnection();
            // One 10-second value serves as both the connect and the read timeout. A stall longer
            // than that throws SocketTimeoutException, which the catch below turns into
            // onException().
            connection.setReadTimeout(TIMEOUT_CONNECTION_READ);
            connection.setConnectTimeout(TIMEOUT_CONNECTION_READ);
            connection.setRequestMethod("GET");

            // Start at the last completed byte, assuming there's a partial download.
            connection.addRequestProperty("Connection", "keep-alive");
            // Identity encoding keeps the received byte count equal to the bytes written, so
            // mDownloadPosition and the next Range offset match the file length.
            connection.addRequestProperty("Accept-Encoding", "identity");
            if (mDownloadPosition > 0) {
                // Example: a 3000-byte partial file sends "bytes=3000-". A 200 or 206 response code
                // is treated as success below.
                connection.addRequestProperty("Range", "bytes=" + mDownloadPosition + "-");
            }

            int httpResponseCode = connection.getResponseCode();
            if (httpResponseCode == 200 || httpResponseCode == 206) {
                inputStream = connection.getInputStream();
                // A 206 opens in append mode, so received bytes go after the existing partial
                // content. A 200 carries the full body, so the file is rewritten from the start.
                if (httpResponseCode == 200) {
                    mDownloadPosition = 0;
                }
                destinationOutputStream = new FileOutputStream(mFilePath, httpResponseCode == 206);
                byte buffer[] = new byte[BUFFER];
                int count = inputStream.read(buffer);

                // The loop ends at end of stream or when the pause flag is seen. A flag set during
                // a read takes effect only after that chunk has been written.
                while (count != -1 && !mPauseRequired) {
                    destinationOutputStream.write(buffer, 0, count);
                    mDownloadPosition += count;
                    count = inputStream.read(buffer);
                }

                // When paused, one more byte is read to separate a pause that came after the last
                // chunk from a real interruption: -1 means the body is complete, so it finishes
                // instead of pausing. A paused file keeps its ".tmp" name, and its length is the
                // resume offset for a new task on the same path.
                if (mPauseRequired) {
                    if (mCancelRequired) {
                        onCancel();
                    } else {
                        boolean downloadComplete = (-1 == inputStream.read());
                        if (downloadComplete) {
                            onComplete();
                        } else {
                            onPause();
                        }
                    }
                } else if (mCancelRequired) {
                    // Without the pause flag the loop ran to end of stream, so the whole body is
                    // already written here. A set cancel flag still reports failure and leaves the
                    // ".tmp" name.
                    onCancel();
                } else {
                    // 图文素材下载完成之后，需要做的相关处理
                    onComplete();
                }
            } else {
                LogUtil.w(TAG, "Download error : HttpResponseCode=" + httpResponseCode + ", httpMessage=" + connection.getResponseMessage());
                // Any code other than 200 or 206 is reported as a failure.
                onException();
            }
        } catch (Exception e) {
            // A malformed URL, a timeout, an unopenable file or a bad ".tmp" path all end here
            // with a failure callback. Bytes already written stay in the file.
            e.printStackTrace();
            LogUtil.w(TAG, "Native ads download error : " + e);
            onException();
        } finally {
            // Callbacks have already been sent by this point. A failure while closing is only
            // printed and does not change the outcome reported to the listener.
            if (null != destinationOutputStream) {
                try {
                    destinationOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 下载过程发生异常所处理的操作
     */
    private void onException() {
        // 对下载结果接口的回调
        if (null != mNativeDownloadTaskListener) {
            mNativeDownloadTaskListener.onDownLoadFailure(mNativeAdBean, mIconName, mImageName);
        }
    }

    private void onCancel() {
        // 对下载结果接口的回调
        if (null != mNativeDownloadTaskListener) {
            // Cancellation uses the same failure callback as errors, so a listener receives
            // identical arguments for both.
            mNativeDownloadTaskListener.onDownLoadFailure(mNativeAdBean, mIconName, mImageName);
        }
    }

    /**
     * No callback is sent, so the listener hears nothing about a paused task.
     */
    private void onPause() {
    }

    /**
     * 素材下载完成后，需要把临时文件，重命名为正式文件
     */
    private void onComplete() {
        // 把临时文件,重命名为正式文件
        File file = new File(mFilePath);
        // The path is cut at its last ".tmp", so "/cache/a.png.tmp" becomes "/cache/a.png". If
        // ".tmp" is absent, lastIndexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException, which run() turns into onException().
        String filePathNewName = mFilePath.substring(0, mFilePath .lastIndexOf(".tmp"));
        if (file.exists()) {
            // The success callback below follows whether or not the file existed and whatever
            // renameTo returned.
            file.renameTo(new File(filePathNewName));
        }

        // 对下载结果接口的回调
        if (null != mNativeDownloadTaskListener) {
            mNativeDownloadTaskListener.onDownLoadSucceed(mNativeAdBean, mIconName, mImageName);
        }
    }
}
