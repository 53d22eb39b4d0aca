/*
 * Writes every message as an info-level logcat line under one fixed tag, with a fixed prefix
 * prepended; Recall assembles its stage and detail text and routes it through Log.
 */
package com.pridatra.notification.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "[UnityNotification]";
    private static final String PREFIX = "[Notification] ";

    public static void Log(String str){
        Log.i(TAG,PREFIX + str);
    }

    // Silent wake-up 专用诊断日志：固定前缀 [SilentRecall]，便于 logcat 过滤
    public static void Recall(String stage, String detail){
        Log("[SilentRecall] id=102"
                + " stage=" + stage
                + " " + detail);
    }
}
