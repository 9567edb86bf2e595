/*
 * Queues ad resource downloads by ad type and caches the files on disk, reporting to one caller
 * listener per ad. startDownload stores the caller's listener in a map keyed by the ad and appends
 * the ad to the video, interstitial or native list. It then posts a message to a main-thread
 * handler, which takes the head of that list and starts its download. Each type wraps the caller's
 * listener in an internal one that re-checks the files on disk before passing on success. On
 * failure, the video and interstitial wrappers also post the next queued ad. File transfers go
 * through CacheDownloadManager, and getters expose the ads most recently taken from each queue.
 */
package com.valretix.adx.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.DownloadListener;
import com.valretix.adutil.parser.AdData;
import com.valretix.adx.AdxAdInterstitialSDK;
import com.valretix.common.utils.BitmapUtil;
import com.valretix.common.utils.IdsUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.ScreenUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Description: Download ADX Ad resources and cache them.
 */

public class AdxCacheManager {

    private static final String TAG = "ValretixAds_AdxCacheManager";

    /**
     * Handler message codes, one per ad type; each message takes at most one ad off that type's
     * list.
     */
    private final int DOWNLOAD_VIDEO_NEXT = 1;
    private final int DOWNLOAD_INTERSTITIAL_NEXT = 2;
    private final int DOWNLOAD_NATIVE_NEXT = 3;

    public static final String SUFFIX_ZIP = ".zip";
    public static final String FORMAT_ZIP = "zip";

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static AdxCacheManager sInstance = null;

    /**
     * Bound to the main looper, so every list drain and download start in the handler runs on the
     * main thread.
     */
    private Handler mHandler;

    // There is only one AdInfo bean cache for video.
    private AdData.AdInfo mVideoAdInfo;
    // There is only one AdInfo bean cache for interstitial.
    private AdData.AdInfo mInterstitialAdInfo;
    // there might be more than one bean cache for native.
    private HashMap<String, AdData.AdInfo> mNativeMap = new HashMap<>();

    /**
     * Pending ads per type in arrival order: downloadNextOne appends at the tail and the handler
     * removes from the head.
     */
    private LinkedList<AdData.AdInfo> mVideoList = new LinkedList<>();
    private LinkedList<AdData.AdInfo> mInterstitialList = new LinkedList<>();
    private LinkedList<AdData.AdInfo> mNativeList = new LinkedList<>();

    /**
     * Application context saved by startDownload; the interstitial orientation check reads it.
     */
    private Context mAppContext;

    /**
     * Maps each ad to the caller's listener so internal wrappers can find it by ad; a second
     * startDownload with an equal ad replaces the earlier listener.
     */
    private Map<AdData.AdInfo, DownloadListener> listenerHashMap = Collections.
            synchronizedMap(new HashMap<AdData.AdInfo, DownloadListener>());

    /**
     * Double-checked lazy creation under the class lock.
     */
    public static AdxCacheManager getInstance() {
        if (null == sInstance) {
            synchronized (AdxCacheManager.class) {
                if (null == sInstance) {
                    sInstance = new AdxCacheManager();
                }
            }
        }
        return sInstance;
    }

    private AdxCacheManager() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    case DOWNLOAD_VIDEO_NEXT:
                        LogUtil.i(TAG, "DOWNLOAD_VIDEO_NEXT: " + mVideoList.size());
                        // An empty list makes the message do nothing; this happens when an earlier
                        // message already took the ad this one was posted for.
                        if (mVideoList.size() > 0) {
                            // From here getVideoAdInfoCache returns this ad, even while its files
                            // are still downloading.
                            mVideoAdInfo = mVideoList.getFirst();
                            mVideoList.removeFirst();
                            downloadVideo(mVideoAdInfo);
                        }
                        break;
                    case DOWNLOAD_INTERSTITIAL_NEXT:
                        LogUtil.i(TAG, "DOWNLOAD_INTERSTITIAL_NEXT: " + mInterstitialList.size());
                        if (mInterstitialList.size() > 0) {
                            mInterstitialAdInfo = mInterstitialList.getFirst();
                            mInterstitialList.removeFirst();
                            downloadInterstitial(mInterstitialAdInfo);
                        }
                        break;
                    case DOWNLOAD_NATIVE_NEXT:
                        LogUtil.i(TAG, "DOWNLOAD_NATIVE_NEXT: " + mNativeList.size());
                        if (mNativeList.size() > 0) {
                            AdData.AdInfo info = mNativeList.getFirst();
                            // Native ads go into the map before their download starts; a later ad
                            // with the same block id replaces the earlier entry.
                            mNativeMap.put(info.getpBlockId(), info);
                            mNativeList.removeFirst();
                            downloadNative(info);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }


    /**
     * Start downloading the resources of an ad.
     *
     * @param context  appContext
     * @param adInfo   ads bean
     * @param listener downloadListener
     */
    public synchronized void startDownload(Context context, AdData.AdInfo adInfo, final DownloadListener listener) {
        // Null context or ad fails at once, and nothing is queued or registered.
        if (null == context || null == adInfo) {
            if (null != listener) {
                listener.onDownloadFailed("Failed to start download ad resource, ads params is null.");
            }
            return;
        }
        LogUtil.i(TAG, "startDownload: DSP-Id : " + adInfo.getpDspId() + ", Bid-Id : " + adInfo.getpBidId());
        // Keeps the application context rather than the one passed in.
        mAppContext = context.getApplicationContext();
        // Registered before queuing, so the internal wrappers can find the listener once the
        // handler starts the download; a null listener is stored too and simply never called.
        listenerHashMap.put(adInfo, listener);
        // Only queues the ad; the download itself starts later, when the handler runs on the main
        // thread.
        downloadNextOne(adInfo);
    }

    /**
     * Resource classification.
     *
     * @param adInfo : AdInfo
     */
    private void downloadNextOne(AdData.AdInfo adInfo) {
        // Types other than the three handled ones are dropped: the listener stays registered but
        // gets no callback.
        switch (adInfo.getpAdType()) {
            case AdData.AD_TYPE_VIDEO:
                mVideoList.add(adInfo);
                mHandler.obtainMessage(DOWNLOAD_VIDEO_NEXT).sendToTarget();
                break;
            case AdData.AD_TYPE_INTERSTITIAL:
                mInterstitialList.add(adInfo);
                mHandler.obtainMessage(DOWNLOAD_INTERSTITIAL_NEXT).sendToTarget();
                break;
            case AdData.AD_TYPE_NATIVE:
                mNativeList.add(adInfo);
                mHandler.obtainMessage(DOWNLOAD_NATIVE_NEXT).sendToTarget();
                break;
            default:
                break;
        }
    }


    /**
     * Download ad resource.
     *
     * @see #downloadVideo(AdData.AdInfo, DownloadListener)
     */
    private void downloadVideo(final AdData.AdInfo adInfo) {
        // The wrapper is passed to CacheDownloadManager for both the video and the zip html file,
        // so it runs once per finished file and checks each time whether both are on disk.
        downloadVideo(adInfo, new DownloadListener() {

            @Override
            public void onDownloadStarted() {
            }

            @Override
            public void onDownloadProcess(double downloadPercent, long currentSize) {
                LogUtil.d(TAG, "Download video resource : " + downloadPercent);
            }

            @Override
            public void onDownloadCompleted() {
                String videoUrl = adInfo.getExtraInfo().getVideoUrl();
                String htmlUrl = adInfo.getExtraInfo().getHtmlUrl();
                // The two-argument overload has already rejected empty URLs, so this return only
                // guards; it notifies no one.
                if (TextUtils.isEmpty(videoUrl) || TextUtils.isEmpty(htmlUrl)) {
                    return;
                }

                String videoName;
                try {
                    // Takes the text after the last '/', e.g. "a/b/clip.mp4" gives "clip.mp4";
                    // with no '/' the whole URL is used because lastIndexOf returns -1.
                    videoName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                final DownloadListener listener = listenerHashMap.get(adInfo);
                // If the video file isn't there yet, such as when the html zip finishes first,
                // this completion is ignored and the video's own completion decides.
                if (getVideoFileIsExist(videoName)) {
                    if (!TextUtils.isEmpty(htmlUrl)) {
                        // A zip html URL also needs the html file on disk; a non-zip html URL is
                        // never downloaded, so the video alone completes the ad.
                        if (htmlUrl.endsWith(SUFFIX_ZIP)) {
                            try {
                                String htmlName = htmlUrl.substring(htmlUrl.lastIndexOf("/") + 1);
                                if (getVideoFileIsExist(videoName)
                                        && getHtmlFileIsExist(htmlName)) {
                                    // "04" is reported only after the files are confirmed on disk,
                                    // just before the caller hears of completion.
                                    AdxReportHelper.report(adInfo, "04");
                                    if (null != listener) {
                                        listener.onDownloadCompleted();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (getVideoFileIsExist(videoName)) {
                                AdxReportHelper.report(adInfo, "04");
                                if (null != listener) {
                                    listener.onDownloadCompleted();
                                }
                            }
                        }
                    } else {
                        if (null != listener) {
                            listener.onDownloadFailed("AdInfo HtmlUrl is empty");
                        }
                    }
                }
            }

            @Override
            public void onDownloadFailed(String erroMsg) {
                // A failure always goes to the caller; when other videos are waiting, the next one
                // is also posted to the main-thread handler.
                DownloadListener listener = listenerHashMap.get(adInfo);
                if (null != listener) {
                    // The caller gets the fixed text "onDownloadFailed", not the underlying error;
                    // with both files downloading, each failed file triggers this once.
                    listener.onDownloadFailed("onDownloadFailed");
                }
                // The queue only advances here on failure; on success the next ad runs only when
                // its own message from downloadNextOne is handled.
                if (mVideoList.size() >= 1) {
                    Message msg = new Message();
                    msg.what = DOWNLOAD_VIDEO_NEXT;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Download ad video resource.
     */
    private void downloadVideo(AdData.AdInfo adInfo, DownloadListener listener) {
        // Validation failures go to the wrapper passed in, so they also notify the caller and
        // advance the video queue.
        if (adInfo.getExtraInfo() == null) {
            if (null != listener) {
                listener.onDownloadFailed("The ads extra info is null.");
            }
            return;
        }
        final String videoUrl = adInfo.getExtraInfo().getVideoUrl();
        String htmlUrl = adInfo.getExtraInfo().getHtmlUrl();
        if (TextUtils.isEmpty(videoUrl)
                || TextUtils.isEmpty(htmlUrl)) {
            if (null != listener) {
                listener.onDownloadFailed("AdInfo videoUrl or HtmlUrl is empty");
            }
            return;
        }
        // "03" is reported once the URLs pass validation, before any file is checked or fetched.
        AdxReportHelper.report(adInfo, "03");
        //The Video playback address.
        String videoName;
        try {
            videoName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "The video url can not be null.");
            if (null != listener) {
                listener.onDownloadFailed("The video url can not be null.");
            }
            return;
        }
        boolean isVideoExists = false;
        // A cached video skips the download; isVideoExists then decides whether completion can be
        // signalled directly below.
        if (getVideoFileIsExist(videoName)) {
            isVideoExists = true;
        } else {
            // Files are named only by the last URL segment, so two URLs ending in the same name
            // share one cached file.
            String videoFilePath = ValretixAdsConfig.AD_VIDEO_ROOT_PATH + videoName;
            // The result arrives later through the listener, where the presence of both files is
            // checked again.
            CacheDownloadManager.getInstance().download(videoUrl, videoFilePath, listener);
        }

        // Only zip html URLs are fetched; for any other html URL the ad is ready once the video
        // exists.
        if (htmlUrl.endsWith(SUFFIX_ZIP)) {
            String htmlName;
            try {
                htmlName = htmlUrl.substring(htmlUrl.lastIndexOf("/") + 1);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "htmlName must not be null");
                if (null != listener) {
                    listener.onDownloadFailed("htmlName must not be null");
                }
                return;
            }
            // With the html cached but the video still downloading, completion comes from the
            // video download instead.
            if (getHtmlFileIsExist(htmlName)) {
                if (isVideoExists && null != listener) {
                    listener.onDownloadCompleted();
                }
            } else {
                final String htmlFilePath = ValretixAdsConfig.AD_HTML_ROOT_PATH + htmlName;
                // The video and html downloads can run at the same time; whichever finishes second
                // passes the wrapper's both-present check.
                CacheDownloadManager.getInstance().download(htmlUrl, htmlFilePath, listener);
            }
        } else {
            // the html url isn't a zip, and the videoFile has been exist, finished download.
            if (isVideoExists && null != listener) {
                listener.onDownloadCompleted();
            }
        }
    }


    /**
     * Creates the video cache directory if it is missing; otherwise creates the html cache directory if missing.
     */
    public void cleanCache() {
        // Returns right after creating the video directory, so the html directory is only created
        // on a call that finds the video directory already present.
        File videoCacheDir = new File(ValretixAdsConfig.AD_VIDEO_ROOT_PATH);
        if (!videoCacheDir.exists()) {
            videoCacheDir.mkdirs();
            return;
        }
        File htmlCacheDir = new File(ValretixAdsConfig.AD_HTML_ROOT_PATH);
        if (!htmlCacheDir.exists()) {
            htmlCacheDir.mkdirs();
        }
    }

    /**
     * According to AD Info, Check if the file is exist.
     *
     * @param videoName name
     * @return If the Video file is exist, return true, else return false.
     */
    private boolean getVideoFileIsExist(String videoName) {
        // Path is a plain concatenation of the video root and the name.
        if (TextUtils.isEmpty(videoName)) {
            return false;
        }
        File file = new File(ValretixAdsConfig.AD_VIDEO_ROOT_PATH + videoName);
        return file.exists();
    }


    /**
     * According to AD Info, Check if the file is exist.
     *
     * @param htmlName name
     * @return If the html file is exist, return true, else return false.
     */
    private boolean getHtmlFileIsExist(String htmlName) {
        if (TextUtils.isEmpty(htmlName)) {
            return false;
        }
        File file = new File(ValretixAdsConfig.AD_HTML_ROOT_PATH + htmlName);
        return file.exists();
    }


    /**
     * Returns the ad most recently taken from the video queue, which may still be downloading;
     * null before any was taken.
     */
    public AdData.AdInfo getVideoAdInfoCache() {
        if (null != mVideoAdInfo) {
            return mVideoAdInfo;
        }
        return null;
    }

    /**
     * Download Interstitial ad resource.
     *
     * @param adInfo AdInfo
     */
    private void downloadInterstitial(final AdData.AdInfo adInfo) {
        // Only the main image's download uses this wrapper; the icon and border are fetched with
        // no listener, so they never affect completion.
        downloadInterstitial(adInfo, new DownloadListener() {

            @Override
            public void onDownloadStarted() {
            }

            @Override
            public void onDownloadProcess(double downloadPercent, long currentSize) {
            }

            @Override
            public void onDownloadCompleted() {
                // Extra info and a non-empty first URL were checked before any completion can
                // reach here.
                String imageUrl = adInfo.getExtraInfo().getImgUrls().get(0);
                String imageName;
                try {
                    imageName = IdsUtil.getFileAllNameByUrl(imageUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (TextUtils.isEmpty(imageUrl)) {
                    return;
                }
                // Completion is passed on only if AdxAdInterstitialSDK finds the image file;
                // otherwise the caller hears nothing.
                if (AdxAdInterstitialSDK.isImageFileExist(imageName)) {
                    AdxReportHelper.report(adInfo, "04");
                    DownloadListener listener = listenerHashMap.get(adInfo);
                    if (null != listener) {
                        listener.onDownloadCompleted();
                    }
                }
            }

            @Override
            public void onDownloadFailed(String erroMsg) {
                // Same rule as for video: the caller always sees the failure, and a waiting ad is
                // posted next.
                DownloadListener listener = listenerHashMap.get(adInfo);
                if (null != listener) {
                    listener.onDownloadFailed("onDownloadFailed");
                }
                if (mInterstitialList.size() >= 1) {
                    Message msg = new Message();
                    msg.what = DOWNLOAD_INTERSTITIAL_NEXT;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Download Interstitial ad resource.
     *
     * @param adInfo AdInfo
     */
    private void downloadInterstitial(AdData.AdInfo adInfo, DownloadListener listener) {

        // Null extra info or a null or empty image list fails through the wrapper, which also
        // advances the queue.
        if (adInfo.getExtraInfo() == null
                || null == adInfo.getExtraInfo().getImgUrls()
                || adInfo.getExtraInfo().getImgUrls().isEmpty()) {
            LogUtil.w(TAG, "Failed to download ad resource, ad image list is empty.");
            if (null != listener) {
                listener.onDownloadFailed("Failed to download ad resource, ad image list is empty.");
            }
            return;
        } else {
            // Only the first picture is downloaded.
            String imageUrl = adInfo.getExtraInfo().getImgUrls().get(0);

            if (TextUtils.isEmpty(imageUrl)) {
                if (null != listener) {
                    listener.onDownloadFailed("Failed to download ad resource, imageUrl is empty.");
                }
                return;
            }
            // Both go to the interstitial image directory chosen by downloadImage and run without
            // waiting for the main image.
            downloadIcon(adInfo); // App Icon
            downloadBorder(adInfo); // Rich Ad Border

            // "03" is reported before the cache check, so it is sent even when the image is
            // already on disk.
            AdxReportHelper.report(adInfo, "03");
            String imageName;
            try {
                imageName = IdsUtil.getFileAllNameByUrl(imageUrl);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed name lookup returns with no callback, so neither the caller nor the
                // queue is notified.
                return;
            }
            //Check whether core picture cache exists.
            if (AdxAdInterstitialSDK.isImageFileExist(imageName)) {
                // Starts as true; only a cached file whose ratio suits the current orientation
                // clears it.
                boolean isShouldDownload = true;

                String path = ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH + imageName;
                File file = new File(path);
                if (file.exists()) {
                    int[] dimen = BitmapUtil.getImageDimenByPathName(path);
                    double scale = 0;
                    // The cached image is kept only if its scale fits the current screen orientation.
                    if (ScreenUtil.isPortrait(mAppContext)) {
                        LogUtil.d(TAG, "The screen direction is portrait.");
                        // Ratio of the first to the second dimension: {720,1280} gives 0.5625 and
                        // is kept in portrait, while {1280,720} gives about 1.78 and is kept only
                        // in landscape.
                        scale = (double) dimen[0] / dimen[1];
                        if (scale <= 1.5) {
                            isShouldDownload = false;
                        }
                    } else {
                        LogUtil.d(TAG, "The screen direction is landscape.");
                        scale = (double) dimen[0] / dimen[1];
                        if (scale >= 1.5) {
                            isShouldDownload = false;
                        }
                    }
                    LogUtil.d(TAG, "Insert ad core image scale is " + scale);
                }

                // When true, control falls through to downloadImage below.
                if (isShouldDownload) { // Need to replace this picture.
                    LogUtil.w(TAG, "interstitial image file is not exists");
                } else {
                    LogUtil.i(TAG, "Local cache of insert ad core image exists, finish download.");
                    if (listener != null) {
                        // This goes to the wrapper, which checks the file again and reports "04"
                        // before telling the caller.
                        listener.onDownloadCompleted();
                    }
                    return;
                }
            }

            // Saved under the interstitial root because downloadImage picks the directory from the
            // ad type.
            downloadImage(imageUrl, imageName, adInfo.getpAdType(), listener);
        }
    }

    /**
     * Download ad image data.
     *
     * @param imageUrl The download ad image url.
     * @param imgName  The downloaded image name.
     * @param adType   Ad type.
     */
    private void downloadImage(String imageUrl, String imgName, int adType, DownloadListener listener) {

        if (TextUtils.isEmpty(imageUrl)) {
            LogUtil.w(TAG, "Failed to download ad image: image url is empty.");
            if (null != listener) {
                listener.onDownloadFailed("IMAGE_URL_ERROR");
            }
            return;
        }

        String filePath;
        // Only interstitial and native images have a directory; any other type, video included,
        // fails with "AdType is unsupported.", and a null listener hears nothing.
        switch (adType) { // Distinguish cache path for each type.
            case AdData.AD_TYPE_INTERSTITIAL:
                filePath = ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH + imgName;
                break;
            case AdData.AD_TYPE_NATIVE:
                filePath = ValretixAdsConfig.AD_NATIVE_ROOT_PATH + imgName;
                break;
            default:
                if (listener != null) {
                    listener.onDownloadFailed("AdType is unsupported.");
                }
                return;
        }
        // CacheDownloadManager skips a URL that is already downloading, and the listener of that
        // second request is never called.
        CacheDownloadManager.getInstance().download(imageUrl, filePath, listener);
    }


    /**
     * Download Icon image.
     *
     * @param adInfo ads bean
     */
    private void downloadIcon(AdData.AdInfo adInfo) {
        // Skipped when the icon URL is empty, its name can't be derived, or AdxAdInterstitialSDK
        // already finds the file.
        String iconUrl = adInfo.getBasicInfo().getIconUrl();
        if (!TextUtils.isEmpty(iconUrl)) {
            String imageName;
            try {
                imageName = IdsUtil.getFileAllNameByUrl(iconUrl);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (!AdxAdInterstitialSDK.isImageFileExist(imageName)) {
                LogUtil.d(TAG, "Start to download app icon, url: " + iconUrl);
                downloadImage(iconUrl, imageName, adInfo.getpAdType(), null);
            }
        } else {
            LogUtil.w(TAG, "");
        }
    }

    /**
     * Download Rich Ad Border image.
     *
     * @param adInfo ads bean
     */
    private void downloadBorder(AdData.AdInfo adInfo) {
        String borderUrl = adInfo.getExtraInfo().getBorder();
        if (!TextUtils.isEmpty(borderUrl)) {
            // Only values starting with "http" are treated as URLs; other border values are not
            // downloaded.
            if (borderUrl.startsWith("http") || borderUrl.startsWith("https")) {
                String imageName = "";
                try {
                    imageName = IdsUtil.getFileAllNameByUrl(borderUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (!AdxAdInterstitialSDK.isImageFileExist(imageName)) {
                    LogUtil.d(TAG, "border download url: " + borderUrl);
                    downloadImage(borderUrl, imageName, adInfo.getpAdType(), null);
                }
            }
        } else {
            LogUtil.d(TAG, "");
        }
    }

    /**
     * Returns the ad most recently taken from the interstitial queue, possibly still downloading;
     * null before any was taken.
     */
    public AdData.AdInfo getInterstitialAdInfoCache() {
        if (null != mInterstitialAdInfo) {
            return mInterstitialAdInfo;
        }
        return null;
    }


    /**
     * Download Native ad resource.
     *
     * @param adInfo AdInfo
     */
    private void downloadNative(final AdData.AdInfo adInfo) {
        // Receives one completion per finished file, the icon and each image, and passes on
        // success only when all are present; failures pass through with no next native ad posted.
        downloadNative(adInfo, new DownloadListener() {

            @Override
            public void onDownloadStarted() {
            }

            @Override
            public void onDownloadProcess(double downloadPercent, long currentSize) {
            }

            @Override
            public void onDownloadCompleted() {

                // The list is non-null and non-empty here, because the two-argument overload fails
                // before any download otherwise.
                List<String> imgUrls = adInfo.getExtraInfo().getImgUrls();
                int imgCount = imgUrls.size();
                int downloadImgCount = 0;
                for (String imgUrl : imgUrls) {
                    // Names are built with the native root, matching where downloadImage saves
                    // native images.
                    String imgAllName = IdsUtil.getFileAllNameByUrl(imgUrl);
                    if (getImageFileIsExist(
                            ValretixAdsConfig.AD_NATIVE_ROOT_PATH + imgAllName)) {
                        downloadImgCount++;
                        // Reached only on the last iteration and only if every image was found,
                        // e.g. three URLs count 1, 2, 3.
                        if (imgCount == downloadImgCount) {
                            // All pictures exist; finished once the icon exists too.
                            String iconUrl = adInfo.getBasicInfo().getIconUrl();
                            String fileAllName = IdsUtil.getFileAllNameByUrl(iconUrl);
                            // Every completion that finds all files present notifies the caller,
                            // so when the files were already cached the caller hears completion
                            // once per file.
                            if (getImageFileIsExist(ValretixAdsConfig.AD_NATIVE_ROOT_PATH + fileAllName)) {
                                DownloadListener listener = listenerHashMap.get(adInfo);
                                if (null != listener) {
                                    listener.onDownloadCompleted();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onDownloadFailed(String errorMsg) {
                // Unlike the video and interstitial wrappers, the original error text is passed on
                // unchanged.
                DownloadListener listener = listenerHashMap.get(adInfo);
                if (null != listener) {
                    listener.onDownloadFailed(errorMsg);
                }
            }
        });
    }

    /**
     * Download Native ad resource.
     *
     * @param adInfo AdInfo
     */
    private void downloadNative(AdData.AdInfo adInfo, final DownloadListener downloadListener) {

        if (null == adInfo.getExtraInfo()
                || null == adInfo.getExtraInfo().getImgUrls()
                || adInfo.getExtraInfo().getImgUrls().size() < 1) {
            if (null != downloadListener) {
                downloadListener.onDownloadFailed("AdInfo imgUrl is empty");
            }
            return;
        }
        // Reported with the block id, once the image list has passed the check.
        AdxReportHelper.report(adInfo, adInfo.getpBlockId(), "03");
        String iconUrl = adInfo.getBasicInfo().getIconUrl();
        // There is no return here, so the images still start below; the wrapper's completion check
        // still requires an icon file.
        if (TextUtils.isEmpty(iconUrl)) {
            if (null != downloadListener) {
                downloadListener.onDownloadFailed("iconUrl is empty");
            }
        } else {
            String iconFileAllName = IdsUtil.getFileAllNameByUrl(iconUrl);
            // Unlike the interstitial path, the icon download reports through the listener, so its
            // completion counts toward the all-present check.
            downloadImage(iconUrl, iconFileAllName, adInfo.getpAdType(), new DownloadListener() {
                @Override
                public void onDownloadStarted() {
                }

                @Override
                public void onDownloadProcess(double downloadPercent, long currentSize) {
                }

                @Override
                public void onDownloadCompleted() {
                    if (null != downloadListener) {
                        downloadListener.onDownloadCompleted();
                    }
                }

                @Override
                public void onDownloadFailed(String erroMsg) {
                    if (null != downloadListener) {
                        downloadListener.onDownloadFailed(erroMsg);
                    }
                }
            });
        }
        //Native Ad picture list.
        List<String> imgList = adInfo.getExtraInfo().getImgUrls();
        // Each image downloads on its own, and each result is forwarded separately to the wrapper.
        for (String imgUrl : imgList) {
            String fileAllName = "";
            try {
                fileAllName = IdsUtil.getFileAllNameByUrl(imgUrl);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            // An image whose name can't be derived or is empty is skipped without any callback.
            if (TextUtils.isEmpty(fileAllName)) {
                continue;
            }
            downloadImage(imgUrl, fileAllName, adInfo.getpAdType(), new DownloadListener() {
                @Override
                public void onDownloadStarted() {
                }

                @Override
                public void onDownloadProcess(double downloadPercent, long currentSize) {
                }

                @Override
                public void onDownloadCompleted() {
                    if (null != downloadListener) {
                        downloadListener.onDownloadCompleted();
                    }
                }

                @Override
                public void onDownloadFailed(String erroMsg) {
                    if (null != downloadListener) {
                        downloadListener.onDownloadFailed(erroMsg);
                    }
                }
            });
        }

    }

    /**
     * Returns the internal map itself, keyed by block id, with entries added when each download
     * starts.
     */
    public Map<String, AdData.AdInfo> getNativeAdInfoCache() {
        if (null != mNativeMap) {
            return mNativeMap;
        }
        return null;
    }



    /**
     * Checks whether the image file exists.
     *
     * @param imgName The full path of the image file.
     * @return true if the file exists, otherwise false.
     */
    public static boolean getImageFileIsExist(String imgName) {
        // Takes a full path, unlike the private checks, which prepend a root directory.
        if (TextUtils.isEmpty(imgName)) {
            return false;
        }
        return new File(imgName).exists();
    }

}
