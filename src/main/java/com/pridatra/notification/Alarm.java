/*
 * Schedules and cancels the alarms that deliver broadcasts to NotificationReceiver through
 * AlarmManager. Repeating alarms from setAlarm use a request code looked up in
 * UnityNotificationCache. One-shot alarms use their id directly as the request code and carry
 * title and body as extras. One-shot set and remove requests for id 102 are routed to
 * ReminderPushScheduler, and the Recall log lines are written only for that id. A PendingIntent
 * lookup or cancel only matches when its action, target receiver and request code equal those used
 * when the alarm was scheduled.
 */
package com.pridatra.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pridatra.notification.model.AlarmInfo;
import com.pridatra.notification.receivers.NotificationReceiver;
import com.pridatra.notification.utils.LogUtils;
import com.pridatra.notification.utils.NotificationUtils;

import java.util.Calendar;

public class Alarm {

    // Alarm id handled by ReminderPushScheduler and traced through LogUtils.Recall
    private static final int REMINDER_ALARM_ID = 102;

    /**
     * On API 34 and up, cancelAll removes every alarm this app registered, one-shot alarms
     * included. Older versions have no such call, so the loop rebuilds the PendingIntent for each
     * alarm id from 1 to 14 and cancels it.
     */
    public static void cancelAllAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            alarmManager.cancelAll();
            return;
        }
        for (int id = 1; id < 15; ++id) {
            Intent alarm = new Intent(context, NotificationReceiver.class);
            alarm.setAction("com.pridatra.unity.notification.ACTION_ALARM_RECEIVER");
            // Uses the same cached request code that setAlarm registered with, so the rebuilt
            // PendingIntent identifies the same alarm.
            int requestCode = UnityNotificationCache.getInstance().getNotificationRequestCode(context, id);
            // The action and the mutability flag are those of setAlarm, or the lookup matches no
            // scheduled alarm.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarm, flags);
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent when none
     * exists for this action, receiver and request code id, and then nothing is cancelled. Both
     * the alarm and the PendingIntent itself are cancelled, so a later FLAG_NO_CREATE lookup for
     * the same id returns null.
     */
    static void cancelOncePendingIntent(Context context, int id) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction("com.pridatra.unity.notification.ACTION_ALARM_RECEIVER");
        int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, flags);
        if (pendingIntent == null) {
            if (id == REMINDER_ALARM_ID) {
                LogUtils.Recall("alarm_cancel_skipped", "reason=no_pending_intent");
            }
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        pendingIntent.cancel();
        if (id == REMINDER_ALARM_ID) {
            LogUtils.Recall("alarm_cancel_returned", "managerAvailable=" + (alarmManager != null));
        }
    }

    /**
     * Reminder id 102 is cancelled through ReminderPushScheduler; every other id goes straight to
     * the PendingIntent cancel.
     */
    public static void removeOnceAlarm(Context context, int id) {
        if (id == REMINDER_ALARM_ID) {
            ReminderPushScheduler.cancel(context);
            return;
        }
        cancelOncePendingIntent(context, id);
    }

    /**
     * Registers a one-shot RTC_WAKEUP alarm at wall-clock time when, in epoch milliseconds. Any
     * alarm already set for the same id is cancelled first, so calling again replaces it rather
     * than adding a second one. The schedule token is attached only for id 102; setOnceAlarmAt
     * passes null.
     */
    static void scheduleOnceAlarmAt(Context context, long when, int id, String title, String body, String scheduleToken) {
        cancelOncePendingIntent(context, id);
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction("com.pridatra.unity.notification.ACTION_ALARM_RECEIVER");
        // These extras mark the alarm as native and once-only and give the receiver the text to
        // show; EXTRA_MESSAGE_ID is fixed at 1.
        intent.putExtra("EXTRA_REQUEST_CODE", NotificationReceiver.REQUEST_CODE_NOTIFICATION);
        intent.putExtra("EXTRA_ALARM_ID", id);
        intent.putExtra("EXTRA_MESSAGE_ID", 1);
        intent.putExtra("EXTRA_ALARM_FROM", Constants.PUSH_FROM_NATIVE);
        intent.putExtra("EXTRA_ALARM_ONCE", true);
        intent.putExtra("EXTRA_ONCE_TITLE", title);
        intent.putExtra("EXTRA_ONCE_BODY", body);
        if (id == REMINDER_ALARM_ID) {
            intent.putExtra("EXTRA_SILENT_RECALL_TOKEN", scheduleToken);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is the alarm id itself, matching the lookup in cancelOncePendingIntent.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, id, intent, flags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With no AlarmManager the alarm is not scheduled, and only the reminder id logs the
        // reason.
        if (alarmManager == null) {
            if (id == REMINDER_ALARM_ID) {
                LogUtils.Recall("alarm_skipped", "reason=no_alarm_manager scheduleToken=" + scheduleToken);
            }
            return;
        }
        // From API 31, exact alarms need the exact-alarm permission. Without it the alarm falls
        // back to an inexact one, which may fire later than when but can still run while the
        // device is idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            if (id == REMINDER_ALARM_ID) {
                LogUtils.Recall("alarm_request", "mode=inexact reason=exact_not_allowed targetMs=" + when + " scheduleToken=" + scheduleToken);
            }
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarmIntent);
            if (id == REMINDER_ALARM_ID) {
                LogUtils.Recall("alarm_registered", "mode=inexact targetMs=" + when + " scheduleToken=" + scheduleToken);
            }
        } else {
            // If the exact call throws SecurityException, the catch registers the same alarm
            // inexactly, so an alarm is still set.
            try {
                if (id == REMINDER_ALARM_ID) {
                    LogUtils.Recall("alarm_request", "mode=exact targetMs=" + when + " scheduleToken=" + scheduleToken);
                }
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarmIntent);
                if (id == REMINDER_ALARM_ID) {
                    LogUtils.Recall("alarm_registered", "mode=exact targetMs=" + when + " scheduleToken=" + scheduleToken);
                }
            } catch (SecurityException ignored) {
                if (id == REMINDER_ALARM_ID) {
                    LogUtils.Recall("alarm_request", "mode=inexact reason=exact_security_exception targetMs=" + when + " scheduleToken=" + scheduleToken);
                }
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarmIntent);
                if (id == REMINDER_ALARM_ID) {
                    LogUtils.Recall("alarm_registered", "mode=inexact targetMs=" + when + " scheduleToken=" + scheduleToken);
                }
            }
        }
    }

    /**
     * Registers one trigger at the next hour:minute time computed by getNextAlarmPushTime. From
     * API 31 the inexact setAndAllowWhileIdle is used, which needs no exact-alarm permission;
     * older versions get exact timing.
     */
    public static void setAlarm(Context context, AlarmInfo info) {
        long when = NotificationUtils.getNextAlarmPushTime(info.hour, info.minute);

        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction("com.pridatra.unity.notification.ACTION_ALARM_RECEIVER");

        intent.putExtra("EXTRA_REQUEST_CODE", NotificationReceiver.REQUEST_CODE_NOTIFICATION);
        intent.putExtra("EXTRA_ALARM_ID", info.id);

        PendingIntent alarmIntent;
        int requestCode = UnityNotificationCache.getInstance().getNotificationRequestCode(context, info.id);
        // API 31+ requires an explicit mutability flag for getBroadcast. The FLAG_MUTABLE chosen
        // here is what cancelAllAlarm's rebuilt lookup uses too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarmIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarmIntent);
        }
    }

    /**
     * Builds the trigger time in the device's default time zone with seconds and milliseconds
     * zeroed. The caller's month is 1-based, so month 3 becomes Calendar index 2 (March). The
     * default Calendar is lenient, so out-of-range values roll over: day 31 with month 4 lands on
     * the first of May.
     */
    public static void setOnceAlarm(Context context, int year, int month, int day, int hour, int minute, int alarmId, String title, String body) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        setOnceAlarmAt(context, calendar.getTimeInMillis(), alarmId, title, body);
    }

    /**
     * Fires at the next occurrence of hour:minute, as computed by getNextAlarmPushTime.
     */
    public static void setOnceAlarm(Context context, int hour, int minute, int alarmId, String title, String body) {
        long when = NotificationUtils.getNextAlarmPushTime(hour, minute);
        setOnceAlarmAt(context, when, alarmId, title, body);
    }

    /**
     * Single routing point for one-shot alarms: id 102 goes to ReminderPushScheduler, and every
     * other id is scheduled directly with no schedule token.
     */
    private static void setOnceAlarmAt(Context context, long when, int alarmId, String title, String body) {
        if (alarmId == REMINDER_ALARM_ID) {
            ReminderPushScheduler.schedule(context, when, title, body);
            return;
        }
        scheduleOnceAlarmAt(context, when, alarmId, title, body, null);
    }
}
