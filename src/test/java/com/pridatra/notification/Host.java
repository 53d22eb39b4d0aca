/*
 * Plays the Android system around the plug-in in tests. It starts the plug-in with a fixed
 * two-alarm config and sets the importance reported for this process. It finds scheduled alarms by
 * the alarm id in their intents, fires them, and runs the main looper so receivers finish their
 * work. Tests call reset first, then start, and usually background before fire, because whether a
 * notification is posted depends on the reported importance. posted links an alarm id to its
 * notification through the request code the plug-in's cache assigns, and count reads the events
 * ShadowFirebaseAnalytics captured.
 */
package com.pridatra.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pridatra.notification.utils.SharedPreferencesUtils;

import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: the Android host's part, and a fresh plug-in state for each test. */
public final class Host {
    /** Alarm 1: 09:00, looping, full screen with pair 2. Alarm 2: 21:00, once, English and French only. */
    public static final String CONFIG = "{\"notifications\":["
            + "{\"id\":1,\"hour\":9,\"minute\":0,\"loop\":true,\"fullscreenId\":2,\"supportFullScreen\":true,"
            + "\"sendEvent\":\"Morning_Push\",\"clickEvent\":\"Morning_Click\"},"
            + "{\"id\":2,\"hour\":21,\"minute\":0,\"loop\":false,\"fullscreenId\":0,"
            + "\"sendEvent\":\"Evening_Push\",\"clickEvent\":\"Evening_Click\"}],"
            + "\"messages\":["
            + "{\"id\":11,\"notification\":1,\"contents\":["
            + "{\"language\":\"en\",\"title\":\"Morning\",\"message\":\"New puzzle\",\"button\":\"Play\"},"
            + "{\"language\":\"es\",\"title\":\"Mañana\",\"message\":\"Nuevo puzle\",\"button\":\"Jugar\"}]},"
            + "{\"id\":21,\"notification\":2,\"contents\":["
            + "{\"language\":\"fr\",\"title\":\"Soir\",\"message\":\"Bonus\",\"button\":\"Prendre\"},"
            + "{\"language\":\"en\",\"title\":\"Evening\",\"message\":\"Bonus ready\",\"button\":\"Claim\"}]}],"
            + "\"fullscreen\":["
            + "{\"id\":12,\"notification\":1,\"contents\":["
            + "{\"language\":\"en\",\"message\":\"Keep your streak\",\"button\":\"Continue\"},"
            + "{\"language\":\"es\",\"message\":\"Sigue la racha\",\"button\":\"Seguir\"}]}]}";

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Robolectric keeps static fields between tests: the preferences singleton and the events. */
    public static void reset() {
        // With sUtils set to null, the next SharedPreferencesUtils.getInstance builds a new
        // instance instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(SharedPreferencesUtils.class, "sUtils", null);
        // Tests index params by positions found in events, so both lists are cleared together to
        // keep their positions matched.
        ShadowFirebaseAnalytics.events.clear();
        ShadowFirebaseAnalytics.params.clear();
    }

    /** The game's start: enabled, no install-time skip, installed now, in the given language. */
    public static void start(String language) {
        // The install time is 2000-01-01 00:00:00 in yyyyMMddHHmmss form, and the skip time is 0,
        // the value for which isSkipAlarmWithTime returns false.
        UnityNotification.getInstance().initNotification(app(), "20000101000000", 0, true, false, language);
        // Must precede startNotification, which schedules from the stored config: alarm 1 at 09:00
        // and alarm 2 at 21:00.
        UnityNotification.getInstance().setNotificationConfig(app(), CONFIG);
        UnityNotification.getInstance().startNotification(app());
    }

    public static void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // The entry uses this process's pid so it describes the app under test; setProcesses
        // replaces the whole list the shadow reports.
        info.pid = Process.myPid();
        info.importance = importance;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    public static void background() {
        // The foreground-skip test shows a notification withheld while the app counts as
        // foreground, so tests that expect a post call this first.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    public static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    public static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The scheduled alarm that carries this alarm id, or null. */
    public static ScheduledAlarm alarm(int id) {
        // Scans every scheduled alarm and returns the first whose intent carries the id; alarms
        // without the extra read as -1 and never match a real id.
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (saved(alarm.operation).getIntExtra("EXTRA_ALARM_ID", -1) == id) {
                return alarm;
            }
        }
        return null;
    }

    public static Intent saved(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    public static void fire(int id) throws Exception {
        // When no alarm carries the id, alarm returns null and this line throws
        // NullPointerException, which the test reports as an error rather than a failed assertion.
        alarm(id).operation.send();
        // Without idle, the receiver's main-thread work would still be queued when the test checks
        // notifications and events.
        idle();
    }

    public static void broadcast(Intent intent) {
        // sendBroadcast only queues delivery; idle runs it.
        app().sendBroadcast(intent);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notification posted under the request code that the cache keeps for this alarm id. */
    public static Notification posted(int alarmId) {
        // Config notifications are not posted under their alarm id. The cache maps each alarm id
        // to a request code, for example 8193 for the first id asked for after reset, and the
        // notification is posted under that code. The result is null when nothing is posted under
        // it.
        int code = UnityNotificationCache.getInstance().getNotificationRequestCode(app(), alarmId);
        return shadowOf(notificationManager()).getNotification(code);
    }

    public static String text(RemoteViews views, int id) {
        // RemoteViews holds only instructions; apply inflates them into real views, with the
        // FrameLayout as parent, so the text can be read.
        View view = views.apply(app(), new FrameLayout(app()));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static int count(String event) {
        // Counts every time the event name was logged since the last reset.
        return Collections.frequency(ShadowFirebaseAnalytics.events, event);
    }
}
