/*
 * Runs on an IntentService worker thread, one intent at a time, to fetch an advertised APK through
 * the system DownloadManager and start its install. An intent carries either a whole AdData, whose
 * first AdInfo is used, or a single AdInfo. downloadApk checks the URL and package name, prepares
 * the storage directory and skips apps that are already installed. It then tries to install a file
 * already on disk and checks any earlier download id for the URL before startDownload enqueues a
 * new request. Download ids are kept in CacheManager by URL, and AdInfo objects in the static
 * mDownloadMap by both URL and package name.
 */
package com.valretix.adutil.download;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.common.download.DownloadManagerPro;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.FileUtil;
import com.valretix.common.utils.IdsUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.MimeUtil;
import com.valretix.common.utils.ToastUtil;
import com.valretix.core.cache.CacheManager;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ApkDownloadService extends IntentService {

    private static final String TAG = "ValretixAds_ApkDownloadService";

    private DownloadManagerPro mDownloadManagerPro;
    /**
     * Static, so entries outlive each service instance; one map holds two kinds of keys, target
     * URLs and package names, both pointing at the same AdInfo.
     */
    private static Map<String, AdData.AdInfo> mDownloadMap = Collections.synchronizedMap(new HashMap<String, AdData.AdInfo>());

    private static final String SUFFIX_APK = ".apk";
    public static final String EXTRA_ADINFO = "extra_adinfo";
    public static final String EXTRA_AD_DATA = "extra_ad_data";
    /**
     * Prepended to the request description, ahead of the encoded AdInfo.
     */
    public static final String EXTRA_SCHEME = "[                                                                                                                                            ]";

    private Context mContext;

    public ApkDownloadService() {
        super(null);
    }

    public ApkDownloadService(String name) {
        super(name);
    }

    /**
     * 一次只会一个下载任务.
     *
     * @param intent {@link Intent}
     */
    @Override protected void onHandleIntent(@Nullable Intent intent) {
        // Get data of apk and deserialize.
        if (null == intent) {
            return;
        }

        AdData adData = intent.getParcelableExtra(EXTRA_AD_DATA);
        AdData.AdInfo adInfo = null;
        // The AdData extra wins when it has at least one AdInfo; only the first is downloaded and
        // the rest are ignored.
        if (null != adData && null != adData.getAdInfos() && adData.getAdInfos().size() != 0) {
            adInfo = adData.getAdInfos().get(0);
        } else {
            // Fallback path: without a usable AdData, a lone AdInfo with basic info must be
            // present, or the intent is dropped.
            adInfo = intent.getParcelableExtra(EXTRA_ADINFO);
            if (null == adInfo || null == adInfo.getBasicInfo()) {
                return;
            }
        }

        mContext = getApplicationContext();
        // The context and DownloadManagerPro are set per intent because every helper below reads
        // these fields.
        mDownloadManagerPro = new DownloadManagerPro(mContext);

        downloadApk(adInfo);
    }

    private void downloadApk(AdData.AdInfo adInfo) {
        AdData.BasicInfo basicInfo = adInfo.getBasicInfo();
        String apkPackageName = basicInfo.getPackageName();
        String targetUrl = basicInfo.getTargetUrl();

        // Both the URL and the package name are required; the package name drives the installed
        // check and serves as a map key.
        if (TextUtils.isEmpty(targetUrl)) {
            LogUtil.e(TAG, "adInfo targetUrl must be no null");
            return;
        }

        if (TextUtils.isEmpty(apkPackageName)) {
            LogUtil.e(TAG, "adInfo apkPackageName must be no null");
            return;
        }

        File fileDir = new File(ValretixAdsConfig.AD_APK_ROOT_PATH);
        // A plain file sitting at the directory path is removed so mkdirs can create the directory
        // in its place.
        if (fileDir.exists() && fileDir.isFile()) {
            fileDir.delete(); // delete file
        }

        if (!fileDir.exists()) {
            boolean isMkdir = fileDir.mkdirs();
            if (!isMkdir) {
                LogUtil.e(TAG, "Local cache directory is exists.");
                return;
            }
        }

        // if application is installed, not download it.
        if (ContextUtil.isApplicationInstalled(mContext, apkPackageName)) {
            LogUtil.d(TAG, apkPackageName + " is installed");
            return;
        }

        final String fullLocalPath = getLocalApkFilePathByUrl(targetUrl);
        final File localFile = new File(fullLocalPath);
        // If a valid APK is already on disk and the install call succeeds, no download is started.
        if (verifyAPKFile(adInfo, apkPackageName, targetUrl, fullLocalPath, localFile)) {
            return;
        }
        LogUtil.d(TAG, "Local apk local path --> " + fullLocalPath);
        LogUtil.d(TAG, "Local apk file is exists --> " + localFile.exists());
        // Protection duplicate download tasks
        Long downloadId = (Long) CacheManager.get().get(targetUrl);
        // An id above zero, stored by an earlier startDownload for this URL, is checked against
        // DownloadManager; e.g. id 7 with STATUS_RUNNING returns here, while STATUS_FAILED falls
        // to default and a new download is queued.
        if (null != downloadId && downloadId > 0) {
            int downloadStatus = mDownloadManagerPro.getStatusById(downloadId);
            LogUtil.i(TAG, "The download task of target url already exists: ID=" + downloadId
                    + ", Status=" + downloadStatus);
            switch (downloadStatus) {
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    // 该链接下载任务已经存在，不用再重复下载
                    return;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // 成功之后重新安装一次。以防止意外
                    if (verifyAPKFile(adInfo, apkPackageName, targetUrl, fullLocalPath, localFile)) {
                        return;
                    }
                    // Reached when the earlier download succeeded but the file did not verify or
                    // install, so the APK is downloaded again.
                    break;
                default:
                    break;
            }
        }
        // 只做一次正常下载
        try {
            // Any Throwable from building or enqueuing the request is only logged, so the intent
            // ends without a retry.
            startDownload(adInfo, targetUrl, fullLocalPath);
        } catch (Throwable e) {
            LogUtil.e(TAG, "Failed to download apk[url=" + targetUrl + "]." );
        }
    }

    /**
     * Returns true only when the local file exists, passes verifyApkAvailability, and
     * installPackage reports success; a missing or unusable file returns false, which tells the
     * caller to download.
     */
    private boolean verifyAPKFile(AdData.AdInfo adInfo, String apkPackageName,
            String targetUrl, String fullLocalPath, File localFile) {
        if (localFile.exists()) {
            LogUtil.d(TAG, "The app " + apkPackageName + " exist on sdcard.");
            // 判断安装包是否可用
            if (!ContextUtil.verifyApkAvailability(mContext, fullLocalPath)) {
                return false;
            }
            LogUtil.d(TAG, "The app " + apkPackageName + "'s apk file is enable.");
            AdData.AdInfo adInfo2Config = adInfo;
            // Prefers the AdInfo stored when the download started, so the install report carries
            // the same object as the start report.
            if (mDownloadMap.containsKey(targetUrl)) {
                // 避免重复申请内存，获取重复申请的对象。
                adInfo2Config = mDownloadMap.get(targetUrl);
            }
            if (ContextUtil.installPackage(mContext, localFile)) {
                // 上报
                AdxReportHelper.report(adInfo2Config, "43");
                return true;
            }
        }
        // 文件不存在，则继续通过DownloadManager下载
        return false;
    }

    /**
     * The local path is derived from the URL alone, so a repeated intent for the same URL checks
     * the same file.
     */
    private static String getLocalApkFilePathByUrl(String url) {
        return ValretixAdsConfig.AD_APK_ROOT_PATH + IdsUtil.getFileAllNameByUrl(url);
    }

    private void startDownload(AdData.AdInfo adInfo, String targetUrl, String fullLocalPath) {
        // 创建本地路径
        FileUtil.createOrExistsDir(ValretixAdsConfig.AD_APK_ROOT_PATH);

        File localFile = new File(fullLocalPath);

        // download request
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(targetUrl));
        // init request
        request.setDestinationUri(Uri.fromFile(localFile));

        // The ad name becomes the notification title.
        request.setTitle(adInfo.getBasicInfo().getAdName());
        // description contains full information of adInfo
        request.setMimeType(MimeUtil.getMimeTypeByUrl(targetUrl));
        // The full AdInfo is encoded into the description after the EXTRA_SCHEME prefix, so it is
        // stored with the download record.
        request.setDescription(EXTRA_SCHEME + adInfo.encode(null).toString());
        // Silent-download ads get a notification only once the download completes; other jump
        // types show one during the download and after it completes.
        if (AdData.JUMP_TYPE_SLIENT_DOWNLOAD != adInfo.getBasicInfo().getJumpType()) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        } else {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
        }

        // A network type of 1 limits the download to Wi-Fi; any other value limits it to mobile
        // data.
        if (1 == ContextUtil.getNetworkTypeInt(mContext)) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        } else {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE);
        }

        // enqueue download request
        long downloadId = mDownloadManagerPro.enqueue(request);
        // add to download map, under its url and under its package name.
        mDownloadMap.put(targetUrl, adInfo);
        // Also stored under the package name so getAdInfoByPackageName can find it.
        mDownloadMap.put(adInfo.getBasicInfo().getPackageName(), adInfo);
        // downloadApk reads this id back under the URL to avoid queuing a duplicate task.
        CacheManager.get().put(targetUrl, downloadId);

        LogUtil.d(TAG, "start download request id： " + downloadId + "   " + request);
        // toast
        makeToast(adInfo, 1);
        AdxReportHelper.report(adInfo, "41");
    }

    /** Get service temp data */
    public static AdData.AdInfo getAdInfoByPackageName(String apkPackageName) {
        // Returns null when no download for that package has been started in this process; this
        // class never removes entries.
        return mDownloadMap.get(apkPackageName);
    }

    /** toast tips to user */
    private void makeToast(AdData.AdInfo adInfo, int status) {
        // Status 1 shows the start message and 2 the in-progress one, and any other status shows
        // nothing; without an app name, the generic text is used.
        if (!TextUtils.isEmpty(adInfo.getExtraInfo().getAppName())) {
            if (status == 1) {
                ToastUtil.makeShortToast(mContext, "开始下载: " + adInfo.getExtraInfo().getAppName());
            } else if (status == 2) {
                ToastUtil.makeShortToast(mContext, "正在下载中: " + adInfo.getExtraInfo().getAppName());
            }
        } else {
            if (status == 1) {
                ToastUtil.makeShortToast(mContext, "开始下载...");
            } else if (status == 2) {
                ToastUtil.makeShortToast(mContext, "正在下载中...");
            }
        }
    }
}
