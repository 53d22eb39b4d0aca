/*
 * Sends analytics events through Firebase Analytics from a lazily created, process-wide instance.
 * Typed overloads wrap one or two values in a Bundle, while the HashMap overload copies only
 * Integer, Float, Double, String, Long and Boolean values. LogAlarmNotPush and logInitEvent build
 * the parameters for two specific events and go through the same instance.
 */
package com.pridatra.notification;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatra.notification.utils.Utils;

import java.util.HashMap;
import java.util.Set;

public class FirebaseEvent {

    /**
     * Synchronized so that concurrent first calls create only one instance. Only the first
     * caller's context reaches FirebaseAnalytics; contexts passed later are ignored.
     */
    public static synchronized FirebaseEvent getInstance(Context context) {
        if (sEvent == null) {
            sEvent = new FirebaseEvent(context);
        }
        return sEvent;
    }

    private FirebaseEvent(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    private static FirebaseEvent sEvent;
    private FirebaseAnalytics mFirebaseAnalytics;

    /*
     *  Notification Event
     * */
    public final static String EVENT_USER_FCM_ARRIVE = "User_FCM_Arrive";
    public final static String EVENT_NOTIFICATION_MODULE_INIT = "Notification_Module_Init";
    public final static String EVENT_PUSH_GAMING_SHOW = "Push_Gaming_Show";
    public final static String EVENT_USER_ALARM_RECEIVER = "User_Alarm_Receiver";
    public final static String EVENT_USER_ALARM_CLICK = "User_Alarm_Click";
    public final static String EVENT_USER_ALARM_PUSH = "User_Alarm_Push";
    public final static String EVENT_USER_FCM_PUSH = "User_FCM_Push";
    public final static String EVENT_USER_ALARM_NOT_PUSH = "User_Alarm_Not_Push";
    public final static String EVENT_USER_SKIP_ALARM_INFO = "User_Skip_Alarm_Info";
    public final static String EVENT_FULLSCREEN_PUSH_MISS = "FullScreen_Push_Miss";
    public final static String EVENT_FULLSCREEN_PUSH_SHOW = "FullScreen_Push_Show";
    public final static String EVENT_FULLSCREEN_PUSH_CLICK = "FullScreen_Push_Click";

    /**
     * Utils.formatFrom turns the int source code into text before it is logged.
     */
    public static void LogAlarmNotPush(Context context, int from, String reason) {
        FirebaseEvent.getInstance(context).logEvent(
                FirebaseEvent.EVENT_USER_ALARM_NOT_PUSH, "from", Utils.formatFrom(from), "reason", reason);
    }

    public void logEvent(String event) {
        mFirebaseAnalytics.logEvent(event, null);
    }

    public void logEvent(String event, String key1, String value1) {
        Bundle params = new Bundle();
        params.putString(key1, value1);
        mFirebaseAnalytics.logEvent(event, params);
    }

    public void logEvent(String event, String key1, int value1) {
        Bundle params = new Bundle();
        params.putInt(key1, value1);
        mFirebaseAnalytics.logEvent(event, params);
    }

    public void logEvent(String event, String key1, String value1, String key2, String value2) {
        Bundle params = new Bundle();
        params.putString(key1, value1);
        params.putString(key2, value2);
        mFirebaseAnalytics.logEvent(event, params);
    }

    /**
     * Spaces are removed from the event name, so "Push Show" is logged as "PushShow". A null or
     * empty map logs the event with no parameters. Values of any other type, and null values, are
     * skipped without notice.
     */
    public void logEvent(String event, HashMap<String, Object> data) {
        event = event.replace(" ", "").trim();
        if (data == null || data.size() == 0) {
            logEvent(event);
            return;
        }
        Bundle params = new Bundle();
        Set<String> keySet = data.keySet();
        for (String key : keySet) {
            Object value = data.get(key);
            if (value instanceof Integer) {
                params.putInt(key, (int) value);
            } else if (value instanceof Float) {
                params.putFloat(key, (float) value);
            } else if (value instanceof Double) {
                params.putDouble(key, (double) value);
            } else if (value instanceof String) {
                params.putString(key, (String) value);
            } else if (value instanceof Long) {
                params.putLong(key, (long) value);
            } else if (value instanceof Boolean) {
                params.putBoolean(key, (boolean) value);
            }
        }
        mFirebaseAnalytics.logEvent(event, params);
    }

    /**
     * Records whether the module was started enabled and whether notifications are currently
     * permitted, both as "yes" or "no" strings. The application context is passed so that a first
     * call from here does not tie the instance to a short-lived context.
     */
    public static void logInitEvent(Context context, boolean enable) {
        boolean allowed = Utils.isNotificationEnabled(context);

        HashMap<String, Object> params = new HashMap<>();
        params.put("sdk_version", Constants.SDK_VERSION);
        params.put("enable", enable ? "yes" : "no");
        params.put("permission", allowed ? "yes" : "no");
        FirebaseEvent.getInstance(context.getApplicationContext()).logEvent(EVENT_NOTIFICATION_MODULE_INIT, params);
    }
}
