/*
 * Singleton entry point that callers use to configure and drive local notifications. It delegates
 * storage to SharedPreferencesUtils and UnityNotificationCache, and scheduling to Alarm,
 * UnityNotificationManager and ReminderPushScheduler. initNotification stores install time, skip
 * hour, vibration, the enable flag and language, then logs an init event. setNotificationConfig
 * stores the configuration that startNotification later reads to register one alarm per entry.
 * Disabling or cleaning removes the reminder alarm and its delivered notification.
 */
package com.pridatra.notification;

import android.content.Context;

import com.pridatra.notification.model.NotificationConfig;
import com.pridatra.notification.utils.LogUtils;
import com.pridatra.notification.utils.SharedPreferencesUtils;
import com.pridatra.notification.utils.Utils;

public class UnityNotification {
    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that happen exactly once.
     */
    private static class UnityNotificationHolder {
        private static UnityNotification notification = new UnityNotification();
    }

    public static UnityNotification getInstance() {
        return UnityNotificationHolder.notification;
    }

    /**
     * 一次性提醒
     *
     * @param year   年
     * @param month  月
     * @param day    日
     * @param hour   时
     * @param minute 分
     * @param id     通知ID
     */
    public void addOnceNotification(Context context, int year, int month, int day, int hour, int
            minute, int id,String title,String body) {
        if (context == null) return;
        //year-month-day
        //hour-minute
        if (!(year >= 1970 &&
                month >= 1 && month <= 12 &&
                day >= 1 && day <= 31 &&
                hour >= 0 && hour <= 23 &&
                minute >= 0 && minute <= 59)) {
            return;
        }
        Alarm.setOnceAlarm(context.getApplicationContext(), year, month, day, hour, minute, id, title, body);
    }

    /**
     * 一次性提醒
     *
     * @param hour   时
     * @param minute 分
     * @param id     通知ID
     */
    public void addOnceNotification(Context context, int hour, int minute, int id,String title,String body) {
        if (context == null) return;
        //hour-minute
        if (!(hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59)) {
            return;
        }
        Alarm.setOnceAlarm(context.getApplicationContext(), hour, minute, id, title, body);
    }

    /**
     * 清理所有通知，包括闹钟和通知配置
     */
    public void cleanNotifications(Context context) {
        LogUtils.Recall("cancel_trigger", "source=clean_notifications");
        // The reminder is removed first, then every alarm, then the stored config. With the config
        // gone, a later startNotification only restores the reminder and returns.
        removeOnceNotification(context, ReminderPushAnalytics.ID);
        Alarm.cancelAllAlarm(context);
        UnityNotificationCache.getInstance().cleanNotificationConfig(context);
    }

    public void clearDeliveredNotificationsAndBadge(Context context) {
        if (null == context) return;
        UnityNotificationManager.getInstance().clearDeliveredNotificationsAndBadge(context);
    }

    /**
     * 跳过今日通知
     *
     * @param id 通知ID
     */
    public void skipNotification(Context context, int id) {
        UnityNotificationCache.getInstance().addSkipAlarm(context, id);
    }

    /**
     * 初始化通知
     */
    public void initNotification(Context context,
                                 String openInstallDate,
                                 int skipHour,
                                 boolean isDefault,
                                 boolean hasVibration,
                                 String languageCode) {
        SharedPreferencesUtils.getInstance(context).save("sdk_app_install_time", openInstallDate);
        SharedPreferencesUtils.getInstance(context).save("sdk_notification_skip_time", skipHour);
        SharedPreferencesUtils.getInstance(context).save("sdk_notification_has_vibration", hasVibration);
        // Initialization also counts as activity, so the last active time is stamped now.
        updateActiveTime(context);
        // Passing false here also removes the reminder alarm and notification.
        updateEnable(context, isDefault);
        updateLanguage(context, languageCode);
        FirebaseEvent.logInitEvent(context, isDefault);
    }

    /**
     * 保存通知配置
     */
    public void setNotificationConfig(Context context, String json) {
        UnityNotificationCache.getInstance().saveNotificationConfig(context, json);
    }

    /**
     * 更新是否启用
     */
    public void updateEnable(Context context, boolean isEnable) {
        SharedPreferencesUtils.getInstance(context).save("sdk_notification_enable", isEnable);
        // Only disabling removes anything; enabling just stores the flag. ReminderPushScheduler
        // reads this flag before delivering or restoring.
        if (!isEnable) {
            LogUtils.Recall("cancel_trigger", "source=disable_notifications");
            removeOnceNotification(context, ReminderPushAnalytics.ID);
        }
    }

    public void startNotification(Context context) {
        // All alarms are cancelled first so each call starts from nothing registered. The reminder
        // is then restored from its own persisted state, independent of the config.
        Alarm.cancelAllAlarm(context);
        LogUtils.Recall("restore_trigger", "source=start_notifications");
        ReminderPushScheduler.restore(context);
        final NotificationConfig config = UnityNotificationCache.getInstance().GetNotificationConfig(context);
        // A missing config, a missing list or an empty list leaves only the restored reminder
        // scheduled.
        if (config == null) return;
        if (config.infos == null) return;
        if (config.infos.size() == 0) return;
        for (int i = 0; i < config.infos.size(); i++) {
            Alarm.setAlarm(context, config.infos.get(i));
        }
    }

    public void removeOnceNotification(Context context, int id) {
        if (context == null) return;
        Alarm.removeOnceAlarm(context.getApplicationContext(), id);
        UnityNotificationManager.getInstance().removeOnceNotification(context.getApplicationContext(), id);
        // Only removal of the reminder id is logged.
        if (id == ReminderPushAnalytics.ID) {
            LogUtils.Recall("remove_returned", "alarm_and_delivered_cancel_called=true");
        }
    }

    public void logAppLaunch(Context context) {
        UnityNotificationManager.getInstance().handlerAppLaunch(context);
    }

    public void updateActiveTime(Context context) {
        SharedPreferencesUtils.getInstance(context).save("sdk_last_active_time", Utils.getCurrentTimeStr());
    }

    public void updateShowAll(Context context, boolean showAll) {
        SharedPreferencesUtils.getInstance(context).save("sdk_notification_show_all", showAll);
    }

    public void updateLanguage(Context context, String code) {
        SharedPreferencesUtils.getInstance(context).save("sdk_notification_language_code", code);
    }

    public void setNotificationBadgeMode(Context context, int mode) {
        if (context == null) return;
        // A null context is ignored. The mode is passed through without range checks.
        NotificationBadgePolicy.setMode(context.getApplicationContext(), mode);
    }
}
