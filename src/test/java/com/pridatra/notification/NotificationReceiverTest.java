/*
 * Tests the delivery side: alarm broadcasts and notification clicks that reach
 * NotificationReceiver, and the rules that decide whether anything is posted. Each test resets the
 * shared state, starts the plug-in with Host.CONFIG and sets the reported importance. It then
 * fires alarms or broadcasts hand-built intents and checks the posted notifications, the re-armed
 * alarms and the logged events. Several tests treat id 102 as the reminder. Its alarm carries a
 * token, and only the token from its latest scheduling is delivered or counted.
 */
package com.pridatra.notification;

import static com.pridatra.notification.Host.alarm;
import static com.pridatra.notification.Host.app;
import static com.pridatra.notification.Host.count;
import static com.pridatra.notification.Host.fire;
import static com.pridatra.notification.Host.posted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pridatra.notification.receivers.NotificationReceiver;
import com.pridatra.notification.utils.AESEncrypt;
import com.pridatra.notification.utils.SharedPreferencesUtils;
import com.pridatra.notification.utils.Utils;
import com.unity3d.player.UnityPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** What Android starts in NotificationReceiver, and the rules delivery rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseAnalytics.class)
public class NotificationReceiverTest {
    private final UnityNotification plugin = UnityNotification.getInstance();

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Builds the intent a notification tap delivers, with request code 4097 and message 11 fixed.
     * once and token describe a reminder click; a null token still puts EXTRA_ALARM_UUID in the
     * extras with a null value.
     */
    private static Intent click(int alarmId, boolean once, String token) {
        return new Intent(app(), NotificationReceiver.class)
                .setAction(NotificationReceiver.ACTION_CLICK_NOTIFICATION)
                .putExtra("EXTRA_REQUEST_CODE", 4097)
                .putExtra("EXTRA_ALARM_ID", alarmId)
                .putExtra("EXTRA_MESSAGE_ID", 11)
                .putExtra("EXTRA_ALARM_ONCE", once)
                .putExtra("EXTRA_ALARM_UUID", token);
    }

    @Test
    public void scheduledAlarmPostsItsNotificationAndReArmsALoop() throws Exception {
        Host.start("Spanish");
        Host.background();
        // Kept so it can be compared by identity: a looping alarm that fires schedules a new
        // ScheduledAlarm rather than leaving this one in place.
        ScheduledAlarm first = alarm(1);

        fire(1);

        Notification notification = posted(1);
        // Message 11 is the one tied to notification 1, and its "es" contents are used because
        // start was given "Spanish".
        assertEquals("Mañana", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nuevo puzle", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Jugar", Host.text(notification.bigContentView, R.id.tv_btn_text));
        assertNotNull(notification.getLargeIcon());
        // Alarm 1 sets supportFullScreen in the config, so its notification carries a full-screen
        // intent.
        assertNotNull(notification.fullScreenIntent);
        assertTrue("the loop is armed again", alarm(1) != first);
        assertEquals(1, count("User_Alarm_Receiver"));
        assertEquals(1, count("Morning_Push"));
        assertEquals(1, count("User_Alarm_Push"));

        // A second firing of the same alarm on the same day logs no second User_Alarm_Push.
        fire(1);
        assertEquals("pushed once a day", 1, count("User_Alarm_Push"));
    }

    @Test
    public void oneOffAlarmPostsTitleAndBody() throws Exception {
        Host.start("English");
        plugin.addOnceNotification(app(), 23, 59, 7, "Title", "Body");
        Host.background();

        fire(7);

        // One-off alarms are posted under their own id, 7 here, not under a request code from the
        // cache as config alarms are.
        Notification notification = shadowOf(Host.notificationManager()).getNotification(7);
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", Host.text(notification.bigContentView, R.id.tv_notification_message));
        // A plain one-off gets no button label, so the button text is empty.
        assertEquals("", Host.text(notification.bigContentView, R.id.tv_btn_text));
    }

    @Test
    public void reminderIsDeliveredWithItsPendingTokenAndTheRawButtonLabel() throws Exception {
        Host.start("English");
        plugin.addOnceNotification(app(), 23, 59, 102, "Come back", "A round is waiting");
        Host.background();

        fire(102);

        Notification notification = shadowOf(Host.notificationManager()).getNotification(102);
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The label was never passed in; for reminder 102 the plug-in supplies it.
        assertEquals("Play a Round", Host.text(notification.bigContentView, R.id.tv_btn_text));
        assertEquals(1, count("Remind_Push_Show"));
    }

    @Test
    public void reminderTokenRules() throws Exception {
        Host.start("English");
        plugin.addOnceNotification(app(), 23, 59, 102, "Come back", "Body");
        // A copy of the first scheduling's intent. Scheduling 102 again at 23:58 gives the alarm a
        // new token, so this copy becomes stale.
        Intent stale = new Intent(Host.saved(alarm(102).operation));
        plugin.addOnceNotification(app(), 23, 58, 102, "Come back", "Body");
        Host.background();

        // Neither the stale token nor an intent stripped of the token extra posts anything.
        Host.broadcast(stale);
        Intent missing = new Intent(stale);
        missing.removeExtra(ReminderPushScheduler.EXTRA_TOKEN);
        Host.broadcast(missing);
        assertNull("a stale or missing token is not delivered",
                shadowOf(Host.notificationManager()).getNotification(102));

        Intent current = new Intent(Host.saved(alarm(102).operation));
        // Delivering the current token while the app is foreground uses it up without showing it,
        // so the same intent later in the background also shows nothing.
        Host.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        Host.broadcast(current);
        Host.background();
        Host.broadcast(current);
        assertNull("in the foreground the token is consumed unshown",
                shadowOf(Host.notificationManager()).getNotification(102));

        // The 8-argument form takes year, month, day, hour, minute and id; a time in 2000 is past,
        // and the test expects no alarm 102 afterwards.
        plugin.addOnceNotification(app(), 2000, 1, 1, 0, 0, 102, "Come back", "Body");
        assertNull("an expired reminder is not scheduled", alarm(102));
        plugin.addOnceNotification(app(), 23, 59, 102, "", "Body");
        assertNull("a reminder without a title is not scheduled", alarm(102));

        // The reminder waiting to be restored is kept in this preferences file. The test edits its
        // "time" and "title" entries directly, using commit so the write is done before
        // startNotification reads it.
        SharedPreferences pending = app().getSharedPreferences("syrera.silent_recall.pending", 0);
        plugin.addOnceNotification(app(), 23, 59, 102, "Come back", "Body");
        // A stored time of 1 is the case the assertion message calls expired, so startNotification
        // does not restore the reminder.
        pending.edit().putLong("time", 1).commit();
        plugin.startNotification(app());
        assertNull("an expired reminder is not restored", alarm(102));
        plugin.addOnceNotification(app(), 23, 59, 102, "Come back", "Body");
        pending.edit().putString("title", "").commit();
        plugin.startNotification(app());
        assertNull("a reminder without a title is not restored", alarm(102));
    }

    @Test
    public void clickLogsTheAlarmsEventsAndOpensTheGame() {
        Host.start("English");

        // A click for config alarm 1 logs that alarm's clickEvent and User_Alarm_Click, sets the
        // click-action preference to 1 and opens the game activity.
        Host.broadcast(click(1, false, null));

        assertEquals(1, count("Morning_Click"));
        assertEquals(1, count("User_Alarm_Click"));
        assertEquals(1, (int) SharedPreferencesUtils.getInstance(app())
                .get(UnityNotificationCache.SDK_NOTIFICATION_CLICK_ACTION, 0));
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reminderClickIsCountedOncePerToken() {
        Host.start("English");

        // Two taps with token-a, one without a token and one with token-b give two counted clicks.
        // A repeated token and a missing token are both ignored.
        Host.broadcast(click(102, true, "token-a"));
        Host.broadcast(click(102, true, "token-a"));
        Host.broadcast(click(102, true, null));
        Host.broadcast(click(102, true, "token-b"));

        assertEquals(2, count("Remind_Push_Click"));
        // The Count parameter on the last click event is a running total, 2 here.
        assertEquals(2, ShadowFirebaseAnalytics.params.get(
                ShadowFirebaseAnalytics.events.lastIndexOf("Remind_Push_Click")).getInt("Count"));
    }

    @Test
    public void bootRestoresTheReminderAndEveryConfiguredAlarm() {
        Host.start("English");
        plugin.addOnceNotification(app(), 23, 59, 102, "Come back", "Body");
        // Clearing every alarm plays the loss of alarms on reboot; the boot broadcast has to bring
        // back both config alarms and the reminder.
        Host.alarmManager().cancelAll();

        // An implicit broadcast with no component, so it reaches whichever receiver the manifest
        // registers for boot.
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNotNull(alarm(1));
        assertNotNull(alarm(2));
        assertNotNull(alarm(102));
    }

    @Test
    public void installTimeSkip() throws Exception {
        // This is the same yyyyMMddHHmmss form that initNotification receives as the install time.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String now = format.format(new Date());
        String tenHoursAgo = format.format(new Date(System.currentTimeMillis() - 10 * 3600_000L));
        String twoDaysAgo = format.format(new Date(System.currentTimeMillis() - 48 * 3600_000L));
        Host.start("English");
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(app());
        // Each case is install time, skip value and expected result. A skip of 0 never skips. -1
        // skips at install time now but not two days later. 24 skips ten hours after install,
        // while 8 does not.
        Object[][] cases = {{now, 0, false}, {now, -1, true}, {twoDaysAgo, -1, false},
                {tenHoursAgo, 24, true}, {tenHoursAgo, 8, false}};
        for (Object[] c : cases) {
            prefs.save("sdk_app_install_time", c[0]);
            prefs.save("sdk_notification_skip_time", c[1]);
            assertEquals(c[0] + " " + c[1], c[2], Utils.isSkipAlarmWithTime(app()));
        }

        // The install time is still the last case's, ten hours ago, so a skip of 24 applies. The
        // test expects no post, one User_Skip_Alarm_Info event and alarm 1 still scheduled.
        prefs.save("sdk_notification_skip_time", 24);
        Host.background();
        fire(1);
        assertNull(posted(1));
        assertEquals(1, count("User_Skip_Alarm_Info"));
        assertNotNull("the loop stays armed", alarm(1));
    }

    @Test
    public void foregroundSkipAppliesOnlyWhenSetAndInForeground() throws Exception {
        Host.start("English");
        // Show-all keeps earlier notifications, as updateShowAllKeepsEarlierNotifications shows,
        // so a later post does not remove an earlier one in this test.
        plugin.updateShowAll(app(), true);
        UnityNotificationHelper.skipForeground(app(), true);

        // No importance has been reported yet, and the test expects this firing to count as
        // foreground: nothing is posted and Push_Gaming_Show is logged.
        fire(1);
        assertNull(posted(1));
        assertEquals(1, count("Push_Gaming_Show"));

        Host.background();
        fire(1);
        assertNotNull(posted(1));

        // In the foreground with the skip turned off, alarm 2 is still posted, so only the two
        // together hold a notification back.
        Host.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        UnityNotificationHelper.skipForeground(app(), false);
        fire(2);
        assertNotNull(posted(2));
    }

    @Test
    public void todaysListIsResetOnANewDate() throws Exception {
        Host.start("English");
        Host.background();
        plugin.skipNotification(app(), 1);
        // Writes a past date through AESEncrypt, as the cache stores its own values, so the skip
        // list recorded today belongs to another day. The test expects that list to be dropped, so
        // alarm 1 posts.
        SharedPreferencesUtils.getInstance(app()).save(UnityNotificationCache.SDK_SKIP_TODAY_NOTIFICATION_DATE,
                AESEncrypt.encrypt("2000-01-01", "YOUR_CACHE_DATA_KEY"));

        fire(1);

        assertNotNull(posted(1));
    }

    @Test
    public void messagesFallBackToEnglish() throws Exception {
        Host.start("Spanish");
        Host.background();
        // Message 21 has only "fr" and "en" contents, so a Spanish player gets the English title.
        fire(2);
        assertEquals("Evening", posted(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // A language name with no contents at all also falls back to English; show-all is on so
        // alarm 1's post can sit next to alarm 2's.
        plugin.updateLanguage(app(), "Klingon");
        plugin.updateShowAll(app(), true);
        fire(1);
        assertEquals("Morning", posted(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void requestCodeIsKeptPerAlarmId() {
        UnityNotificationCache cache = UnityNotificationCache.getInstance();
        int first = cache.getNotificationRequestCode(app(), 1);
        int second = cache.getNotificationRequestCode(app(), 2);

        // After reset, codes start at 8193 and go up by one for each new alarm id; asking again
        // for an id returns the code already kept for it.
        assertEquals(8193, first);
        assertEquals(8194, second);
        assertEquals(first, cache.getNotificationRequestCode(app(), 1));
    }
}
