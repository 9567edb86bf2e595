// Plain stand-in for the ad SDK com.bytedance.sdk.openadsdk (not served by any registry), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The "not interested" choice of an ad: a dialog with one reason.
 */
public class TTAdDislike {

    static final String REASON = "Not interested";

    private final Activity activity;
    private DislikeInteractionCallback callback;

    TTAdDislike(Activity activity) {
        this.activity = activity;
    }

    public void setDislikeInteractionCallback(DislikeInteractionCallback callback) {
        this.callback = callback;
    }

    /** Shows the reason; picking it calls onSelected, backing out calls onCancel. */
    public void showDislikeDialog() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // One fixed reason here, whereas the Pangle SDK lists the reasons that come with the ad.
        new AlertDialog.Builder(activity)
                .setItems(new String[]{REASON}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onSelected(which, REASON, false);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                })
                .show();
        if (callback != null) {
            callback.onShow();
        }
    }

    /** The user's answer to the dislike dialog. */
    public interface DislikeInteractionCallback {
        /** Short form; by default the long form passes its first two values here. */
        default void onSelected(int position, String value) {
        }

        /** The form the stand-in calls. */
        default void onSelected(int position, String value, boolean enforce) {
            onSelected(position, value);
        }

        void onCancel();

        default void onShow() {
        }
    }
}
