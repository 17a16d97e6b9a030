/*
 * Loads two tone clips into a static SoundPool and plays a clip by id. initBeep must run before
 * playBeep, because soundPool stays null until then.
 */
package com.fennefen.nfc;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.fennefen.flutter_bluetooth_plugin.R;

import java.util.HashMap;

public class WarningToneUtils {
    public static int RING_TONE_SUCCEED = 1;
    public static int RING_TONE_FAILED = 2;

    private static SoundPool soundPool;
    /**
     * Maps each tone constant to the sound id returned by SoundPool.load.
     */
    private static HashMap<Integer, Integer> soundPoolMap;

    public static void initBeep(Context context) {
        // Allows up to 10 simultaneous streams on the system audio stream; calling initBeep again
        // replaces both the pool and the map.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 100);
        soundPoolMap=new HashMap<Integer,Integer>();
        soundPoolMap.put(RING_TONE_SUCCEED,soundPool.load(context, R.raw.pixiedust, 1));
        soundPoolMap.put(RING_TONE_FAILED,soundPool.load(context, R.raw.failed, 1));
    }

    // The argument is passed to SoundPool directly as the sound id
    public static void playBeep(int number) {
        // Full volume on both channels, priority 1, no looping, normal playback rate.
        soundPool.play(number, 1, 1, 1, 0, 1);
    }
}
