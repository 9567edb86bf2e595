/*
 * Lets the log store change without touching callers: add, read all, clear.
 */
package com.valretix.ads.checker.logger;

import java.util.List;

/**
 * Where the call log keeps its lines.
 */
public interface ILogStrategy {

    void addLog(String log);

    List<String> getLogs();

    void clear();
}
