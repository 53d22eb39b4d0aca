/*
 * Holds shared constants: the source codes carried in the EXTRA_ALARM_FROM extra, where Alarm and
 * NotificationActivity use PUSH_FROM_NATIVE, and the string keys under which settings and
 * timestamps are stored.
 */
package com.pridatra.notification;

public class Constants {
    public final static String AES_KEY = "YOUR_AES_KEY";

    /**
     * Source codes are compared as ints, so each must stay distinct.
     */
    public final static int PUSH_FROM_NATIVE = 1;
    public final static int PUSH_FROM_FCM = 2;
    public final static String SDK_VERSION = "1.0.0.0";

    /*
     * SharedPreferences Key
     * */
    public final static String KEY_SDK_NOTIFICATION_ENABLE = "sdk_notification_enable";
    public final static String KEY_SDK_NOTIFICATION_SKIP_TIME = "sdk_notification_skip_time";
    public final static String KEY_SDK_NOTIFICATION_SKIP_FOREGROUND = "sdk_notification_skip_foreground";
    public final static String KEY_SDK_NOTIFICATION_LANGUAGE_CODE = "sdk_notification_language_code";
    public final static String KEY_SDK_NOTIFICATION_HAS_VIBRATION = "sdk_notification_has_vibration";
    public final static String KEY_SDK_NOTIFICATION_SHOW_ALL = "sdk_notification_show_all";

    /**
     * Stored values are found by these literal strings, so renaming a key leaves data saved under
     * the old name unread.
     */
    public final static String KEY_SDK_LAST_ACTIVE_TIME = "sdk_last_active_time";
    public final static String KEY_SDK_APP_INSTALL_TIME = "sdk_app_install_time";
    public final static String KEY_FCM_TOKEN = "sdk_fcm_token";
}
