/*
 * Writes the SDK's messages to Android's log under one tag, with debug output gated by a
 * process-wide level.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import android.util.Log;

/**
 * Log output of the SDK. Debug messages show from level 4 on; errors always show.
 */
public class Logger {

    private static final String TAG = "ProFitXSDK";
    public static final int DEBUG_LEVEL = 4;
    /**
     * Starts at 0, below DEBUG_LEVEL, so debug output stays off until setLevel is given 4 or more.
     */
    private static int sLevel = 0;

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void debug(Class clazz, String method, String message) {
        // E.g. class PFXAdView, method "resume" and message "done" give "PFXAdView#resume done".
        debug(clazz.getSimpleName() + "#" + method + " " + message);
    }

    public static void debug(String message) {
        if (sLevel >= DEBUG_LEVEL) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
