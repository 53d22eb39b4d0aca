/*
 * Handles alarm broadcasts, notification clicks and boot completion. An alarm broadcast with the
 * right request code either takes the one-off path or runs a chain of checks before
 * UnityNotificationManager posts it: the enable flag, the install-time skip, the foreground skip,
 * the cached alarm lookup, then the cache's push check. Looping alarms are rescheduled along the
 * way. A click logs analytics, marks the alarm clicked in the cache and launches the app unless
 * the click already came from inside it. On boot, the reminder scheduler is restored and every
 * alarm in the cached config is scheduled again.
 */
package com.pridatra.notification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.pridatra.notification.Alarm;
import com.pridatra.notification.Constants;
import com.pridatra.notification.FirebaseEvent;
import com.pridatra.notification.ReminderPushAnalytics;
import com.pridatra.notification.ReminderPushScheduler;
import com.pridatra.notification.UnityNotificationCache;
import com.pridatra.notification.UnityNotificationManager;
import com.pridatra.notification.model.AlarmInfo;
import com.pridatra.notification.model.NotificationConfig;
import com.pridatra.notification.utils.LogUtils;
import com.pridatra.notification.utils.SharedPreferencesUtils;
import com.pridatra.notification.utils.Utils;
import com.safedk.android.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class NotificationReceiver extends BroadcastReceiver {
    public static final String ACTION_ALARM_RECEIVER = "com.pridatra.unity.notification.ACTION_ALARM_RECEIVER";
    public static final String ACTION_CLICK_NOTIFICATION = "com.pridatra.unity.notification.ACTION_CLICK_NOTIFICATION";
    public static final String EXTRA_REQUEST_CODE = "EXTRA_REQUEST_CODE";
    public static final String EXTRA_ALARM_ID = "EXTRA_ALARM_ID";
    public static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
    public static final String EXTRA_ALARM_FROM = "EXTRA_ALARM_FROM";
    public static final String EXTRA_ALARM_FULLSCREEN = "EXTRA_ALARM_FULLSCREEN";
    public static final String EXTRA_ALARM_FROM_NOTIFICATION = "EXTRA_ALARM_FROM_NOTIFICATION";

    public static final String EXTRA_ALARM_ONCE = "EXTRA_ALARM_ONCE";
    public static final String EXTRA_ALARM_UUID = "EXTRA_ALARM_UUID";
    public static final String EXTRA_ONCE_TITLE = "EXTRA_ONCE_TITLE";
    public static final String EXTRA_ONCE_BODY = "EXTRA_ONCE_BODY";

    /**
     * Both handlers ignore intents whose EXTRA_REQUEST_CODE differs from this value; a missing
     * extra reads as 0 and is ignored too.
     */
    public static final int REQUEST_CODE_NOTIFICATION = 4097;

    private void HandlerPush(Context context, Intent intent) {
        int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
        if (requestCode != REQUEST_CODE_NOTIFICATION) {
            return;
        }

        // One-off pushes skip all the alarm-config checks below and are handled by handleOncePush.
        if (intent.getBooleanExtra(EXTRA_ALARM_ONCE, false)) {
            handleOncePush(context, intent);
            return;
        }

        // A broadcast with no source extra is treated as a native alarm.
        int alarmFrom = intent.getIntExtra(EXTRA_ALARM_FROM, Constants.PUSH_FROM_NATIVE);
        FirebaseEvent.getInstance(context).logEvent("User_Alarm_Receiver", "from", Utils.formatFrom(alarmFrom));

        // Here a missing flag counts as disabled, so nothing is posted until the flag has been
        // saved as true.
        boolean isNotDisabled = SharedPreferencesUtils.getInstance(context).get("sdk_notification_enable", false);
        if (!isNotDisabled) {
            FirebaseEvent.LogAlarmNotPush(context, alarmFrom, "notification disabled");
            return;
        }

        int alarmId = intent.getIntExtra(EXTRA_ALARM_ID, -1);
        // On Android 12 (S) and later, a native looping alarm is rescheduled before any skip
        // check, so an early return below still leaves its next occurrence set. On older versions,
        // and for FCM pushes, the reschedule happens only after the install-time and foreground
        // skips pass and the alarm is found.
        boolean restoreAlarmInfoFirst = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmFrom == Constants.PUSH_FROM_NATIVE;
        // This restored info is reused at the lookup below, so the cache is read only once on this
        // path.
        AlarmInfo restoredAlarmInfo = restoreAlarmInfoFirst ? UnityNotificationCache.getInstance().getAlarmInfo(context, alarmId) : null;
        if (restoreAlarmInfoFirst && restoredAlarmInfo != null && restoredAlarmInfo.loop) {
            Alarm.setAlarm(context, restoredAlarmInfo);
        }

        boolean isSkipWithTime = Utils.isSkipAlarmWithTime(context);
        if (isSkipWithTime) {
            FirebaseEvent.LogAlarmNotPush(context, alarmFrom, "skip with install time");
            // Along with the skip, it logs the stored install time (or "unknown"), the configured
            // skip hours, the hours since install and the current time to the second.
            String strTime = SharedPreferencesUtils.getInstance(context).get("sdk_app_install_time", "");
            int skipTime = SharedPreferencesUtils.getInstance(context).get("sdk_notification_skip_time", 0);
            HashMap<String, Object> params = new HashMap<>();
            params.put("install_time", TextUtils.isEmpty(strTime) ? "unknown" : strTime);
            params.put("skip_hour", skipTime);
            params.put("install_hour", Utils.getInstallHours(context));
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            params.put("current_time", format.format(new Date()));
            FirebaseEvent.getInstance(context).logEvent("User_Skip_Alarm_Info", params);
            return;
        }

        boolean isSkipForeground = Utils.isSkipForeground(context);
        // When Utils.isSkipForeground reports true, both a Push_Gaming_Show event and a not-pushed
        // reason are logged, and nothing is posted.
        if (isSkipForeground) {
            FirebaseEvent.getInstance(context).logEvent("Push_Gaming_Show");
            FirebaseEvent.LogAlarmNotPush(context, alarmFrom, "skip with foreground");
            return;
        }

        AlarmInfo alarmInfo = restoreAlarmInfoFirst ? restoredAlarmInfo : UnityNotificationCache.getInstance().getAlarmInfo(context, alarmId);
        // An alarm id that is missing from the cached config, including the -1 default, stops
        // here.
        if (alarmInfo == null) {
            FirebaseEvent.LogAlarmNotPush(context, alarmFrom, "alarm info is null");
            return;
        }

        // The !restoreAlarmInfoFirst check keeps an alarm that was already rescheduled above from
        // being set a second time.
        if (alarmInfo.loop && !restoreAlarmInfoFirst) {
            Alarm.setAlarm(context, alarmInfo);
        }

        // A false result is logged with the reason "alarm pushed", and nothing is posted.
        boolean canSend = UnityNotificationCache.getInstance().checkCanPushAlarm(context, alarmInfo);
        if (!canSend) {
            FirebaseEvent.LogAlarmNotPush(context, alarmFrom, "alarm pushed");
            return;
        }
        boolean isSend = UnityNotificationManager.getInstance().sendNotification(context, alarmInfo, alarmFrom);
        if (isSend) {
            // The alarm id is recorded in the cache through addSkipAlarm only after a successful
            // send.
            UnityNotificationCache.getInstance().addSkipAlarm(context, alarmInfo.id);
        } else {
            FirebaseEvent.LogAlarmNotPush(context, alarmFrom, "send notification failed");
        }
    }

    /**
     * Handles a tap on a posted notification. For one-off clicks there is no config lookup; a
     * click on the reminder id also reports its click token to ReminderPushAnalytics. For config
     * alarms, click events are logged only when the click did not come from the full-screen view.
     * Nothing happens when the alarm is no longer in the cache.
     */
    private void handleClickNotify(Context context, Intent intent) {
        int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
        if (requestCode != REQUEST_CODE_NOTIFICATION) {
            return;
        }
        int alarmId = intent.getIntExtra(EXTRA_ALARM_ID, -1);
        int msgId = intent.getIntExtra(EXTRA_MESSAGE_ID, -1);
        int alarmFrom = intent.getIntExtra(EXTRA_ALARM_FROM, Constants.PUSH_FROM_NATIVE);
        boolean alarmFullScreen = intent.getBooleanExtra(EXTRA_ALARM_FULLSCREEN, false);
        if (intent.getBooleanExtra(EXTRA_ALARM_ONCE, false)) {
            if (alarmId == ReminderPushAnalytics.ID) {
                LogUtils.Recall("click_received", "clickToken=" + intent.getStringExtra(EXTRA_ALARM_UUID));
                ReminderPushAnalytics.clicked(context, intent.getStringExtra(EXTRA_ALARM_UUID));
            }
            UnityNotificationCache.getInstance().setNotificationClick(context, alarmId);
            launchAppIfNeeded(context, intent);
            return;
        }
        AlarmInfo alarmInfo = UnityNotificationCache.getInstance().getAlarmInfo(context, alarmId);
        if (alarmInfo != null) {
            if (!alarmFullScreen) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("alarm_id", alarmInfo.id);
                data.put("msg_id", msgId);
                data.put("from", Utils.formatFrom(alarmFrom));
                data.put("game_sys", 0);
                // The same parameters are logged twice: once under the alarm's configured
                // clickEvent name and once under the shared User_Alarm_Click name. game_sys is
                // always 0 here.
                FirebaseEvent.getInstance(context).logEvent(alarmInfo.clickEvent, data);
                FirebaseEvent.getInstance(context).logEvent("User_Alarm_Click", data);
            }
            UnityNotificationCache.getInstance().setNotificationClick(context, alarmInfo.id);
            launchAppIfNeeded(context, intent);
        }
    }

    /**
     * Reminder pushes go to ReminderPushScheduler before the enable and foreground checks, so
     * those checks don't apply to them here. Any other one-off push needs the enable flag saved as
     * true, no foreground skip and a non-negative id.
     */
    private void handleOncePush(Context context, Intent intent) {
        if (intent.getIntExtra(EXTRA_ALARM_ID, -1) == ReminderPushAnalytics.ID) {
            ReminderPushScheduler.deliver(context, intent);
            return;
        }
        boolean enabled = SharedPreferencesUtils.getInstance(context).get("sdk_notification_enable", false);
        if (!enabled || Utils.isSkipForeground(context)) {
            return;
        }
        int alarmId = intent.getIntExtra(EXTRA_ALARM_ID, -1);
        if (alarmId < 0) {
            return;
        }
        // Title and body come straight from the intent extras and are null when absent.
        String title = intent.getStringExtra(EXTRA_ONCE_TITLE);
        String body = intent.getStringExtra(EXTRA_ONCE_BODY);
        UnityNotificationManager.getInstance().sendOnceNotification(context, alarmId, title, body);
    }

    /**
     * Schedules every alarm in the cached config; a missing config, or an empty or missing alarm
     * list, schedules nothing.
     */
    private void initPushAlarm(Context context) {
        NotificationConfig config = UnityNotificationCache.getInstance().GetNotificationConfig(context.getApplicationContext());
        if (config == null || config.infos == null || config.infos.isEmpty()) {
            return;
        }
        for (int i = 0; i < config.infos.size(); ++i) {
            AlarmInfo info = config.infos.get(i);
            Alarm.setAlarm(context.getApplicationContext(), info);
        }
    }

    /**
     * Opens the app's launch activity unless EXTRA_ALARM_FROM_NOTIFICATION is true. Nothing is
     * launched when the package has no launcher intent.
     */
    private void launchAppIfNeeded(Context context, Intent intent) {
        boolean startFromNotification = intent.getBooleanExtra(EXTRA_ALARM_FROM_NOTIFICATION, false);
        if (!startFromNotification) {
            Intent launcherIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launcherIntent != null) {
                startActivity(context, launcherIntent);
            }
        }
    }

    /**
     * A null intent is ignored. Otherwise a fixed marker is logged through Logger before the
     * activity is started with the given context.
     */
    public static void startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A reminder intent is written to the recall log with its action and once flag before it
        // is dispatched.
        if (intent.getIntExtra(EXTRA_ALARM_ID, -1) == ReminderPushAnalytics.ID) {
            LogUtils.Recall("receiver", "action=" + intent.getAction()
                    + " once=" + intent.getBooleanExtra(EXTRA_ALARM_ONCE, false));
        }
        // On boot, reminder pushes are restored first and then the config alarms are rescheduled.
        // The boot intent is never passed to the alarm or click handlers.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            LogUtils.Recall("restore_trigger", "source=boot");
            ReminderPushScheduler.restore(context.getApplicationContext());
            initPushAlarm(context);
            return;
        }

        // Actions other than the alarm and click actions are ignored.
        if (ACTION_ALARM_RECEIVER.equals(intent.getAction())) {
            HandlerPush(context, intent);
        } else if (ACTION_CLICK_NOTIFICATION.equals(intent.getAction())) {
            handleClickNotify(context, intent);
        }
    }

}
