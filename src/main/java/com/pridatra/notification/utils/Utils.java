/*
 * Answers localized-text and scheduling questions for notifications from values kept in
 * SharedPreferencesUtils: the stored language picks a MsgContent entry with English as fallback,
 * and install and last-active timestamps, stored as yyyyMMddHHmmss strings, are parsed into hours
 * or calendar days for the skip rules. It also checks notification permission and foreground
 * state, converts dp to pixels and formats time strings, one of them in the same pattern the
 * readers parse.
 */
package com.pridatra.notification.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.pridatra.notification.Constants;
import com.pridatra.notification.enums.AllLanguage;
import com.pridatra.notification.model.MsgContent;
import com.pridatra.notification.model.MsgInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    public static String GetMsgTitle(Context context, MsgInfo info) {
        // 遍历 contents，寻找匹配当前语言的内容
        for (MsgContent content : info.contents) {
            // checkLanguage rereads the stored preference on every iteration; the first pass takes
            // the entry whose code maps to the stored language, the second takes the first entry
            // that maps to English, which includes any code getLanguageEnum does not know, such as
            // "zh".
            if(checkLanguage(context,content.language)){
                return content.title;
            }
        }
        for (MsgContent content : info.contents) {
            if(checkLanguage(AllLanguage.English,content.language)){
                return content.title;
            }
        }
        // An empty contents list falls through both loops to the empty string.
        return "";
    }

    public static String GetMsgContent(Context context,MsgInfo info) {
        // 遍历 contents，寻找匹配当前语言的内容
        for (MsgContent content : info.contents) {
            // Same two-pass match as GetMsgTitle, returning the message field instead.
            if(checkLanguage(context,content.language)){
                return content.message;
            }
        }
        for (MsgContent content : info.contents) {
            if(checkLanguage(AllLanguage.English,content.language)){
                return content.message;
            }
        }
        return "";
    }

    // 提取并返回具有当前语言的按钮文本
    public static String GetMsgButton(Context context,MsgInfo info) {
        // 遍历 contents，寻找匹配当前语言的按钮文本
        for (MsgContent content : info.contents) {
            // Same two-pass match, returning the button field; a matching entry whose button is
            // null is returned as null rather than skipped.
            if(checkLanguage(context,content.language)){
                return content.button;
            }
        }
        for (MsgContent content : info.contents) {
            if(checkLanguage(AllLanguage.English,content.language)){
                return content.button;
            }
        }
        return "";
    }

    /**
     * 检查当前设置的语言是否与传递的语言码匹配。
     * @param context Android 上下文对象
     * @param languageCode 要检查的语言码
     * @return 若当前设置的语言码与传递的 enum 匹配，则返回 true，否则返回 false
     */
    private static boolean checkLanguage(Context context, String languageCode) {
        // 将传递的语言码转换为 AllLanguage 枚举
        AllLanguage targetLanguage = getLanguageEnum(languageCode);

        // 获取当前设置的语言码，如果没有设置，则默认为英语
        String currentLanguageCodeStr = SharedPreferencesUtils.getInstance(context).get("sdk_notification_language_code", AllLanguage.English.toString());

        // 将字符串转换为 AllLanguage 枚举
        AllLanguage currentLanguage;
        try {
            // The stored value is parsed with valueOf, so it must be an enum constant name; any
            // other text, including a two-letter code, falls back to English.
            currentLanguage = AllLanguage.valueOf(currentLanguageCodeStr);
        } catch (Exception e) {
            // 如果字符串不对应任何 AllLanguage 枚举，则将其设置为默认值
            currentLanguage = AllLanguage.English;
        }

        // 判断当前语言是否是传递的语言码对应的语言
        return currentLanguage == targetLanguage;
    }

    /**
     * 检查给定的语言是否与传递的语言码匹配。
     * @param language 要比较的语言
     * @param languageCode 要检查的语言码
     * @return 若给定的语言与语言码对应的 enum 匹配，则返回 true，否则返回 false
     */
    private static boolean checkLanguage(AllLanguage language, String languageCode) {
        // 将传递的语言码转换为 AllLanguage 枚举
        AllLanguage targetLanguage = getLanguageEnum(languageCode);

        // 判断给定语言是否是传递的语言码对应的语言
        return language == targetLanguage;
    }

    /**
     * 根据传递的语言码返回对应的 AllLanguage 枚举值。
     * @param languageCode 要转换的语言码
     * @return 对应的 AllLanguage 枚举值，若无法找到，则返回默认值（English）
     */
    private static AllLanguage getLanguageEnum(String languageCode) {
        // Switching on a null code throws NullPointerException, so every MsgContent language must
        // be set; unknown codes map to English.
        return switch (languageCode) {
            case "en" -> AllLanguage.English;
            case "ja" -> AllLanguage.Japanese;
            case "fr" -> AllLanguage.French;
            case "ko" -> AllLanguage.Korean;
            case "es" -> AllLanguage.Spanish;
            case "de" -> AllLanguage.German;
            case "ru" -> AllLanguage.Russian;
            case "id" -> AllLanguage.Indonesian;
            case "th" -> AllLanguage.Thai;
            case "vi" -> AllLanguage.Vietnamese;
            case "uk" -> AllLanguage.Ukrainian;
            case "ms" -> AllLanguage.Malaysia;
            case "tr" -> AllLanguage.Turkish;
            case "it" -> AllLanguage.Italian;
            case "pt" -> AllLanguage.Portuguese;
            default -> AllLanguage.English;
        };
    }


    /**
     * 返回当前设置的语言对应的 AllLanguage 枚举值。
     * @param context Android 上下文对象
     * @return 对应的 AllLanguage 枚举值，若无法找到，则返回默认值（English）
     */
    public static AllLanguage getLanguage(Context context) {
        // 获取当前设置的语言码，如果没有设置，则默认为英语
        String currentLanguageCodeStr = SharedPreferencesUtils.getInstance(context).get("sdk_notification_language_code", AllLanguage.English.toString());

        // 将字符串转换为 AllLanguage 枚举
        AllLanguage currentLanguage;
        try {
            currentLanguage = AllLanguage.valueOf(currentLanguageCodeStr);
        } catch (Exception e) {
            // 如果字符串不对应任何 AllLanguage 枚举，则将其设置为默认值
            currentLanguage = AllLanguage.English;
        }

        return currentLanguage;
    }

    /**
     * 判断是否是第一天
     */
    public static boolean isFirstDay(Context context) {
        String installDateStr = SharedPreferencesUtils.getInstance(context).get("sdk_app_install_time",  "");
        if (TextUtils.isEmpty(installDateStr)) {
            return false;
        }
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Date installDate = dateFormat.parse(installDateStr);
            // Compares calendar days, not elapsed time: installed at 23:50 and checked at 00:10
            // the next day gives false; a missing or unparseable install time also gives false.
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yy-MM-dd", Locale.getDefault());
            String first = dateFormat2.format(installDate);
            String now = dateFormat2.format(new Date());
            return now.equals(first);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 根据当前系统的语言设置返回当前的语言代码。
     * @param context Android 上下文对象
     * @return 当前系统语言的代码，如 "en" 表示英语。
     */
    public static String getLanguageCode(Context context) {
        // 使用Resources和Configuration来获取当前的语言设置
        Configuration config = context.getResources().getConfiguration();
        Locale locale = config.locale;
        // Only the language part of the locale is returned, e.g. "pt" for pt_BR, which matches the
        // form of codes getLanguageEnum accepts.
        return locale.getLanguage().toLowerCase();
    }

    /**
     * 从sdk获取App距离上次活跃的小时数
     */
    public static int getLeaveHours(Context context) {
        String lastActiveTimeStr = SharedPreferencesUtils.getInstance(context).get("sdk_last_active_time",  "");
        if (TextUtils.isEmpty(lastActiveTimeStr)) {
            return 0;
        }
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Date date = dateFormat.parse(lastActiveTimeStr);
            if (date != null) {
                // Integer division truncates, so 90 minutes away gives 1 hour, and a timestamp in
                // the future gives a negative count; missing or unparseable values give 0.
                return (int)((System.currentTimeMillis() - date.getTime()) / DateUtils.HOUR_IN_MILLIS);
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }


    /**
     * 从sdk获取App安装至今的小时数
     */
    public static int getInstallHours(Context context) {
        String installDateStr = SharedPreferencesUtils.getInstance(context).get("sdk_app_install_time",  "");
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            // An empty string makes parse throw, so a missing install time returns -1, as does any
            // unparseable value.
            Date date = dateFormat.parse(installDateStr);
            if (date != null) {
                return (int)((System.currentTimeMillis() - date.getTime()) / DateUtils.HOUR_IN_MILLIS);
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    // 将 dp 转换为像素(px)
    public static float dpToPx(Context context, int dp) {
        // Scales by display density: 16 dp on a density-2.0 screen gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    public static boolean isNotificationEnabled (Context context) {
        // From API 33 the POST_NOTIFICATIONS runtime permission decides; earlier versions have no
        // such permission, so the app-level enabled setting of NotificationManager is read
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
            return notificationManager != null && notificationManager.areNotificationsEnabled();
        }
    }

    public static int String2Int(String str){
        try {
            // Non-numeric, null or out-of-range input such as "3000000000" gives 0.
            return Integer.parseInt(str);
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * 判断APP是否在前台
     * @return importance 为前台(100)时返回 true
     */
    public static boolean isInForeground() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills importance for the calling process, so no Context is needed; only
        // IMPORTANCE_FOREGROUND counts, not visible or service levels.
        ActivityManager.getMyMemoryState(appProcessInfo);
        LogUtils.Log("App importance = " + appProcessInfo.importance);
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static boolean isSkipForeground(Context context) {
        boolean skipForeground = SharedPreferencesUtils.getInstance(context).get("sdk_notification_skip_foreground", false);
        // isInForeground runs and logs even when the skip flag is off; the result needs both the
        // flag and foreground state.
        boolean isForeground = isInForeground();
        return skipForeground && isForeground;
    }


    public static boolean isSkipAlarmWithTime(Context context) {
        String installDateStr = SharedPreferencesUtils.getInstance(context).get("sdk_app_install_time",  "");
        if (TextUtils.isEmpty(installDateStr)) {
            return false;
        }
        // Read with an Integer default, so the key must have been saved as an int.
        int skipAlarmTime = SharedPreferencesUtils.getInstance(context).get("sdk_notification_skip_time", 0);
        // 0 disables the rule, -1 skips for the whole calendar day of install, and any other value
        // skips while fewer hours than it have passed: with 24, an install 10 hours ago returns
        // true and one 30 hours ago returns false.
        if (skipAlarmTime == 0) {
            return false;
        }
        if (skipAlarmTime == -1) {
            return isFirstDay(context);
        }
        int hours = getInstallHours(context);
        return hours < skipAlarmTime;
    }

    /**
     * 获取当前时间并格式化为字符串
     *
     * @return 当前时间的字符串表示
     */
    public static String getCurrentTimeStr() {
        // 创建SimpleDateFormat对象，指定日期格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        // 获取当前时间
        Date now = new Date();

        // 将当前时间格式化为字符串
        return sdf.format(now);
    }

    public static String formatFrom(int from) {
        // Unknown sources are reported as "local", the same as the native constant.
        return switch (from) {
            case Constants.PUSH_FROM_NATIVE -> "local";
            case Constants.PUSH_FROM_FCM -> "fcm";
            default -> "local";
        };
    }

    public static String getTodayDate() {
        // Dashed yyyy-MM-dd in the default time zone, a different pattern from the yyyyMMddHHmmss
        // timestamps parsed above.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date());
    }
}
