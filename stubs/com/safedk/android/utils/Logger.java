package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for SafeDK's logger, which is not served: writes each line to android.util.Log.
 */
public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
