/*
 * Plays a locally cached video ad full screen, then shows a landing page, and reports each stage
 * of the ad to the DSP and the SDK. onCreate takes the first video ad from ADXConfigManager and
 * derives local paths from its URLs. It then sets the ad volume and builds three stacked layers:
 * video, landing page and an optional in-app browser. The video callbacks drive the rest: prepare
 * starts a progress poller and asks for the HTML template zip to be unpacked, and completion
 * grants the reward and opens the landing page. Buttons and the JavaScript bridge post message
 * codes to UIHandler, which runs replays, page loads and the final close on the main thread. The
 * flags mHtmlState and mPlayingPaused record which layer to return to after pauses and browser
 * visits.
 */
package com.valretix.adx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.VideoView;

import com.valretix.ValretixAdsConfig;
import com.valretix.adutil.download.ApkDownloadService;
import com.valretix.adutil.network.AdxReportHelper;
import com.valretix.adutil.network.ReportHelper;
import com.valretix.adutil.parser.AdData;
import com.valretix.adutil.parser.AdData.AdInfo;
import com.valretix.adutil.parser.AdData.BasicInfo;
import com.valretix.adx.config.ADXConfigManager;
import com.valretix.adx.listener.AdxAdShowListener;
import com.valretix.adx.listener.AdxJavaScriptListener;
import com.valretix.adx.utils.AudioHelper;
import com.valretix.adx.view.AdxJavaScriptInterface;
import com.valretix.common.utils.ContextUtil;
import com.valretix.common.utils.DensityUtil;
import com.valretix.common.utils.FileUtil;
import com.valretix.common.utils.IdsUtil;
import com.valretix.common.utils.LogUtil;
import com.valretix.common.utils.ResourceUtil;
import com.valretix.common.utils.StringUtil;
import com.valretix.common.utils.ThreadPoolExecutorManager;
import com.valretix.common.utils.ToastUtil;
import com.valretix.common.utils.ZipUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Acts as the click listener for every control it creates, and as the show listener whose
 * callbacks send the tracking reports.
 */
public class AdxVideoActivity extends Activity implements OnClickListener, AdxAdShowListener {

    private static final String TAG = "ValretixAds_AdxVideoActivity";
    public static final String EXTRA_DATA = "extra_data";
    public static final String EXTRA_BLOCK_ID = "extra_block_id";

    /**
     * Message codes sent through mHandler and dispatched in UIHandler.handleMessage; each value
     * must stay distinct or two actions would collide.
     */
    private static final int UPDATE_VIEW_REPLAY = 1; // 重播视频
    private static final int DECOMPRESS_ZIP = 2; // 解压落地页zip包
    private static final int HTML = 3; // html落地页
    private static final int CLOSE_AD_AND_FINISH_ACTIVITY = 4; // 关闭广告（落地页，视频）并关闭当前Activity
    private static final int WEBVIEW = 5; // 加载子页面
    private static final int PROGRESS_UPDATE = 6; // 更新播放进度
    private static final int HTML_WEBVIEW = 7; // 只是加载落地页网页

    /**
     * Stored as the mute button's view tag; voiceControl reads the tag to decide which way to
     * toggle, so the tag, not the icon, is the real state.
     */
    private static final String TAG_MUTE = "ON"; // 静音标识
    private static final String TAG_NON_MUTE = "OFF"; // 非静音标识
    private static final String NAME_HTML_INDEX = "index.html"; // zip包中html入口文件名称
    private static final String NAME_JS_BRIDGE_OBJECT = "ValretixNativeObject"; // html页面js调用的java对象名称
    private static final String COLOR_PROGRESS_BAR = "#3BB0A8"; // 视频播放进度条颜色

    /**
     * Volume levels passed to AudioHelper.setVoice100; the ad volume is also the fallback when no
     * earlier ad volume was saved.
     */
    private static final int DEFAULT_AD_VOLUME = 40; // 广告默认音量
    private static final int DEFAULT_MUTE_VOLUME = 0; // 广告静音音量
    private static final int DEFAULT_CLOSE_BUTTON_SIZE = 28; // 关闭按钮默认大小, 单位dp
    private static final int DEFAULT_BUTTON_SIZE = 32; // 按钮默认大小, 单位dp
    private static final int DEFAULT_BUTTON_MARGIN = 8; // 按钮默认外边距, 单位dp

    /**
     * View ids compared in onClick's switch; the URL edit text and back button ids are also
     * anchors for the browser WebView's BELOW/ABOVE rules, so they must be set before layout.
     */
    private static final int ID_VIDEO_CLOSE_BUTTON = 6226433; // 视频关闭按钮ID
    private static final int ID_AD_DOWNLOAD_BUTTON = 6226434; // 下载按钮ID
    private static final int ID_AD_VOLUME_BUTTON = 6226435; // 静音按钮ID
    private static final int ID_AD_REPLAY_BUTTON = 6226436; // 重播按钮ID
    private static final int ID_AD_CLOSE_BUTTON = 6226437; // 落地页关闭按钮ID
    private static final int ID_PLAYING_PROGRESS_BAR = 6226438; // 视频播放进度条ID
    private static final int ID_DOWNLOAD_BAR = 6226439; // 下载提示条ID
    private static final int ID_URL_EDIT_TEXT = 6226440; // DIY浏览器地址栏ID
    private static final int ID_URL_BACK_BUTTON = 6226441; // DIY浏览器返回按钮ID

    // Views
    private RelativeLayout mVideoViewLayout; // 视频播放区域, 最底层
    /**
     * Added to the root FrameLayout after the video layer, so it covers the video whenever it is
     * visible.
     */
    private RelativeLayout mLoadingViewLayout; // 落地页区域，第二层
    /**
     * Only built for the DIY-browser jump type; otherwise it stays null, which is why every use is
     * null-checked.
     */
    private RelativeLayout mDiyBrowserLayout; // 自制浏览器，最上层, 折叠
    /**
     * Transparent overlay that holds the native close and replay buttons; it exists only for
     * non-zip landing pages.
     */
    private RelativeLayout mBtnControlParentView;

    private VideoView mVideoView;
    private WebView mWvLandingPage;
    private WebView mWvBrowser;
    /**
     * Exposed to landing-page scripts under NAME_JS_BRIDGE_OBJECT; it forwards page calls to
     * HtmlJavascriptListener.
     */
    private AdxJavaScriptInterface landingPageJSBridgeObject; // 落地页html与Android通信实现类
    private ProgressBar mProgressBar;

    /**
     * Written by the polling worker thread and read on the main thread when PROGRESS_UPDATE
     * arrives; the value is in milliseconds, as MediaPlayer reports it.
     */
    private int mCurrentPosition; // 当前视频广告播放进度
    /**
     * Saved in onPause and used by onResume to seek back to where the user left.
     */
    private int mPositionWhenPause; // 暂停时的播放进度
    /**
     * Set from getDuration in onPrepared; it is also the poller's upper bound on position.
     */
    private int mMaxDuration; // 广告最大播放时长
    /**
     * Volatile because the main thread sets it (completion, onPause) while the worker loop in
     * updatePlayProgress reads it to decide when to exit.
     */
    private volatile boolean stopPlaying = false; // 结束进度更新线程

    // Data
    private AdData mAdData;
    private AdInfo mAdInfo;

    // State
    private boolean mHtmlState = false; // 落地页展示和广告播放状态切换
    /**
     * Set when playback is interrupted by the DIY browser, the data-usage dialog or onPause; the
     * browser back button uses it to decide where to return.
     */
    private boolean mPlayingPaused = false; // 视频播放状态
    /**
     * Once set by replay() it is never cleared, so every later start counts as a replay in
     * playVideo.
     */
    private boolean mReplay = false; // 重播操作
    private boolean mReplayReward = false; // 重播操作是否奖励的标识
    private AudioHelper mAudioHelper;
    /**
     * Captured before the ad changes the volume; it is written back on close and on play failure.
     */
    private int mSavedSystemMusicVolume = 0; // 系统默认音乐音量，作用：关闭广告时恢复
    /**
     * A value of -1 means nothing is saved yet; voiceControl treats any value at or below zero as
     * "use DEFAULT_AD_VOLUME".
     */
    private int mSavedAdVolume = -1; // 广告音乐声量
    /**
     * Never reassigned in this class, so the ad always starts muted and the mute button starts in
     * the muted state.
     */
    private boolean mutePlay = true;

    /**
     * Returns the activity itself, so views, dialogs and helpers are tied to this activity's
     * lifecycle.
     */
    private Context getContext() {
        return this;
    }

    /**
     * ====================================================================================== 循环执行
     */
    private UIHandler mHandler;

    /**
     * ====================================================================================== 数据源
     */
    private String mBlockId; // 广告position id
    /**
     * Only the file name at the end of this URL is used, to locate the cached copy; the video is
     * never streamed from it.
     */
    private String mVideoUrl; // 广告视频URL地址
    private String mVideoName; // 广告视频名称
    /**
     * The video must already be stored at this path; playVideo reads only from here.
     */
    private String mVideoLocalPath; // 广告视频本地存放路径
    /**
     * Holds either a zip template URL, an http(s) page URL or raw HTML markup; completion and
     * closeVideoView route on its form.
     */
    private String mHtmlTemplateUrl; // 自定义html模板URL
    private String mHtmlTemplateZipName; // 自定义html模板包名
    private String mHtmlTemplateZipFullName; // 自定义html模板包完整名
    private String mHtmlTemplateFolderLocalPath;
    /**
     * decompressZip unpacks the file at this path into mHtmlTemplateFolderLocalPath, where
     * loadHtml later looks for index.html.
     */
    private String mHtmlTemplateZipLocalPath; // zip包本地存放路径
    /**
     * Starts true and is recomputed in checkParams from the URL's format and whether the zip is
     * present on disk.
     */
    private boolean isHtmlTemplateValid = true; // 模板是否有效

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title removal must come before setContentView, which is called later in initViews;
        // otherwise requestWindowFeature throws.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Created first so that every later callback and click can post to it; it is bound to the
        // main thread's looper because onCreate runs there.
        mHandler = new UIHandler(this);
        // On failure checkParams has already called onPlayFailed, which finishes the activity;
        // returning skips audio and view setup, so mAudioHelper stays null.
        if (!checkParams())
            return;
        initAudioModule();
        initViews();
    }

    /**
     * Loads the cached video ad and fills all path fields; it returns false after reporting
     * failure when there is no ad or the ad lacks basic or extra info.
     */
    private boolean checkParams() {
        mBlockId = getIntent().getStringExtra(EXTRA_BLOCK_ID);
        AdData data = ADXConfigManager.getInstance().getConfigData(AdData.AD_TYPE_VIDEO);
        if (null != data && null != data.getAdInfos() && !data.getAdInfos().isEmpty()) {
            mAdData = data;
            // Only the first ad in the list is ever shown; any others are ignored.
            mAdInfo = data.getAdInfos().get(0);
            if (mAdInfo == null || mAdInfo.getBasicInfo() == null
                    || mAdInfo.getExtraInfo() == null) {
                onPlayFailed(null);
                return false;
            }
            mVideoUrl = mAdInfo.getExtraInfo().getVideoUrl(); // 广告视频URL地址
            // Takes the text after the last slash, e.g. ".../media/ad1.mp4" gives index just past
            // the slash and name "ad1.mp4"; with no slash, lastIndexOf gives -1, so index is 0 and
            // the whole URL becomes the name.
            int index = mVideoUrl.lastIndexOf('/') + 1;
            mVideoName = mVideoUrl.substring(index); // 广告视频名称
            mVideoLocalPath = ValretixAdsConfig.AD_VIDEO_ROOT_PATH + mVideoName; // 广告视频本地存放路径
            mHtmlTemplateUrl = mAdInfo.getExtraInfo().getHtmlUrl();
            mHtmlTemplateZipFullName = IdsUtil.getFileAllNameByUrl(mHtmlTemplateUrl);
            mHtmlTemplateZipName = IdsUtil.getFileNameByUrl(mHtmlTemplateUrl);
            // The zip path and the unpack folder share a root but use two different names from
            // IdsUtil, so the archive and its contents never clash.
            mHtmlTemplateZipLocalPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + mHtmlTemplateZipFullName;
            mHtmlTemplateFolderLocalPath = ValretixAdsConfig.AD_HTML_ROOT_PATH + mHtmlTemplateZipName;
            File htmlZip = new File(mHtmlTemplateZipLocalPath);
            // True only when the template URL's format is "zip" (any case) and the archive already
            // exists locally.
            isHtmlTemplateValid = "zip".equalsIgnoreCase(IdsUtil.getFileFormat(mHtmlTemplateUrl)) && htmlZip.exists();
        } else {
            onPlayFailed(null);
            return false;
        }
        return true;
    }

    /**
     * 初始音频模块
     */
    private void initAudioModule() {
        // Reads the current music volume before changing it, so the user's own level can be
        // restored when the ad ends.
        mAudioHelper = new AudioHelper(getContext());
        mSavedSystemMusicVolume = mAudioHelper.get100CurrentVolume();
        LogUtil.d(
                TAG,
                "System music volume : " + mSavedSystemMusicVolume);
        // With mutePlay fixed at true, the ad always begins at DEFAULT_MUTE_VOLUME.
        if (mutePlay)
            mAudioHelper.setVoice100(DEFAULT_MUTE_VOLUME);
        else
            mAudioHelper.setVoice100(DEFAULT_AD_VOLUME);
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        // Layers are added bottom to top (video, landing page, browser), and playback starts only
        // after all views exist, because playVideo touches every layer.
        FrameLayout mRootFrameLayout = new FrameLayout(this);
        mRootFrameLayout.setFocusable(true);
        mRootFrameLayout.requestFocus(View.FOCUS_DOWN);
        mRootFrameLayout.setBackgroundColor(Color.BLACK);
        this.setContentView(mRootFrameLayout);
        initVideoView(mRootFrameLayout);
        initLoadingView(mRootFrameLayout);
        initDiyBrowserView(mRootFrameLayout);
        playVideo();
    }

    /**
     * 初始化视频播放区域
     */
    @SuppressWarnings("deprecation")
    private void initVideoView(ViewGroup root) {
        // Builds the video layer with its optional close, download, mute and progress controls;
        // each control appears only when the ad's extra info enables it.
        mVideoViewLayout = new RelativeLayout(getContext());
        root.addView(mVideoViewLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mVideoView = new VideoView(this);
        // The error listener only logs; returning true marks the error as handled, so VideoView
        // shows no default error dialog and the ad stays on screen.
        mVideoView.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                String msg;
                LogUtil.e(TAG, "Video play error, what=" + what + ", extra=" + extra);
                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    msg = "" + extra;
                    LogUtil.v(TAG, "Media Error, Server Died " + msg);
                } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                    msg = "" + extra;
                    // The extra code only selects a log message; it changes no state.
                    if (extra == -1004) {
                        msg = "文件不存在或错误，或网络不可访问";
                    } else if (extra == -110) {
                        msg = "网络超时";
                    }
                    LogUtil.v(TAG, "Media Error, Error Unknown " + msg);
                }
                return true;
            }
        });
        mVideoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The duration is valid only after preparation; it becomes the progress bar's
                // maximum in milliseconds.
                mMaxDuration = mVideoView.getDuration();
                LogUtil.d(TAG, "Video on prepared : " + mMaxDuration);
                // Cleared here because onPause and completion set it, and the poller started next
                // would otherwise exit at once after a replay or resume.
                stopPlaying = false;
                if (mProgressBar != null) {
                    mProgressBar.setMax(mMaxDuration);
                    mProgressBar.setProgress(mCurrentPosition);
                }
                updatePlayProgress();
                // Unpacking is posted on every prepare, including replays, and runs on the main
                // thread; the template is therefore ready long before completion needs it.
                Message.obtain(mHandler, DECOMPRESS_ZIP).sendToTarget();
            }
        });
        mVideoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Stops the poller before reporting, so no progress updates come after the video
                // ends.
                stopPlaying = true;
                // Reward is reported before the end event; both come before the landing page is
                // requested.
                onVideoReward(mAdInfo);
                onVideoOver(mAdInfo);
	            Message message;
	            if (TextUtils.isEmpty(mHtmlTemplateUrl) || mHtmlTemplateUrl.endsWith(".zip")) {
		            message = Message.obtain(mHandler, HTML);
	            } else {
		            message = Message.obtain(mHandler, HTML_WEBVIEW);
	            }
                message.sendToTarget();
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mVideoViewLayout.addView(mVideoView, params);
        // Close button at the top left; tapping it skips to the landing page without the reward
        // and end reports that completion sends.
        if (mAdInfo.getExtraInfo().isShowCloseButton()) {
            ImageView videoCloseButton = new ImageView(getContext());
            videoCloseButton.setId(ID_VIDEO_CLOSE_BUTTON);
            videoCloseButton.requestFocus();
            videoCloseButton.setImageDrawable(ResourceUtil.getDrawableResource(getContext(),
                    "adx_close.png"));
            LayoutParams paramsCloseBtn = new LayoutParams(DensityUtil.dip2px(getContext(),
                    DEFAULT_CLOSE_BUTTON_SIZE), DensityUtil.dip2px(getContext(),
                    DEFAULT_CLOSE_BUTTON_SIZE));
            paramsCloseBtn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsCloseBtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            paramsCloseBtn.topMargin = DensityUtil.dip2px(getContext(), DEFAULT_BUTTON_MARGIN);
            paramsCloseBtn.leftMargin = DensityUtil.dip2px(getContext(), DEFAULT_BUTTON_MARGIN);
            videoCloseButton.setVisibility(View.VISIBLE);
            videoCloseButton.setOnClickListener(this);
            mVideoViewLayout.addView(videoCloseButton, paramsCloseBtn);
        }

        // Download button at the bottom left; its click is handled the same way as a tap on the
        // landing-page overlay.
        if (mAdInfo.getExtraInfo().isShowDownloadButton()) {
            ImageView adDownloadButton = new ImageView(getContext());
            adDownloadButton.setId(ID_AD_DOWNLOAD_BUTTON);
            adDownloadButton.requestFocus();
            adDownloadButton.setImageDrawable(ResourceUtil.getDrawableResource(getContext(),
                    "adx_download_button.png"));
            LayoutParams downloadBtnParams = new LayoutParams(DensityUtil.dip2px(getContext(),
                    DEFAULT_BUTTON_SIZE), DensityUtil.dip2px(getContext(), DEFAULT_BUTTON_SIZE));
            downloadBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            downloadBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            downloadBtnParams.leftMargin = DensityUtil.dip2px(getContext(), DEFAULT_BUTTON_MARGIN);
            downloadBtnParams.bottomMargin = DensityUtil.dip2px(getContext(), DEFAULT_BUTTON_MARGIN);
            adDownloadButton.setVisibility(View.VISIBLE);
            adDownloadButton.setOnClickListener(AdxVideoActivity.this);
            mVideoViewLayout.addView(adDownloadButton, downloadBtnParams);
        }
        // Mute toggle at the bottom right; its tag, set below, tells voiceControl which way the
        // next tap goes.
        if (mAdInfo.getExtraInfo().isShowMuteButton()) {
            ImageView adMuteButton = new ImageView(getContext());
            adMuteButton.setId(ID_AD_VOLUME_BUTTON);
            adMuteButton.setOnClickListener(this);
            adMuteButton.requestFocus();
            LayoutParams muteBtnParams = new LayoutParams(DensityUtil.dip2px(getContext(),
                    DEFAULT_BUTTON_SIZE), DensityUtil.dip2px(getContext(), DEFAULT_BUTTON_SIZE));
            muteBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            muteBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            muteBtnParams.rightMargin = DensityUtil.dip2px(getContext(), DEFAULT_BUTTON_MARGIN);
            muteBtnParams.bottomMargin = DensityUtil.dip2px(getContext(), DEFAULT_BUTTON_MARGIN);
            mVideoViewLayout.addView(adMuteButton, muteBtnParams);
            // Because playback starts muted, the button shows the muted icon and the first tap
            // unmutes.
            if (mutePlay) {
                adMuteButton.setTag(TAG_MUTE);
                adMuteButton.setImageDrawable(ResourceUtil.getDrawableResource(getContext(),
                        "adx_mute_on.png"));
            } else {
                if (DEFAULT_MUTE_VOLUME == mSavedSystemMusicVolume) {
                    adMuteButton.setTag(TAG_MUTE); // 点击后不静音
                    adMuteButton.setImageDrawable(ResourceUtil.getDrawableResource(getContext(),
                            "adx_mute_on.png"));
                } else {
                    adMuteButton.setTag(TAG_MUTE);
                    adMuteButton.setImageDrawable(ResourceUtil.getDrawableResource(getContext(),
                            "adx_mute_off.png"));
                }
            }
        }
        // A 2 dp strip along the bottom; the ClipDrawable shows the colour from the left in
        // proportion to progress/max, e.g. 15000 of 30000 ms fills half the width.
        if (mAdInfo.getExtraInfo().isShowProgressButton()) {
            mProgressBar = new ProgressBar(this, null,
                    android.R.attr.progressBarStyleHorizontal);
            int color = Color.parseColor(COLOR_PROGRESS_BAR);
            ColorDrawable colorDrawable = new ColorDrawable(color);
            ClipDrawable clipDrawable = new ClipDrawable(colorDrawable,
                    Gravity.LEFT, ClipDrawable.HORIZONTAL);
            mProgressBar.setId(ID_PLAYING_PROGRESS_BAR);
            mProgressBar.setBackgroundColor(Color.TRANSPARENT);
            mProgressBar.setProgressDrawable(clipDrawable);
            LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px
                    (getContext(), 2));
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mVideoViewLayout.addView(mProgressBar, progressParams);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    private void initLoadingView(ViewGroup root) {
        // The white landing-page layer starts hidden (see the end of this method) and becomes
        // visible only from loadHtml or loadLandingPage.
        mLoadingViewLayout = new RelativeLayout(getContext());
        mLoadingViewLayout.setBackgroundColor(Color.WHITE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(mLoadingViewLayout, params);
        mWvLandingPage = new WebView(this);
        mWvLandingPage.requestFocus();
	    // JavaScript must be on for the page to call the bridge and for loadHtml's replayButton()
	    // call after load.
	    mWvLandingPage.getSettings().setJavaScriptEnabled(true);
	    mWvLandingPage.getSettings().setSupportZoom(true);
	    mWvLandingPage.getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
	    mWvLandingPage.getSettings().setLoadWithOverviewMode(true);
	    mWvLandingPage.getSettings().setUseWideViewPort(true);
        mLoadingViewLayout.addView(mWvLandingPage, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // js桥接java对象
        landingPageJSBridgeObject = new AdxJavaScriptInterface(new HtmlJavascriptListener());
        // Page scripts reach HtmlJavascriptListener through this name; renaming it breaks every
        // template that calls it.
        mWvLandingPage.addJavascriptInterface(landingPageJSBridgeObject, NAME_JS_BRIDGE_OBJECT);

	    // Native replay and close buttons are added only for URL or inline-HTML pages; zip
	    // templates get none, and their replay and close go through the JS bridge.
	    if (!TextUtils.isEmpty(mHtmlTemplateUrl) && !mHtmlTemplateUrl.endsWith(".zip")) {
		    mBtnControlParentView = new RelativeLayout(this);
		    mBtnControlParentView.setId(ID_DOWNLOAD_BAR);
		    mBtnControlParentView.setBackgroundColor(Color.TRANSPARENT);
		    // The overlay fills the layer and is clickable, so a tap anywhere outside the two
		    // buttons is handled as an ad click with the ID_DOWNLOAD_BAR id.
		    mBtnControlParentView.setOnClickListener(this);

		    LayoutParams downBarParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				    LayoutParams.MATCH_PARENT);
		    mLoadingViewLayout.addView(mBtnControlParentView, downBarParams);
		    // One 8 dp margin, converted to pixels, is shared by both overlay buttons.
		    int blurriness = DensityUtil.dip2px(this, DEFAULT_BUTTON_MARGIN);
		    ImageView mAdHtmlCloseButton = new ImageView(getContext());
		    mAdHtmlCloseButton.setId(ID_AD_CLOSE_BUTTON);
		    mAdHtmlCloseButton.requestFocus();
		    mAdHtmlCloseButton.setImageDrawable(ResourceUtil.getDrawableResource(getContext(),
				    "adx_close.png"));
		    LayoutParams paramsAd = new LayoutParams(DensityUtil.dip2px(getContext(),
				    DEFAULT_CLOSE_BUTTON_SIZE), DensityUtil.dip2px(getContext(),
				    DEFAULT_CLOSE_BUTTON_SIZE));
		    // Close sits at the top right here, unlike the video close button at the top left.
		    paramsAd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    paramsAd.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    paramsAd.setMargins(blurriness, blurriness, blurriness, blurriness);
		    mAdHtmlCloseButton.setVisibility(View.VISIBLE);
		    mAdHtmlCloseButton.setOnClickListener(AdxVideoActivity.this);
		    mBtnControlParentView.addView(mAdHtmlCloseButton, paramsAd);

		    ImageView mReplayButton = new ImageView(getContext());
		    mReplayButton.setId(ID_AD_REPLAY_BUTTON);
		    mReplayButton.requestFocus();
		    mReplayButton
				    .setImageDrawable(ResourceUtil.getDrawableResource(getContext(),
						    "adx_replay_button_down_minimal.png"));
		    LayoutParams replayButtonParams = new LayoutParams(
				    DensityUtil.dip2px(getContext(),
						    DEFAULT_BUTTON_SIZE), DensityUtil.dip2px(getContext(),
				    DEFAULT_BUTTON_SIZE));
		    // Replay sits at the top left, opposite the close button.
		    replayButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    replayButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    replayButtonParams.setMargins(blurriness, blurriness, blurriness, blurriness);
		    mReplayButton.setVisibility(View.VISIBLE);
		    mReplayButton.setOnClickListener(AdxVideoActivity.this);
		    mBtnControlParentView.addView(mReplayButton, replayButtonParams);

	    }
	    mLoadingViewLayout.setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
    private void initDiyBrowserView(ViewGroup root) {
        // The browser layer is built only for the DIY jump type; otherwise mDiyBrowserLayout and
        // mWvBrowser stay null.
        if (AdData.JUMP_TYPE_DIY_BROWSER != mAdInfo.getBasicInfo().getJumpType()) {
            return;
        }
        mDiyBrowserLayout = new RelativeLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(mDiyBrowserLayout, params);
        mDiyBrowserLayout.setBackgroundColor(Color.WHITE);
        mWvBrowser = new WebView(this);
        mWvBrowser.requestFocus();
        // 缩放操作
	    mWvBrowser.getSettings().setSupportZoom(true);
	    mWvBrowser.getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
	    mWvBrowser.getSettings().setLoadWithOverviewMode(true);
	    mWvBrowser.getSettings().setUseWideViewPort(true);
	    mWvBrowser.getSettings().setJavaScriptEnabled(true);
	    // DOM storage is enabled in addition to the landing page's settings, since this WebView
	    // loads arbitrary target pages.
	    mWvBrowser.getSettings().setDomStorageEnabled(true);
        mWvBrowser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Non-http(s) links are handed to the system through ACTION_VIEW; a link that no
                // installed app can handle is consumed silently by returning true.
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW",
                                Uri.parse(url));
                        if (null == intent.resolveActivity(getPackageManager())) {
                            return true;
                        }
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Returning false lets the WebView try the link itself when starting the
                        // intent throws.
                        return false;
                    }
                }
                // http(s) links load in the same WebView, so navigation stays inside the ad.
                view.loadUrl(url);
                return true;
            }
        });
        LayoutParams webviewParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The WebView sits between the address bar at the top and the back button at the bottom,
        // placed by their ids.
        webviewParams.addRule(RelativeLayout.BELOW, ID_URL_EDIT_TEXT);
        webviewParams.addRule(RelativeLayout.ABOVE, ID_URL_BACK_BUTTON);
        mDiyBrowserLayout.addView(mWvBrowser, webviewParams);
        EditText mUrlEdit = new EditText(this);
        mUrlEdit.setId(ID_URL_EDIT_TEXT);
        LayoutParams textParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The address bar starts with the ad's target URL; it is shown only and is not used to
        // navigate.
        mUrlEdit.setText(mAdInfo.getBasicInfo().getTargetUrl());
        mUrlEdit.setTextColor(Color.BLACK);
        mDiyBrowserLayout.addView(mUrlEdit, textParams);
        Button btnBack = new Button(this);
        btnBack.setId(ID_URL_BACK_BUTTON);
        btnBack.setText("返回");
        LayoutParams btnBackParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        btnBackParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The back button's click (ID_URL_BACK_BUTTON) hides the browser and restores the previous
        // layer.
        btnBack.setOnClickListener(this);
        mDiyBrowserLayout.addView(btnBack, btnBackParams);
        mDiyBrowserLayout.setVisibility(View.GONE);
    }

    /**
     * 播放视频广告
     */
    public void playVideo() {
        // Starts or restarts playback from the local file and sends either the start or the replay
        // report; replay() also arrives here via UPDATE_VIEW_REPLAY.
        LogUtil.d(TAG, "playVideo--->");
        // Forces the video layer to be the only visible one, so a replay from the landing page
        // hides the page.
        mVideoViewLayout.setVisibility(View.VISIBLE);
        if (mLoadingViewLayout != null)
            mLoadingViewLayout.setVisibility(View.GONE);
        if (mDiyBrowserLayout != null)
            mDiyBrowserLayout.setVisibility(View.GONE);
        try {
            // 播放本地文件
            mVideoView.setVideoPath(mVideoLocalPath);
            mVideoView.start();
        } catch (Exception e) {
            e.printStackTrace();
            onPlayFailed(mAdInfo);
            return;
        }
        // Because mReplay is never reset, a start after any replay is reported as a replay rather
        // than a start.
        if (mReplay) { // 重播
            onVideoReview(mAdInfo);
        } else {
            onVideoStart(mAdInfo);
        }
    }

    /**
     * A pool thread checks every 200 ms and posts PROGRESS_UPDATE to the main thread; a 15000 ms
     * video gives about 75 updates. It exits when stopPlaying is set or the position passes the
     * duration.
     */
    private void updatePlayProgress() {
        ThreadPoolExecutorManager.getInstance().getGeneralExecutor()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        while (!stopPlaying && mCurrentPosition <= mMaxDuration) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The position is read only while playing, so a paused video sends no
                            // updates but the loop keeps waiting.
                            if (mVideoView.isPlaying()) {
                                mCurrentPosition = mVideoView.getCurrentPosition();
                                mHandler.sendEmptyMessage(PROGRESS_UPDATE);
                            }
                        }

                    }
                });
    }

    /**
     * 重播
     */
    private void replay() {
        // Replay is posted through the handler rather than called directly, because the JS bridge
        // calls it off the main thread and playVideo changes views.
        mPlayingPaused = false;
        mReplay = true;
        mReplayReward = true;
        mHtmlState = false;
        postAdEvent(UPDATE_VIEW_REPLAY);
    }

    /**
     * 展示落地页html
     */
    @SuppressLint("AddJavascriptInterface")
    private void loadHtml() {
        // Shows the unpacked zip template: it finds the first file named index.html under the
        // template folder and loads it from disk.
        if (null == mWvLandingPage) {
            LogUtil.d(TAG, "webview landing page is null");
            return;
        }
        try {
            File file = new File(mHtmlTemplateFolderLocalPath);
            File indexHtml = null;
            List<File> files = FileUtil.listFilesInDir(file, true);
            // An empty or missing folder counts as a play failure and ends the activity.
            if (null == files || files.size() < 1) {
                onPlayFailed(mAdInfo);
                finish();
                return;
            }
            for (int i = 0; i < files.size(); i++)
                if (NAME_HTML_INDEX.equals(files.get(i).getName())) {
                    indexHtml = files.get(i);
                    break;
                }
            if (null != indexHtml && indexHtml.exists()) {
                mWvLandingPage.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        LogUtil.d(TAG, "load javascript: replayButton");
                        mWvLandingPage.loadUrl("javascript:replayButton()"); // 页面加载完成后调用js函数
                    }
                });
                mWvLandingPage.loadUrl("file://" + indexHtml.getPath());
                mLoadingViewLayout.setVisibility(View.VISIBLE);
                mVideoViewLayout.setVisibility(View.GONE);
                if (mDiyBrowserLayout != null)
                    mDiyBrowserLayout.setVisibility(View.GONE);
                // Marks the landing page as active, so onResume no longer restarts the video.
                mHtmlState = true;
                onHtmlStart(mAdInfo);
            } else {
                LogUtil.e(TAG, "lost index html");
                // A missing index.html closes the ad through the normal close path, so the end
                // report and volume restore still happen.
                postAdEvent(CLOSE_AD_AND_FINISH_ACTIVITY);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHtmlState = false;
            postAdEvent(CLOSE_AD_AND_FINISH_ACTIVITY);
        }
    }

    /**
     * 加载落地页数据
     */
    private void loadLandingPage() {
        if (TextUtils.isEmpty(mHtmlTemplateUrl) && mHtmlTemplateUrl.endsWith(".zip")) {
            mHtmlState = false;
            postAdEvent(CLOSE_AD_AND_FINISH_ACTIVITY);
        } else {
            // Values starting with http: or https: load as a page; any other value is treated as
            // the HTML markup itself.
            if (mHtmlTemplateUrl.startsWith("http:") || mHtmlTemplateUrl.startsWith("https:")) {
                mWvLandingPage.loadUrl(mHtmlTemplateUrl);
                mHtmlState = true;
                mVideoViewLayout.setVisibility(View.GONE);
                mLoadingViewLayout.setVisibility(View.VISIBLE);
                if (mDiyBrowserLayout != null)
                    mDiyBrowserLayout.setVisibility(View.GONE);
            } else { // html 模板内容
                // Inline markup is loaded with a null base URL, so the page has no origin to
                // resolve relative links against.
                mWvLandingPage.loadDataWithBaseURL(null, mHtmlTemplateUrl, "text/html",
                        "UTF-8", null);
                mHtmlState = true;
                mVideoViewLayout.setVisibility(View.GONE);
                mLoadingViewLayout.setVisibility(View.VISIBLE);
                if (mDiyBrowserLayout != null)
                    mDiyBrowserLayout.setVisibility(View.GONE);
            }
            // Both branches end here, so the start hook runs whichever form the page took.
            onHtmlStart(mAdInfo);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "桌面切回继续播放：" + mPositionWhenPause);
        if (!mHtmlState && mVideoView != null && !mVideoView.isPlaying()) {
            mPlayingPaused = false;
            if (mProgressBar != null)
                mProgressBar.setProgress(mPositionWhenPause);
            mVideoView.start();
            mVideoView.seekTo(mPositionWhenPause);
        }
    }

    @Override
    protected void onPause() {
        // Saves the position and stops the poller before stopPlayback releases the player, so
        // onResume can continue from the same point.
        super.onPause();
        if (mVideoView.isPlaying()) {
            int pos = mVideoView.getCurrentPosition();
            LogUtil.d(TAG, "暂停，视频被遮挡, 当前播放进度为 : " + pos);
            mPlayingPaused = true;
            stopPlaying = true;
            mPositionWhenPause = pos;
            // stopPlayback tears down the media player; resuming needs the later start and seekTo
            // in onResume.
            mVideoView.stopPlayback();
        } else {
            LogUtil.d(TAG, "暂停，视频被遮挡, 视频没有就绪或失败");
        }
    }

    /**
     * Left empty so the back key does nothing; the ad can only be left through its own close
     * controls.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_VIDEO_CLOSE_BUTTON:
                closeVideoView((ImageView) v);
                break;
            case ID_AD_REPLAY_BUTTON:
                replay();
                break;
            case ID_AD_CLOSE_BUTTON:
                postAdEvent(CLOSE_AD_AND_FINISH_ACTIVITY);
                break;
            case ID_AD_DOWNLOAD_BUTTON:
            // Both the video download button and the landing-page overlay run the click action and
            // then the click reports.
            case ID_DOWNLOAD_BAR:
                onAdClick(false);
                onVideoClick(mAdInfo);
                break;
            case ID_URL_BACK_BUTTON:
                // Returns to the layer that was showing before the DIY browser opened: video if
                // mHtmlState is false, landing page otherwise.
                if (mPlayingPaused && !mHtmlState) { // 回到视频播放界面
                    mVideoView.start();
                    mPlayingPaused = false;
                    mVideoViewLayout.setVisibility(View.VISIBLE);
	                mLoadingViewLayout.setVisibility(View.GONE);
                } else if (mPlayingPaused && mHtmlState) { // 回到落地页界面
                    mPlayingPaused = false;
                    mLoadingViewLayout.setVisibility(View.VISIBLE);
                }
                if (mDiyBrowserLayout != null)
                    mDiyBrowserLayout.setVisibility(View.GONE); // 隐藏DIY浏览器界面
                break;
            case ID_AD_VOLUME_BUTTON:
                voiceControl((ImageView)v);
                break;
        }
    }

	/**
	 * 音量控制
	 */
	private void voiceControl(ImageView view) {
		// Flips between the two tag values; unmuting restores the last saved ad volume, and muting
		// first records the current volume.
		if (TAG_MUTE.equals(view.getTag())) { // 设置非静音
			view.setTag(TAG_NON_MUTE);
			view.setImageDrawable(ResourceUtil.getDrawableResource(getContext(),
					"adx_mute_off.png"));
			// When no ad volume has been saved (-1) or it was saved as 0, DEFAULT_AD_VOLUME is
			// used instead.
			if (mSavedAdVolume <= 0)
				mSavedAdVolume = DEFAULT_AD_VOLUME;
			mAudioHelper.setVoice100(mSavedAdVolume);
			LogUtil.d(TAG, "Video ad music volume : "
					+ mSavedAdVolume);
		} else if (TAG_NON_MUTE.equals(view.getTag())) {
			view.setTag(TAG_MUTE); // 设置静音
			view.setImageDrawable(ResourceUtil.getDrawableResource(getContext(),
					"adx_mute_on.png"));
			// Saving before muting lets the next unmute return to the level the user had set.
			mSavedAdVolume = mAudioHelper.get100CurrentVolume();
			mAudioHelper.setVoice100(DEFAULT_MUTE_VOLUME);
			LogUtil.d(TAG, "Video ad saved music volume : "
					+ mSavedAdVolume);
		}
	}

    /**
     * Chooses the click action in order: a deep link when the target package is installed, then
     * the target URL handled by jump type, and otherwise only a warning log.
     */
    private void onAdClick(boolean forJs) {
        BasicInfo basicInfo = mAdInfo.getBasicInfo();
        String deepLinkUrl = basicInfo.getDeepLink();
        String targetUrl = basicInfo.getTargetUrl();
        int jumpType = basicInfo.getJumpType();
        LogUtil.i(TAG, "video jumpType: " + jumpType);
        if (!TextUtils.isEmpty(deepLinkUrl) && !TextUtils.isEmpty(basicInfo
                .getPackageName()) && ContextUtil
                .isApplicationInstalled(getContext(), basicInfo.getPackageName())) {
            LogUtil.d(TAG, "deepLinkUri --> " + deepLinkUrl);
            try {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(deepLinkUrl));
                // NEW_TASK starts the deep-linked app in its own task, apart from this ad
                // activity.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            } catch (Exception e) {
                LogUtil.e(TAG, "not found support this protocol:"
                        + deepLinkUrl);
                e.printStackTrace();
            }
            // The ad closes even when the deep link fails to start.
            postAdEvent(CLOSE_AD_AND_FINISH_ACTIVITY);
        } else if (!StringUtil.isEmpty(targetUrl)) {
            LogUtil.d(TAG, "onClick targetUrl --> " + targetUrl);
			// Both download jump types start the download and keep the ad open; all other jump
			// types either close it or switch to the browser.
			if (AdData.JUMP_TYPE_SLIENT_DOWNLOAD == jumpType || AdData.JUMP_TYPE_NOTIFICATION == jumpType) {
				startDownloadApk(targetUrl);
			} else if (AdData.JUMP_TYPE_APP_STORE == jumpType) {
                AdxReportHelper.report(mAdInfo, mBlockId, "12");
                // 打开应用市场
                try {
                    // Here the target URL is used as a package id; with no market app installed,
                    // the Play Store web page is opened instead.
                    String packageName = "market://details?id=" + targetUrl;
                    LogUtil.d(TAG, "jump to application market： " + packageName);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse(packageName)));
                } catch (ActivityNotFoundException anfe) {
                    String marketName = "https://play.google.com/store/apps/details?id=" + targetUrl;
                    LogUtil.d(TAG, "jump to system webview market : " + marketName);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse(marketName)));
                }
                postAdEvent(CLOSE_AD_AND_FINISH_ACTIVITY);
            } else if (AdData.JUMP_TYPE_SYSTEM_BROWSER == jumpType) {
                AdxReportHelper.report(mAdInfo, mBlockId, "10");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(targetUrl)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                postAdEvent(CLOSE_AD_AND_FINISH_ACTIVITY);
            } else if (AdData.JUMP_TYPE_DIY_BROWSER == jumpType) {
                if (mDiyBrowserLayout != null && mWvBrowser != null) {
                    AdxReportHelper.report(mAdInfo, mBlockId, "11");
                    // Pausing and setting mPlayingPaused lets the browser back button resume the
                    // video later.
                    mVideoView.pause();
                    mPlayingPaused = true;
                    mWvBrowser.loadUrl(targetUrl);
                    mVideoViewLayout.setVisibility(View.GONE);
	                mLoadingViewLayout.setVisibility(View.GONE);
                    mDiyBrowserLayout.setVisibility(View.VISIBLE);
                } else {
                    LogUtil.e(
                            TAG,
                            "不应该出现这种情况！！WvBrowser is null");
                }
            }
        } else {
            LogUtil.w(TAG, "The target url or deep link url may be bad.");
        }
    }

    /**
     * Posting defers the action until after the current callback returns and keeps every action on
     * the main thread.
     */
    private void postAdEvent(int event) {
        Message message = Message.obtain();
        message.what = event;
        mHandler.sendMessage(message);
    }

    /**
     * Swaps the close icon, stops playback and routes to the landing page the same way completion
     * does.
     */
    private void closeVideoView(ImageView v) {
        v.setImageDrawable(ResourceUtil.getDrawableResource(getContext(),
                "adx_close_end.png"));
        mVideoView.stopPlayback();
        if (TextUtils.isEmpty(mHtmlTemplateUrl) || mHtmlTemplateUrl.endsWith(".zip")) {
            postAdEvent(HTML); // 停止视频，做html播放操作
        } else {
            postAdEvent(HTML_WEBVIEW);
        }
    }

    /**
     * 下载apk
     *
     * @param url apk下载url
     */
    private void startDownloadApk(String url) {
        // Network type 1 starts the download service at once; type 0 pauses the video and asks
        // first; any other value shows a toast. The service receives the whole mAdData, not the
        // URL.
        if (!TextUtils.isEmpty(url)) {
            if (1 == ContextUtil.getNetworkTypeInt(getContext())) {
                Intent apkDownloadIntent = new Intent(getContext(), ApkDownloadService.class);
                apkDownloadIntent.putExtra("extra_ad_data", mAdData);
                startService(apkDownloadIntent);
            } else if (0 == ContextUtil.getNetworkTypeInt(getContext())) {
                if (mVideoView.isPlaying()) {
                    mPlayingPaused = true;
                    mVideoView.pause();
                }
                // The dialog cannot be dismissed by back or an outside tap, so one of its two
                // buttons must be chosen.
                AlertDialog alertDialog = new AlertDialog.Builder(AdxVideoActivity.this)
                        .setTitle("警告")
                        .setMessage("当前网络环境为移动网络，下载需要消耗流量，是否继续下载？")
                        .setCancelable(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons restart the video only if this method paused it.
                                if (mPlayingPaused) {
                                    mPlayingPaused = false;
                                    mVideoView.start();
                                }
                                dialog.dismiss();
                                Intent apkDownloadIntent = new Intent(getContext(),
                                        ApkDownloadService.class);
                                apkDownloadIntent.putExtra("extra_ad_data",
                                        mAdData);
                                startService(apkDownloadIntent);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mPlayingPaused) {
                                    mPlayingPaused = false;
                                    mVideoView.start();
                                }
                                dialog.dismiss();
                            }
                        }).create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            } else {
                ToastUtil.makeShortToast(getContext(), "network error");
            }
        } else {
            LogUtil.w(TAG, "Target download url is empty.");
        }
    }

    /**
     * 解压html模板zip包
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void decompressZip() {
        // Unpacks the template zip into its folder and creates the folder first if needed;
        // failures are only logged, and loadHtml handles a missing index.html later.
        try {
            File file = new File(
                    mHtmlTemplateZipLocalPath);
            if (file.exists()) {
                File dirFolder = new File(
                        mHtmlTemplateFolderLocalPath);
                if (!dirFolder.exists() && !dirFolder.isDirectory()) {
                    dirFolder.mkdirs();
                }
                ZipUtil.upZipFile(file,
                        mHtmlTemplateFolderLocalPath);
            } else {
                LogUtil.e(TAG, "lost the zip");
            }
        } catch (Exception ze) {
            ze.printStackTrace();
            LogUtil.e(TAG, "failed to up zip");
        }
    }

    /**
     * 视频广告开始播放 广告播放过程：05
     */
    @Override
    public void onVideoStart(AdInfo adInfo) {
        // Sends every DSP show URL, then the SDK's own report, then the show callback.
        LogUtil.d(TAG, "onVideoStart---------->");
        List<String> reportDataShowUrls = mAdInfo.getEventTraking().getReportDataShowUrls();
        if (null != reportDataShowUrls && reportDataShowUrls.size() > 0) {
            for (String url : reportDataShowUrls) {
                ReportHelper.getInstance().reportToDsp(url);
            }
        }
        AdxReportHelper.report(mAdInfo, mBlockId, "05");
        AdxAdVideoSDK.getInstance().onAdShow(this, mBlockId);
    }

    /**
     * 视频广告结束播放 广告播放过程：07
     */
    @Override
    public void onVideoOver(AdInfo adInfo) {
        LogUtil.d(TAG, "onVideoOver---------->");
        List<String> reportDataVideoEndUrls = mAdInfo.getEventTraking()
                .getReportDataVideoEndUrls();
        if (null != reportDataVideoEndUrls && reportDataVideoEndUrls.size() > 0) {
            for (String url : reportDataVideoEndUrls) {
                ReportHelper.getInstance().reportToDsp(url);
            }
        }
        AdxReportHelper.report(mAdInfo, mBlockId, "07");
    }

    /**
     * 视频广告奖励 广告播放过程：08
     */
    @Override
    public void onVideoReward(AdInfo adInfo) {
        // The reward sends only the SDK report and the callback; no DSP URLs are sent.
        AdxReportHelper.report(mAdInfo, mBlockId, "08");
        AdxAdVideoSDK.getInstance().onAdReward(this, mBlockId);
    }

    /**
     * 视频广告点击 广告播放过程：06
     */
    @Override
    public void onVideoClick(AdInfo adInfo) {
        // Sends every DSP click URL, the SDK report and the click callback; native download clicks
        // trigger it.
        LogUtil.d(TAG, "onVideoClicked---------->");
        List<String> reportDataClickUrls = mAdInfo.getEventTraking().getReportDataClickUrls();
        if (null != reportDataClickUrls && reportDataClickUrls.size() > 0) {
            for (String url : reportDataClickUrls) {
                ReportHelper.getInstance().reportToDsp(url);
            }
        }
        AdxReportHelper.report(mAdInfo, mBlockId, "06");
        AdxAdVideoSDK.getInstance().onAdClick(this, mBlockId);
    }

    /**
     * 视频广告落地页开始
     */
    @Override
    public void onHtmlStart(AdInfo adInfo) {
        // Only logs; it sends no reports.
        LogUtil.d(TAG, "on landing page html start---------->");

    }

    /**
     * 视频广告落地页结束
     */
    @Override
    public void onHtmlEnd(AdInfo adInfo) {
        // Runs on every close through the handler, so the close URLs and onAdClose are sent even
        // if no landing page was ever shown.
        List<String> reportDataClickUrls = mAdInfo.getEventTraking().getReportHtmlClosetUrls();
        if (null != reportDataClickUrls && reportDataClickUrls.size() > 0) {
            for (String url : reportDataClickUrls) {
                ReportHelper.getInstance().reportToDsp(url);
            }
        }
        AdxAdVideoSDK.getInstance().onAdClose(this, mBlockId);
    }

    /**
     * 视频落地页位置点击：06
     */
    @Override
    public void onHtmlClick(AdInfo adInfo) {
        // Same reports as onVideoClick, but triggered by the page's download call through the JS
        // bridge.
        LogUtil.d(TAG, "onHtmlClick---------->");
        List<String> reportDataClickUrls = mAdInfo.getEventTraking().getReportDataClickUrls();
        if (null != reportDataClickUrls && reportDataClickUrls.size() > 0) {
            for (String url : reportDataClickUrls) {
                ReportHelper.getInstance().reportToDsp(url);
            }
        }
        AdxReportHelper.report(mAdInfo, mBlockId, "06");
        AdxAdVideoSDK.getInstance().onAdClick(this, mBlockId);
    }

    /**
     * 视频广告重播：09
     */
    @Override
    public void onVideoReview(AdInfo adInfo) {
        // Sends only the SDK report; no DSP URLs are sent for replays.
        AdxReportHelper.report(mAdInfo, mBlockId, "09");
    }

    @Override
    public void onPlayFailed(AdInfo adInfo) {
        // Notifies the SDK, restores the volume when audio was set up (mAudioHelper is null if
        // checkParams failed) and ends the activity.
        AdxAdVideoSDK.getInstance().onPlayFailed(this, mBlockId);
        if (mAudioHelper != null)
            mAudioHelper.setVoice100(mSavedSystemMusicVolume);
        finish();
    }

    /**
     * html页面js桥接交互实现类
     */
    private class HtmlJavascriptListener implements AdxJavaScriptListener {

        /*---------------------------------- js调用 ------------------------------*/
        @Override
        public void onVideoReplay() {
            // Called by page script through the bridge; replay() posts to the handler, so the
            // video restarts on the main thread.
            replay();
        }

        @Override
        public void onDownloadClick() {
            // Hides the browser before the click action, which may show it again for the DIY jump
            // type.
            if (mDiyBrowserLayout != null)
                mDiyBrowserLayout.setVisibility(View.GONE);
            onAdClick(true);
            onHtmlClick(mAdInfo);
        }

        @Override
        public void onAdClose() {
            // Closes through the handler, like the native close button.
            postAdEvent(CLOSE_AD_AND_FINISH_ACTIVITY);
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive; messages that arrive after it is collected are dropped.
     */
    private static class UIHandler extends Handler {

        WeakReference<AdxVideoActivity> weakReference;

        public UIHandler(AdxVideoActivity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AdxVideoActivity activity = weakReference.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case UPDATE_VIEW_REPLAY:
                    activity.playVideo();
                    break;
                case DECOMPRESS_ZIP:
                    activity.decompressZip();
                    break;
                case HTML:
                    activity.loadHtml();
                    break;
	            case HTML_WEBVIEW:
		            activity.loadLandingPage();
		            break;
                case CLOSE_AD_AND_FINISH_ACTIVITY:
                    // The close sequence: clear the page state, send the close reports, restore
                    // the saved music volume, then finish.
                    activity.mHtmlState = false;
                    activity.onHtmlEnd(activity.mAdInfo);
                    // 恢复音量大小
                    activity.mAudioHelper.setVoice100(activity.mSavedSystemMusicVolume);
                    LogUtil.d(TAG, "restore system music volume : "
                            + activity.mSavedSystemMusicVolume);
                    activity.finish();
                    break;
                // Opens the DIY browser on the target URL and hides the landing page; the browser
                // itself is shown only if it was built.
                case WEBVIEW:
                    if (activity.mWvBrowser != null)
                        activity.mWvBrowser.loadUrl(activity.mAdInfo.getBasicInfo().getTargetUrl());
	                activity.mLoadingViewLayout.setVisibility(View.GONE);
                    if (activity.mDiyBrowserLayout != null)
                        activity.mDiyBrowserLayout.setVisibility(View.VISIBLE);
                    break;
                case PROGRESS_UPDATE:
                    // Runs on the main thread with the position last written by the poller.
                    if (activity.mProgressBar != null)
                        activity.mProgressBar.setProgress(activity.mCurrentPosition);
                    break;
                default:
                    break;
            }
        }
    }
}
