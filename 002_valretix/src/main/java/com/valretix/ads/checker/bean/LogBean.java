/*
 * Mutable pair of strings, both empty rather than null until set. The time is kept as text, so any
 * formatting happens before setTime.
 */
package com.valretix.ads.checker.bean;

/**
 * One line of the call log: the message and the time it was received.
 */
public class LogBean {
    private String message = "";
    private String time = "";

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }
}
