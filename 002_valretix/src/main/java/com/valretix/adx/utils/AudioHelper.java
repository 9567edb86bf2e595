/*
 * Converts between the music stream's device steps and a 0 to 100 scale using integer math, so
 * values round down.
 */
package com.valretix.adx.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Reads and sets the music volume on a 0 to 100 scale.
 */
public class AudioHelper {

    private AudioManager mAudioManager;

    public AudioHelper(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int get100CurrentVolume() {
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (max <= 0) {
            return 0;
        }
        // For example, volume 7 of a maximum of 15 gives 700 / 15 = 46.
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
    }

    public void setVoice100(int volume) {
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The input is clamped to 0..100 first; 50 with a maximum of 15 gives 750 / 100 = 7.
        int value = Math.max(0, Math.min(100, volume)) * max / 100;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }
}
