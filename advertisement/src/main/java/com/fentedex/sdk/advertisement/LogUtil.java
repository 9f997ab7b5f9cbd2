/*
 * Wraps android.util.Log so that debug, error, info and verbose messages are emitted only while
 * the static flag is on.
 */
package com.fentedex.sdk.advertisement;

import android.util.Log;

/**
 * Print the SDK Log or not
 */
public class LogUtil {
    /**
     * Defaults to false, and each wrapper below checks it before logging, so messages are dropped
     * while it stays false.
     */
    private static boolean LogEnabled = false;

    public static boolean isLogEnabled() {
        return LogEnabled;
    }

    public static void d(String TAG, String msg) {
        if (LogEnabled) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String TAG, String msg) {
        if (LogEnabled) {
            Log.e(TAG, msg);
        }
    }

    public static void i(String TAG, String msg) {
        if (LogEnabled) {
            Log.i(TAG, msg);
        }
    }

    public static void v(String TAG, String msg) {
        if (LogEnabled) {
            Log.v(TAG, msg);
        }
    }

}
