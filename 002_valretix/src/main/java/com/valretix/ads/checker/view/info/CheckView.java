/*
 * Wraps a TextView that shows a placeholder until the PackageChecker's listener replaces it with
 * the report or a failure text. Both checkPackage overloads hand the tasks, as JSON or as a
 * string, to the same checker with the same listener. A later check therefore overwrites the
 * earlier result in the view.
 */
package com.valretix.ads.checker.view.info;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valretix.ads.checker.checker.CheckListener;
import com.valretix.ads.checker.checker.PackageChecker;

import org.json.JSONObject;

/**
 * The integration check's result: runs the check tasks through {@link PackageChecker} and shows
 * its report. Must be created on the main thread, where the checker answers.
 */
public class CheckView {

    private final TextView mTextView;
    private final PackageChecker mChecker = new PackageChecker();
    /**
     * One listener serves every check and writes straight into the view, so its calls must arrive
     * on the main thread.
     */
    private final CheckListener mListener = new CheckListener() {
        @Override
        public void onResponse(String response) {
            mTextView.setText(response);
        }

        @Override
        public void onFailed(String errorMsg) {
            mTextView.setText("检查失败：" + errorMsg);
        }
    };

    public CheckView(Context context) {
        mTextView = new TextView(context);
        mTextView.setText("检查中…");
    }

    public CheckView setTextSize(int textSize) {
        mTextView.setTextSize(textSize);
        return this;
    }

    public CheckView setTextColor(int textColor) {
        mTextView.setTextColor(textColor);
        return this;
    }

    public CheckView setLayoutParams(ViewGroup.LayoutParams params) {
        mTextView.setLayoutParams(params);
        return this;
    }

    public void checkPackage(Context context, JSONObject checkTasks) {
        mChecker.checkAsync(context, checkTasks, mListener);
    }

    public void checkPackage(Context context, String checkTasks) {
        mChecker.checkAsync(context, checkTasks, mListener);
    }

    public View getView() {
        return mTextView;
    }
}
