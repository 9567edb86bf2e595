/*
 * Formats each LogBean as its time and message, stores the line in the given ILogStrategy, then
 * redraws the TextView from every line the strategy returns. The strategy owns the stored lines;
 * the view only shows them.
 */
package com.valretix.ads.checker.view.info;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valretix.ads.checker.bean.LogBean;
import com.valretix.ads.checker.logger.ILogStrategy;

/**
 * The call log: each line as "time message", kept by the log strategy and shown oldest first.
 */
public class LogView {

    private final ILogStrategy mLogStrategy;
    private final TextView mTextView;

    public LogView(ILogStrategy logStrategy, Context context) {
        mLogStrategy = logStrategy;
        mTextView = new TextView(context);
    }

    public LogView setTextSize(int textSize) {
        mTextView.setTextSize(textSize);
        return this;
    }

    public LogView setTextColor(int textColor) {
        mTextView.setTextColor(textColor);
        return this;
    }

    public void addLog(LogBean logBean) {
        // The text is rebuilt from the full list on every add, so what the strategy keeps decides
        // what is shown. Every line ends with a newline, the last one too.
        mLogStrategy.addLog(logBean.getTime() + " " + logBean.getMessage());
        StringBuilder text = new StringBuilder();
        for (String log : mLogStrategy.getLogs()) {
            text.append(log).append('\n');
        }
        mTextView.setText(text);
    }

    public View getView() {
        return mTextView;
    }
}
