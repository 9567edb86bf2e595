/*
 * Shows the first ad of the interstitial config as an image decoded from the local interstitial
 * cache, over a dimmed backdrop, with a close button. onCreate fails fast: if there is no ad, or
 * its image file can't be decoded, it reports a show error for the intent's block id and finishes
 * before building any view. Otherwise it reports the ad as presented. An image click reports a
 * click and opens the ad's target. The close button, the back key and the browser closing all end
 * in close.
 */
package com.valretix.adx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valretix.ValretixAdsConfig;
import com.valretix.ValretixAdsError;
import com.valretix.adutil.parser.AdData;
import com.valretix.adx.config.ADXConfigManager;
import com.valretix.adx.utils.JumpHelper;
import com.valretix.adx.utils.JumpListener;
import com.valretix.common.utils.IdsUtil;

/**
 * The ADX interstitial screen: shows the ad's cached image with a close button and reports
 * present, click, dismiss and failure back to AdxAdInterstitialSDK.
 */
public class AdxInterstitialActivity extends Activity {

    private String mBlockId;
    private AdData mAdData;
    private AdData.AdInfo mAdInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The block id comes only from this extra and is passed with every report to
        // AdxAdInterstitialSDK.
        mBlockId = getIntent().getStringExtra("extra_block_id");
        mAdData = ADXConfigManager.getInstance().getConfigData(AdData.AD_TYPE_INTERSTITIAL);
        Bitmap image = null;
        // Only the first AdInfo is used; any further ads in the list are ignored.
        if (null != mAdData && null != mAdData.getAdInfos() && !mAdData.getAdInfos().isEmpty()) {
            mAdInfo = mAdData.getAdInfos().get(0);
            // A missing extra info, an empty image list or an unreadable file all end here.
            // decodeFile also returns null for a file it can't decode, which takes the same
            // failure path below.
            try {
                // The cache file name is derived from the first image url, so the image must
                // already be stored under that name in the interstitial root path.
                String fileName = IdsUtil.getFileAllNameByUrl(mAdInfo.getExtraInfo().getImgUrls().get(0));
                image = BitmapFactory.decodeFile(ValretixAdsConfig.AD_INTERSTITIAL_ROOT_PATH + fileName);
            } catch (Exception e) {
                image = null;
            }
        }
        if (null == image) {
            AdxAdInterstitialSDK.getInstance().onAdFailure(mBlockId, ValretixAdsError.SHOW_ERROR,
                    "The cached interstitial image can not be read.");
            finish();
            return;
        }

        FrameLayout layout = new FrameLayout(this);
        // An alpha of 0x99 is 153 of 255, about 60 percent opaque black behind the image.
        layout.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        ImageView imageView = new ImageView(this);
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdxAdInterstitialSDK.getInstance().onAdClicked(mAdInfo, mBlockId);
                // When the browser closes, the interstitial is dismissed through the same close
                // path as the button.
                JumpHelper.getInstance().jump(AdxInterstitialActivity.this, mAdData, mBlockId, new JumpListener() {
                    @Override
                    public void onBrowserClose() {
                        close();
                    }
                });
            }
        });
        layout.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TextView closeView = new TextView(this);
        closeView.setText("\u00d7");
        closeView.setTextSize(24);
        closeView.setTextColor(Color.WHITE);
        closeView.setPadding(24, 8, 24, 8);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        layout.addView(closeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(layout);
        // Reported only after setContentView, so an unreadable image never produces a present
        // event.
        AdxAdInterstitialSDK.getInstance().onAdPresent(mAdInfo, mBlockId);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        // The isFinishing guard sends only one dismiss report even when the button, back key and
        // browser close all fire.
        if (!isFinishing()) {
            AdxAdInterstitialSDK.getInstance().onAdDismissed(mAdInfo, mBlockId);
            finish();
        }
    }
}
