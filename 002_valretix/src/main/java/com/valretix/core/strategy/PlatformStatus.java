/*
 * Value object for one platform status change. It carries the status code, the platform id and
 * optionally a block id, and for the full constructor an error code and message.
 */
package com.valretix.core.strategy;

/**
 * A platform's state change: 11 ready, 12 load failed, 20 shown, 21 show failed, 22/23 closed,
 * 30 clicked, 40 unlocked.
 */
public class PlatformStatus {

    private String blockId;
    private int status;
    private String platformId;
    /**
     * Stays 0, with errorMsg null, unless the five-argument constructor is used.
     */
    private int errorCode;
    private String errorMsg;

    public PlatformStatus(int status, String platformId) {
        // The two-argument form leaves blockId null, so receivers must allow a status that has no
        // block.
        this(null, status, platformId);
    }

    /**
     * All constructors end here. The error fields keep their defaults unless the five-argument
     * form sets them afterwards.
     */
    public PlatformStatus(String blockId, int status, String platformId) {
        this.blockId = blockId;
        this.status = status;
        this.platformId = platformId;
    }

    public PlatformStatus(String blockId, int status, String platformId, int errorCode, String errorMsg) {
        this(blockId, status, platformId);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getBlockId() {
        return blockId;
    }

    public int getStatus() {
        return status;
    }

    public String getPlatformId() {
        return platformId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "PlatformStatus{" +
                "blockId='" + blockId + '\'' +
                ", status=" + status +
                ", platformId='" + platformId + '\'' +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }
}
