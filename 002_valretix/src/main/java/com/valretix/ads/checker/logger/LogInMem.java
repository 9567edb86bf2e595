/*
 * Keeps log lines in a linked list and tracks their total character count in currentMem. Once that
 * count reaches the cap, the oldest lines are dropped and a notice about the trim is put at the
 * front of the list.
 */
package com.valretix.ads.checker.logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 内存型 Log 输出
 * NOTE:
 * 由于内存明显不适合记录大量日志,因此此 LogStrategy 默认会限制缓存大小,当占用的内存达到设定值时,将清除旧日志直至低于设定值的
 * 0.5 倍;
 */
public class LogInMem implements ILogStrategy {

    /**
     * 8 << 11 is 16384 characters, so the default threshold is 8192.
     */
    private static final int DEFAULT_MAX_BUFFER = 8 << 11;

    private List<String> logs = new LinkedList<>();
    private int mMaxHold;
    private int mThreshold;

    private int currentMem;

    public LogInMem() {
        this(DEFAULT_MAX_BUFFER);
    }

    /**
     * Creates a LogInMem strategy interface implementation
     *
     * @param maxSize 期望保留在内存中的日志量,单位为字符数
     */
    private LogInMem(int maxSize) {
        this.mMaxHold = maxSize;
        this.mThreshold = maxSize >> 1;
    }


    @Override
    public void addLog(String log) {
        // Trimming runs before the new line is added, so one long line can push the count past
        // mMaxHold until the next call. For example, at 16384 characters the oldest lines are
        // removed until the count falls below 8192.
        if(currentMem >= mMaxHold) {
            Iterator<String> iterator = logs.iterator();
            while(iterator.hasNext() && currentMem >= mThreshold) {
                String ele = iterator.next();
                currentMem -= ele.length();
                iterator.remove();
            }

            // 必须清除
            logs.add(0
                    , "为避免占用内存,清除旧Log"
                            + "\n当前最大缓存:" + mMaxHold
                            + "\n当前缓存门限:" + mThreshold
                            + "\n");
        }
        currentMem += log.length();
        logs.add(log);
    }

    @Override
    public List<String> getLogs() {
        // Returns the live list, so later adds, trims and clear are visible to callers.
        return logs;
    }


    @Override
    public void clear() {
        logs.clear();
        currentMem = 0;
    }
}
