/*
 * Plays out the game's launch against the notification plug-in under Robolectric and prints what
 * happens instead of asserting anything. It reads a config file and a language name from system
 * properties and builds the launcher activity. It then calls initNotification,
 * setNotificationConfig, startNotification, addOnceNotification and logAppLaunch on the
 * UnityNotification singleton in that order, so the config is stored before any alarm is scheduled
 * from it. Next it reports the process as cached to the shadow ActivityManager. Finally it lists
 * Robolectric's scheduled alarms in trigger order and fires each one, printing every notification
 * that is posted.
 */
package com.syrera.puzzle.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.pridatra.notification.UnityNotification;
import com.pridatra.notification.utils.Utils;
import com.unity3d.player.UnityPlayerActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Not a test: does the Unity game's part under Robolectric, the Android host. It starts the
 * launcher activity, makes the calls that the game's scripts make at launch with the config file
 * given by -Dexample.config (and the language by -Dexample.language), then fires the scheduled
 * alarms with the app in the background and prints what came of them.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLaunchExample {
    @Test
    public void run() throws Exception {
        // The path is resolved against the working directory; a missing file makes readAllBytes
        // throw, which ends the run before the plug-in is touched.
        String config = new String(Files.readAllBytes(Paths.get(
                System.getProperty("example.config", "example/sample-config.json"))), StandardCharsets.UTF_8);
        // A display name such as "English" or "Spanish" is expected; the receiver tests show that
        // a name with no matching content falls back to the English text.
        String language = System.getProperty("example.language", "English");

        // setup() takes the activity through create, start and resume, so the plug-in gets a live
        // activity as its Context.
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityNotification plugin = UnityNotification.getInstance();
        // A skip time of 0 is the case that isSkipAlarmWithTime answers false even for an install
        // time of now, so nothing is held back for being too soon after install.
        plugin.initNotification(game, Utils.getCurrentTimeStr(), 0, true, true, language);
        // Has to come before startNotification, which schedules one alarm for each notification in
        // the stored config.
        plugin.setNotificationConfig(game, config);
        plugin.startNotification(game);
        // Id 102 is the reminder id in the tests: its alarm carries a pending token and
        // startNotification restores it. It triggers at the time getNextAlarmPushTime(23, 59)
        // gives.
        plugin.addOnceNotification(game, 23, 59, 102, "We miss you", "Come back for a quick round.");
        // logAppLaunch inspects the activity's launch intent; a click is relayed only when that
        // intent came from a notification tap, and this is a plain launch.
        plugin.logAppLaunch(game);

        // The player leaves the game: the host now reports the process in the background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        // The entry carries this process's own pid so it describes the running app; setProcesses
        // replaces the whole list the shadow reports.
        background.pid = Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));

        AlarmManager alarmManager = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // A snapshot, sorted below, fixes which alarms are fired: firing a looping alarm schedules
        // a new one, and that one is not fired again here.
        List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf(alarmManager).getScheduledAlarms());
        // ScheduledAlarm orders by trigger time, so both listings run earliest first.
        Collections.sort(alarms);
        System.out.println("Scheduled alarms: " + alarms.size());
        // getActiveNotifications returns everything still shown, so earlier notifications come
        // back on every pass; this identity-keyed set prints each Notification object only the
        // first time it is seen.
        Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ScheduledAlarm alarm : alarms) {
            // The Intent inside the PendingIntent carries EXTRA_ALARM_ID, the same extra
            // Host.alarm matches on; -1 marks an alarm without it.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("  alarm id " + intent.getIntExtra("EXTRA_ALARM_ID", -1)
                    + " at " + time.format(new Date(alarm.getTriggerAtMs())));
        }
        System.out.println("Posted notifications:");
        for (ScheduledAlarm alarm : alarms) {
            alarm.operation.send();
            // Running the main looper lets the receiver finish posting before the active list is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
                Notification notification = posted.getNotification();
                if (printed.add(notification)) {
                    System.out.println("  #" + posted.getId() + " "
                            + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                            + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                            + (notification.fullScreenIntent != null ? " (full-screen card)" : ""));
                }
            }
        }
    }
}
