/*
 * Callbacks for a rewarded video ad's start, reward, error and close.
 */
package fun.brariza.sdk;

public interface ZJRewardedVideoAdListener {
    void onStart();

    void onReward();

    void onError(int code, String message);

    /**
     * 激励视频被关闭
     */
    void onClose();
}
