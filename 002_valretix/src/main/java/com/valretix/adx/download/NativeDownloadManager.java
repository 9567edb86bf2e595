/*
 * Downloads the icon and main image of native ad beans into the native ad directory and tells each
 * bean's listener once both files are on disk. download records the bean in a shared pending list
 * and its listener under block id plus platform name. It answers at once when both files already
 * exist; otherwise it starts a task on the shared executor for each missing file, unless a task
 * for that URL is already in progress. Task callbacks post messages to a main-looper handler,
 * which matches pending beans by URL. On success the handler rewrites the beans' URLs to the local
 * file paths, calls their listeners and removes them from the list. Local file names are MD5
 * hashes of the URL with an "icon" or "image" suffix, which is how later calls recognise files
 * already downloaded.
 */
package com.valretix.adx.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.adx.listener.NativeDownloadTaskListener;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.ThreadPoolExecutorManager;
import com.valretix.common.utils.Utils;
import com.valretix.listener.NativeDownloadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class NativeDownloadManager {

    private static final String TAG = "ValretixAds_NativeDownloadManager";
    private static NativeDownloadManager sInstance;
    /**
     * Keyed by block id plus platform name. The latest listener registered for a key replaces any
     * earlier one, and entries are never removed.
     */
    private static HashMap<String, NativeDownloadListener> mListenerHashMap;
    /**
     * Beans waiting for their files, shared by download and the handler and matched by URL, so
     * several beans that share a URL are all answered by one download.
     */
    private static List<NativeAdBean> mList;

    static {
        mListenerHashMap = new HashMap<>();
        mList = Collections.synchronizedList(new ArrayList<NativeAdBean>());
    }

    /**
     * Message codes sent from the task callbacks to mHandler; each message carries the URL and
     * both file names in its Bundle.
     */
    private static final int DOWNLOAD_ICON_FINISHED = 1;
    private static final int DOWNLOAD_IMAGE_FINISHED = 2;
    private static final int DOWNLOAD_ICON_FAILED = 3;
    private static final int DOWNLOAD_IMAGE_FAILED = 4;

    /**
     * 存放任务列表
     */
    private HashMap<String, NativeDownloadTask> mIconHashMap = new HashMap<String, NativeDownloadTask>();
    /**
     * Like the icon map above, holds running tasks keyed by the URL they fetch. An entry is
     * removed when its task reports success or failure, so a later request for the same URL starts
     * a new task only if the file is still missing.
     */
    private HashMap<String, NativeDownloadTask> mImageHashMap = new HashMap<String, NativeDownloadTask>();

    /**
     * Runs on the main looper, so listener callbacks for downloads that finish later arrive on the
     * main thread, whereas the already-cached path in download calls back on the caller's thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_ICON_FINISHED: {
                    Bundle data = msg.getData();
                    String iconUrl = data.getString("iconUrl");
                    String iconName = data.getString("iconName");
                    String imageName = data.getString("imageName");

                    // beans is a new list, so removing matched beans from mList inside the loop
                    // does not disturb the iteration.
                    List<NativeAdBean> beans = NativeDownloadManager.getBeanByIconUrl(iconUrl, mList);
                    if (null == beans) {
                        break;
                    }
                    for (int i = 0; i < beans.size(); i++) {
                        NativeAdBean nativeAdBean = beans.get(i);
                        // Names are recomputed from each bean's own URLs because beans that share
                        // this icon can have different images; the names in the message belong
                        // only to the bean whose request started the task.
                        iconName = Utils.md5(nativeAdBean.iconUrl + "icon");
                        imageName = Utils.md5(nativeAdBean.imageUrl + "image");
                        // A bean is answered only when both files are on disk, so the first of the
                        // two downloads to finish usually does nothing here.
                        boolean bothReady = localFileIsReady(iconName, imageName);
                        if (bothReady) {
                            //callback to success
                            NativeDownloadListener onDownloadListener = mListenerHashMap.get(nativeAdBean.ourBlockId + nativeAdBean.platformName);
                            if (null != onDownloadListener) {
                                // The bean's URLs are swapped for local paths before the callback,
                                // so the listener receives file locations rather than remote
                                // addresses.
                                nativeAdBean.iconUrl = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + iconName;
                                nativeAdBean.imageUrl = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + imageName;
                                onDownloadListener.onDownloadSucceeded(nativeAdBean);
                            }
                            // Removed even when no listener is registered, so no later message
                            // answers this bean again.
                            mList.remove(nativeAdBean);
                        }
                    }
                }
                break;
                case DOWNLOAD_IMAGE_FINISHED: {
                    Bundle data = msg.getData();
                    String imageUrl = data.getString("imageUrl");
                    String iconName = data.getString("iconName");
                    String imageName = data.getString("imageName");

                    // Mirrors the icon case but matches beans by their image URL.
                    List<NativeAdBean> beans = NativeDownloadManager.getBeanByImageUrl(imageUrl, mList);
                    if (null == beans) {
                        break;
                    }
                    for (int i = 0; i < beans.size(); i++) {
                        NativeAdBean nativeAdBean = beans.get(i);
                        iconName = Utils.md5(nativeAdBean.iconUrl + "icon");
                        imageName = Utils.md5(nativeAdBean.imageUrl + "image");
                        boolean bothReady = localFileIsReady(iconName, imageName);
                        if (bothReady) {
                            //callback to success
                            NativeDownloadListener onDownloadListener = mListenerHashMap.get(nativeAdBean.ourBlockId + nativeAdBean.platformName);
                            if (null != onDownloadListener) {
                                nativeAdBean.iconUrl = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + iconName;
                                nativeAdBean.imageUrl = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + imageName;
                                onDownloadListener.onDownloadSucceeded(nativeAdBean);
                            }
                            mList.remove(nativeAdBean);
                        }
                    }
                }
                break;
                case DOWNLOAD_ICON_FAILED: {
                    Bundle data = msg.getData();
                    String iconUrl = data.getString("iconUrl");
                    String iconName = data.getString("iconName");
                    String imageName = data.getString("imageName");
                    // Unlike the success cases, the names taken from the message are used for
                    // every matched bean, not recomputed per bean.
                    List<NativeAdBean> beans = NativeDownloadManager.getBeanByIconUrl(iconUrl, mList);
                    if (null == beans) {
                        break;
                    }
                    for (int i = 0; i < beans.size(); i++) {
                        NativeAdBean nativeAdBean = beans.get(i);
                        boolean bothReady = localFileIsReady(iconName, imageName);
                        // A failure is reported unless both files already exist locally, for
                        // example from an earlier download.
                        if (!bothReady) {
                            NativeDownloadListener onDownloadListener = mListenerHashMap.get(nativeAdBean.ourBlockId + nativeAdBean.platformName);
                            if (null != onDownloadListener) {
                                onDownloadListener.onDownloadFailed(nativeAdBean);
                            }
                            // Once removed, the bean is no longer matched, so if its other file
                            // downloads later, no success callback is made for it.
                            mList.remove(nativeAdBean);
                        }
                    }
                }
                break;
                case DOWNLOAD_IMAGE_FAILED: {
                    Bundle data = msg.getData();
                    String imageUrl = data.getString("imageUrl");
                    String iconName = data.getString("iconName");
                    String imageName = data.getString("imageName");
                    // Same as the icon failure, but matches beans by image URL.
                    List<NativeAdBean> beans = NativeDownloadManager.getBeanByImageUrl(imageUrl, mList);
                    if (null == beans) {
                        break;
                    }
                    for (int i = 0; i < beans.size(); i++) {
                        NativeAdBean nativeAdBean = beans.get(i);
                        boolean bothReady = localFileIsReady(iconName, imageName);
                        if (!bothReady) {
                            NativeDownloadListener onDownloadListener = mListenerHashMap.get(nativeAdBean.ourBlockId + nativeAdBean.platformName);
                            if (null != onDownloadListener) {
                                onDownloadListener.onDownloadFailed(nativeAdBean);
                            }
                            mList.remove(nativeAdBean);
                        }
                    }

                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    private NativeDownloadManager() {

    }

    /**
     * 获取单例
     */
    public static NativeDownloadManager getInstance() {
        // After onDestroy the next call builds a new instance with empty task maps, while the
        // static pending list and listener map keep their contents.
        if (null == sInstance) {
            synchronized (NativeDownloadManager.class) {
                if (null == sInstance) {
                    sInstance = new NativeDownloadManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 初始化并执行下载任务
     */
    public void download(Context context, String blockId, final NativeAdBean nativeAdBean, NativeDownloadListener onDownloadListener) {

        // download returns early only for a null bean, a bean with neither URL, or files already
        // on disk; otherwise the result arrives later through mHandler.
        if (null == nativeAdBean) {
            if (null != onDownloadListener) {
                onDownloadListener.onDownloadFailed(null);
            }
            return;
        }

        boolean defaultIcon = false;
        boolean defaultImage = false;

        if (TextUtils.isEmpty(nativeAdBean.ourBlockId)) {
            if (null != onDownloadListener) {
                onDownloadListener.onDownloadFailed(nativeAdBean);
            }
        }

        // When only one URL is present it is used for both. The two file names still differ
        // because of the "icon" and "image" suffixes, so the same URL is fetched twice into two
        // files. Example: imageUrl "u" with no iconUrl gives an icon file named by the MD5 of
        // "uicon" and an image file named by the MD5 of "uimage".
        if (TextUtils.isEmpty(nativeAdBean.iconUrl) && TextUtils.isEmpty(nativeAdBean.imageUrl)) {
            if (null != onDownloadListener) {
                onDownloadListener.onDownloadFailed(nativeAdBean);
            }
            return;
        } else if (TextUtils.isEmpty(nativeAdBean.iconUrl)) {
            nativeAdBean.iconUrl = nativeAdBean.imageUrl;
            defaultIcon = true;
        } else if (TextUtils.isEmpty(nativeAdBean.imageUrl)) {
            nativeAdBean.imageUrl = nativeAdBean.iconUrl;
            defaultImage = true;
        }

        //将该bean添加至列表，并保存对应的回调监听器
        mList.remove(nativeAdBean);
        // Together with the remove just above, this keeps a single entry when the same bean is
        // requested again.
        mList.add(nativeAdBean);

        String listenerKey = blockId + nativeAdBean.platformName;
        // The key uses the blockId argument, but the handler looks listeners up with the bean's
        // ourBlockId, so later callbacks reach this listener only when the two match. A later
        // download with the same key replaces this listener.
        mListenerHashMap.put(listenerKey, onDownloadListener);

        String iconUrl = nativeAdBean.iconUrl;
        String imageUrl = nativeAdBean.imageUrl;

        LogUtil.i(TAG, "iconUrl: " + iconUrl);
        LogUtil.i(TAG, "imageUrl: " + imageUrl);

        // Hashing the URL plus a fixed suffix produces the local file name, which is derived the
        // same way in the handler.
        String iconName = Utils.md5(iconUrl + "icon");
        String imageName = Utils.md5(imageUrl + "image");
        // Target paths handed to the tasks; they are the final names with a .tmp suffix in the
        // same directory.
        String iconNameTemp = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + iconName + ".tmp";
        String imageNameTemp = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + imageName + ".tmp";

        boolean bothReady = localFileIsReady(iconName, imageName);
        // When both files are already cached, the listener is answered synchronously and no task
        // is started.
        if (bothReady) {
            LogUtil.d(TAG, "icon and image have been exist");
            mList.remove(nativeAdBean);
            mIconHashMap.remove(nativeAdBean.iconUrl);
            mImageHashMap.remove(nativeAdBean.imageUrl);
            NativeDownloadListener cachedListener = mListenerHashMap.get(listenerKey);
            if (null != cachedListener) {
                nativeAdBean.iconUrl = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + iconName;
                nativeAdBean.imageUrl = ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + imageName;
                cachedListener.onDownloadSucceeded(nativeAdBean);
            }
            return;
        }

        //判断是否重复下载(包括正在下载和已下载两种情况)
        File fileIcon = null;
        try {
            fileIcon = new File(ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + iconName);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        File fileImage = null;
        try {
            fileImage = new File(ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + imageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When a task for this URL is already running, no second task starts; this bean stays in
        // mList and is answered when that task's message is matched by URL.
        NativeDownloadTask iconTask = mIconHashMap.get(nativeAdBean.iconUrl);
        // Only a missing file is fetched. If the icon is on disk and the image is not, only an
        // image task starts, and the image's success message then finds both files ready.
        if (null != fileIcon && fileIcon.exists()) {
            //图标已经下载完成
            LogUtil.d(TAG, "icon has been exist");
        } else {
            if (null == iconTask) {
                //没有正在进行的下载任务，新建任务
                iconTask = new NativeDownloadTask(iconUrl, iconNameTemp, nativeAdBean, iconName, imageName, new NativeDownloadTaskListener() {
                    @Override
                    public void onDownLoadSucceed(NativeAdBean nativeAdBean, String iconName, String imageName) {
                        // The task is removed from the map before the message is posted, so a
                        // later download of the same URL can start a new task if the file is still
                        // missing.
                        if (mIconHashMap.containsKey(nativeAdBean.iconUrl)) {
                            LogUtil.d(TAG, "Icon download success, remove icon download task");
                            mIconHashMap.remove(nativeAdBean.iconUrl);
                        }

                        Message message = new Message();
                        message.what = DOWNLOAD_ICON_FINISHED;
                        Bundle data = new Bundle();
                        data.putString("iconUrl", nativeAdBean.iconUrl);
                        data.putString("iconName", iconName);
                        data.putString("imageName", imageName);
                        message.setData(data);
                        // Bean matching and listener calls happen when this message is handled on
                        // the main looper, not in the task callback.
                        mHandler.sendMessage(message);
                    }

                    @Override
                    public void onDownLoadFailure(NativeAdBean nativeAdBean, String iconName, String imageName) {
                        if (mIconHashMap.containsKey(nativeAdBean.iconUrl)) {
                            LogUtil.d(TAG, "Icon download failure, remove icon download task. " + iconName);
                            mIconHashMap.remove(nativeAdBean.iconUrl);
                        }
                        Message message = new Message();
                        message.what = DOWNLOAD_ICON_FAILED;
                        Bundle data = new Bundle();
                        data.putString("iconUrl", nativeAdBean.iconUrl);
                        data.putString("iconName", iconName);
                        data.putString("imageName", imageName);
                        message.setData(data);
                        mHandler.sendMessage(message);
                    }
                });
                mIconHashMap.put(nativeAdBean.iconUrl, iconTask);
                // Icon and image tasks both run on the executor returned by getVideoExecutor.
                ThreadPoolExecutorManager.getInstance().getVideoExecutor().execute(iconTask);
            } else {
                LogUtil.w(TAG, "Download native ads resource, the icon download task have been exist");
            }
        }


        NativeDownloadTask imageNativeDownloadTask = mImageHashMap.get(nativeAdBean.imageUrl);
        // Same checks as for the icon, but the running-task lookup is keyed by the image URL.
        if (null != fileImage && fileImage.exists()) {
            //图片已经下载完成
            LogUtil.d(TAG, "image has been exist");
        } else {
            if (null == imageNativeDownloadTask) {
                imageNativeDownloadTask = new NativeDownloadTask(imageUrl, imageNameTemp, nativeAdBean, iconName, imageName, new NativeDownloadTaskListener() {
                    @Override
                    public void onDownLoadSucceed(NativeAdBean nativeAdBean, String iconName, String imageName) {
                        if (mImageHashMap.containsKey(nativeAdBean.imageUrl)) {
                            LogUtil.d(TAG, "Image download success, remove image download task.");
                            mImageHashMap.remove(nativeAdBean.imageUrl);
                        }

                        Message message = new Message();
                        message.what = DOWNLOAD_IMAGE_FINISHED;
                        Bundle data = new Bundle();
                        data.putString("imageUrl", nativeAdBean.imageUrl);
                        data.putString("iconName", iconName);
                        data.putString("imageName", imageName);
                        message.setData(data);
                        mHandler.sendMessage(message);
                    }

                    @Override
                    public void onDownLoadFailure(NativeAdBean nativeAdBean, String iconName, String imageName) {
                        if (mImageHashMap.containsKey(nativeAdBean.imageUrl)) {
                            LogUtil.d(TAG, "Image download failure, remove image download task. " + imageName);
                            mImageHashMap.remove(nativeAdBean.imageUrl);
                        }
                        Message message = new Message();
                        message.what = DOWNLOAD_IMAGE_FAILED;
                        Bundle data = new Bundle();
                        data.putString("imageUrl", nativeAdBean.imageUrl);
                        data.putString("iconName", iconName);
                        data.putString("imageName", imageName);
                        message.setData(data);
                        mHandler.sendMessage(message);
                    }
                });
                mImageHashMap.put(nativeAdBean.imageUrl, imageNativeDownloadTask);
                ThreadPoolExecutorManager.getInstance().getVideoExecutor().execute(imageNativeDownloadTask);
            } else {
                LogUtil.w(TAG, "Download native ads resource, the image download task have been exist");
            }
        }
    }

    /**
     * Both names must be non-empty and both files must exist in the native ad directory; any
     * Throwable during the check counts as not ready.
     */
    private static boolean localFileIsReady(String iconName, String imageName) {
        if (TextUtils.isEmpty(iconName) || TextUtils.isEmpty(imageName)) {
            return false;
        }
        boolean bothReady = true;
        try {
            File iconFile = new File(ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + iconName);
            File imageFile = new File(ValretixAdsConfig.AD_NATIVE_PLATFORM_PATH + imageName);
            if (!iconFile.exists() || !imageFile.exists()) {
                bothReady = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            bothReady = false;
        }
        return bothReady;
    }

    /**
     * Returns null rather than an empty list when the URL is empty, the list is empty, or no bean
     * matches, so callers only need to test for null.
     */
    private static List<NativeAdBean> getBeanByIconUrl(String iconUrl, List<NativeAdBean> mList) {
        if (TextUtils.isEmpty(iconUrl)) {
            return null;
        }
        if (null == mList || mList.size() < 1) {
            return null;
        }
        List<NativeAdBean> arrayList = new ArrayList<>();
        for (int i = 0; i < mList.size(); i++) {
            NativeAdBean nativeAdBean = mList.get(i);
            if (iconUrl.equals(nativeAdBean.iconUrl)) {
                arrayList.add(nativeAdBean);
            }
        }

        if (arrayList.size() < 1) {
            return null;
        }
        return arrayList;
    }

    /**
     * Same as getBeanByIconUrl, but compares image URLs.
     */
    private static List<NativeAdBean> getBeanByImageUrl(String imageUrl, List<NativeAdBean> mList) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        if (null == mList || mList.size() < 1) {
            return null;
        }
        ArrayList<NativeAdBean> arrayList = new ArrayList<>();
        for (int i = 0; i < mList.size(); i++) {
            NativeAdBean nativeAdBean = mList.get(i);
            if (imageUrl.equals(nativeAdBean.imageUrl)) {
                arrayList.add(nativeAdBean);
            }
        }
        if (arrayList.size() < 1) {
            return null;
        }
        return arrayList;
    }

    /**
     * 反初始化工作,清空引用
     */
    public void onDestroy() {
        // Only the instance reference is cleared; the pending beans and registered listeners are
        // static and remain in place.
        if (null != sInstance) {
            sInstance = null;
        }
    }

}
