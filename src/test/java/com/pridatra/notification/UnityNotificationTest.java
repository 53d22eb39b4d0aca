/*
 * Tests the entry points the game's scripts call on the UnityNotification singleton. They cover
 * saving the init settings, storing the config, and scheduling, removing and clearing the
 * configured and one-off alarms. They also cover the switches for skipping, enabling, keeping
 * earlier notifications and badge mode. Each test resets through Host.reset and then takes a new
 * SharedPreferencesUtils, so the assertions read what the plug-in wrote in this test. Tests that
 * check delivery report the app as backgrounded and fire alarms through Host.
 */
package com.pridatra.notification;

import static com.pridatra.notification.Host.alarm;
import static com.pridatra.notification.Host.app;
import static com.pridatra.notification.Host.count;
import static com.pridatra.notification.Host.fire;
import static com.pridatra.notification.Host.posted;
import static com.pridatra.notification.Host.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.pridatra.notification.utils.NotificationUtils;
import com.pridatra.notification.utils.SharedPreferencesUtils;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The calls that the game's scripts make on UnityNotification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseAnalytics.class)
public class UnityNotificationTest {
    private final UnityNotification plugin = UnityNotification.getInstance();
    private SharedPreferencesUtils prefs;

    @Before
    public void setUp() {
        Host.reset();
        // Taken after reset, so this is a new instance and not one left from an earlier test.
        prefs = SharedPreferencesUtils.getInstance(app());
    }

    @Test
    public void initNotificationSavesTheSettingsAndLogsInit() {
        // Both flags are true, and they are saved as the vibration and enable settings checked
        // below.
        plugin.initNotification(app(), "20260101120000", 24, true, true, "Spanish");

        assertEquals("20260101120000", prefs.get("sdk_app_install_time", ""));
        assertEquals(24, (int) prefs.get("sdk_notification_skip_time", 0));
        assertTrue(prefs.get("sdk_notification_has_vibration", false));
        assertTrue(prefs.get("sdk_notification_enable", false));
        assertEquals("Spanish", prefs.get("sdk_notification_language_code", ""));
        assertFalse(prefs.get("sdk_last_active_time", "").isEmpty());
        assertEquals(1, count("Notification_Module_Init"));
        // The init event is the first one logged, so its parameters are at index 0.
        assertEquals("yes", ShadowFirebaseAnalytics.params.get(0).getString("enable"));
    }

    @Test
    public void setNotificationConfigStoresItEncryptedAndReadsItBack() {
        plugin.setNotificationConfig(app(), Host.CONFIG);

        String stored = prefs.get(UnityNotificationCache.SDK_NOTIFICATION_CONFIG, "");
        assertFalse(stored.isEmpty());
        // The stored form must not contain a plain event name from the config; reading alarm 2's
        // clickEvent back proves the cache can decode it.
        assertFalse(stored.contains("Morning_Push"));
        assertEquals("Evening_Click", UnityNotificationCache.getInstance().getAlarmInfo(app(), 2).clickEvent);
    }

    @Test
    public void startNotificationSchedulesEachAlarmAndRestoresTheReminder() {
        plugin.initNotification(app(), "20000101000000", 0, true, false, "English");
        plugin.setNotificationConfig(app(), Host.CONFIG);
        plugin.addOnceNotification(app(), 23, 59, 102, "Come back", "A round is waiting");
        // Id 7 is an ordinary one-off, not the reminder; startNotification is expected to leave it
        // cancelled.
        plugin.addOnceNotification(app(), 23, 59, 7, "Other", "Cancelled by the restart");

        // After the restart the test expects exactly three alarms: config alarms 1 and 2 and the
        // restored reminder 102.
        plugin.startNotification(app());

        assertEquals(NotificationUtils.getNextAlarmPushTime(9, 0), alarm(1).getTriggerAtMs());
        assertEquals(NotificationUtils.getNextAlarmPushTime(21, 0), alarm(2).getTriggerAtMs());
        assertNotNull(alarm(102));
        assertNull(alarm(7));
        assertEquals(3, shadowOf(Host.alarmManager()).getScheduledAlarms().size());
    }

    @Test
    public void addOnceNotificationSchedulesValidDatesAndTimesOnly() {
        plugin.initNotification(app(), "20000101000000", 0, true, false, "English");
        // The month argument counts from 1: 3 becomes Calendar.MARCH, which is 2. A month of 13 or
        // an hour of 24 schedules nothing.
        plugin.addOnceNotification(app(), 2100, 3, 4, 5, 6, 7, "Title", "Body");
        plugin.addOnceNotification(app(), 2100, 13, 4, 5, 6, 8, "Title", "Body");
        plugin.addOnceNotification(app(), 24, 0, 9, "Title", "Body");
        plugin.addOnceNotification(app(), 22, 30, 102, "Come back", "Body");

        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm(7).getTriggerAtMs());
        assertEquals(2100, when.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, when.get(Calendar.MONTH));
        assertEquals(4, when.get(Calendar.DATE));
        assertEquals(5, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(6, when.get(Calendar.MINUTE));
        // A one-off's title travels on the alarm intent as EXTRA_ONCE_TITLE.
        assertEquals("Title", saved(alarm(7).operation).getStringExtra("EXTRA_ONCE_TITLE"));
        assertNull(alarm(8));
        assertNull(alarm(9));
        assertEquals(NotificationUtils.getNextAlarmPushTime(22, 30), alarm(102).getTriggerAtMs());
        // Only the reminder's alarm carries a token extra.
        assertNotNull(saved(alarm(102).operation).getStringExtra(ReminderPushScheduler.EXTRA_TOKEN));
    }

    @Test
    public void removeOnceNotificationCancelsTheAlarmAndTheShownNotification() throws Exception {
        plugin.initNotification(app(), "20000101000000", 0, true, false, "English");
        plugin.addOnceNotification(app(), 23, 58, 7, "Title", "Body");
        plugin.addOnceNotification(app(), 23, 59, 102, "Come back", "Body");
        Host.background();
        fire(7);
        assertNotNull(shadowOf(Host.notificationManager()).getNotification(7));

        // Removing a one-off cancels both its alarm and the notification already shown; removing
        // reminder 102 also keeps startNotification from restoring it.
        plugin.removeOnceNotification(app(), 7);
        plugin.removeOnceNotification(app(), 102);

        assertNull(shadowOf(Host.notificationManager()).getNotification(7));
        assertNull(alarm(7));
        assertNull(alarm(102));
        plugin.startNotification(app());
        assertNull("the cancelled reminder is not restored", alarm(102));
    }

    @Test
    public void cleanNotificationsCancelsEverythingAndDropsTheConfig() {
        Host.start("English");
        plugin.addOnceNotification(app(), 23, 59, 102, "Come back", "Body");

        plugin.cleanNotifications(app());

        assertTrue(shadowOf(Host.alarmManager()).getScheduledAlarms().isEmpty());
        // After cleaning, the cache returns null for the config, so startNotification has nothing
        // to schedule from.
        assertNull(UnityNotificationCache.getInstance().GetNotificationConfig(app()));
        plugin.startNotification(app());
        assertTrue(shadowOf(Host.alarmManager()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void cleanNotificationsBeforeApi34CancelsTheScheduledAlarms() {
        // SDK_INT is forced to Tiramisu to take the path for devices before API 34. It is set back
        // in finally because the static field would otherwise stay changed for later tests in the
        // same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.TIRAMISU);
        try {
            Host.start("English");

            plugin.cleanNotifications(app());

            assertTrue(shadowOf(Host.alarmManager()).getScheduledAlarms().isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        }
    }

    @Test
    public void skipNotificationKeepsThatAlarmFromBeingPushedToday() throws Exception {
        Host.start("English");
        Host.background();

        // Only alarm 1 is skipped for today; alarm 2 still posts, and the User_Alarm_Not_Push
        // event is expected to carry the reason "alarm pushed".
        plugin.skipNotification(app(), 1);
        fire(1);
        fire(2);

        assertNull(posted(1));
        assertNotNull(posted(2));
        assertEquals("alarm pushed", ShadowFirebaseAnalytics.params.get(
                ShadowFirebaseAnalytics.events.indexOf("User_Alarm_Not_Push")).getString("reason"));
    }

    @Test
    public void updateEnableFalseStopsDeliveryAndCancelsTheReminder() throws Exception {
        Host.start("English");
        plugin.addOnceNotification(app(), 23, 59, 102, "Come back", "Body");
        Host.background();

        // Disabling is expected to hold back alarm 1, cancel the reminder's alarm and log one
        // User_Alarm_Not_Push.
        plugin.updateEnable(app(), false);
        fire(1);

        assertNull(posted(1));
        assertNull(alarm(102));
        assertEquals(1, count("User_Alarm_Not_Push"));
    }

    @Test
    public void updateShowAllKeepsEarlierNotifications() throws Exception {
        Host.start("English");
        Host.background();
        fire(1);

        // With show-all on, alarm 2's post leaves alarm 1's notification in place.
        plugin.updateShowAll(app(), true);
        fire(2);

        assertNotNull(posted(1));
        assertNotNull(posted(2));
    }

    @Test
    public void clearDeliveredNotificationsAndBadgeClearsUnlessModeIsOriginal() throws Exception {
        Host.start("English");
        Host.background();
        fire(1);

        // In the default mode the delivered notification stays; after switching to HIDE, the same
        // call removes it.
        plugin.clearDeliveredNotificationsAndBadge(app());
        assertNotNull(posted(1));

        plugin.setNotificationBadgeMode(app(), NotificationBadgePolicy.HIDE);
        plugin.clearDeliveredNotificationsAndBadge(app());
        assertNull(posted(1));
    }

    @Test
    public void logAppLaunchRelaysANotificationTapToTheReceiverOncePerToken() throws Exception {
        Host.start("English");
        Host.background();
        fire(1);
        PendingIntent tap = posted(1).contentIntent;
        // The tap's content intent opens the game activity, and logAppLaunch reads it from the
        // activity that intent started.
        Intent launch = saved(tap);
        // Copied before the first launch so the second launch carries the same extras, tap token
        // included.
        Intent sameTap = new Intent(launch);
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());

        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();
        plugin.logAppLaunch(game);
        // The relayed click is handled through the main looper, so idle has to run before the
        // events are counted.
        Host.idle();
        UnityPlayerActivity again = Robolectric.buildActivity(UnityPlayerActivity.class, sameTap).setup().get();
        plugin.logAppLaunch(again);
        Host.idle();

        // Two launches from one tap count as a single click.
        assertEquals(1, count("Morning_Click"));
        assertEquals(1, count("User_Alarm_Click"));
        assertEquals(1, (int) prefs.get(UnityNotificationCache.SDK_NOTIFICATION_CLICK_ACTION, 0));
    }

    @Test
    public void badgeModesPickTheirChannelsAndBadges() throws Exception {
        Host.start("English");
        Host.background();
        plugin.updateShowAll(app(), true);
        // ORIGINAL posts on the factory's channel, while SHOW and HIDE use their own channels;
        // only HIDE's channel shows no badge.
        int[] modes = {NotificationBadgePolicy.ORIGINAL, NotificationBadgePolicy.SHOW, NotificationBadgePolicy.HIDE};
        String[] channels = {UnityNotificationFactory.NOTIFICATION_CHANNEL_ID,
                "syrera_push_badge_on_v118", "syrera_push_badge_no_v118"};
        for (int i = 0; i < modes.length; i++) {
            plugin.setNotificationBadgeMode(app(), modes[i]);
            plugin.addOnceNotification(app(), 23, 59, 20 + i, "Title", "Body");
            fire(20 + i);
            Notification notification = shadowOf(Host.notificationManager()).getNotification(20 + i);
            assertEquals(channels[i], notification.getChannelId());
            assertEquals(channels[i] + " badge", i != 2,
                    Host.notificationManager().getNotificationChannel(channels[i]).canShowBadge());
        }
        // The notification posted in SHOW mode, id 21, carries a badge number of 1.
        assertEquals(1, shadowOf(Host.notificationManager()).getNotification(21).number);
        // A value outside the known modes reads back as ORIGINAL.
        plugin.setNotificationBadgeMode(app(), 5);
        assertEquals(NotificationBadgePolicy.ORIGINAL, NotificationBadgePolicy.getMode(app()));
    }
}
