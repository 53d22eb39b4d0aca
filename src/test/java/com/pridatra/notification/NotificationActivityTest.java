/*
 * Tests NotificationActivity, the full-screen card, against an intent made by real delivery rather
 * than by hand. setUp starts the plug-in in Spanish, reports the app as backgrounded and fires
 * alarm 1, whose config turns on full screen. It then keeps the full-screen intent of the posted
 * notification. Each test opens the activity from that intent, so the card shows exactly what
 * delivery put into it, and the events are counted from zero because of Host.reset.
 */
package com.pridatra.notification;

import static com.pridatra.notification.Host.app;
import static com.pridatra.notification.Host.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridatra.notification.utils.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The full-screen card that a notification's full-screen intent opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseAnalytics.class)
public class NotificationActivityTest {
    private Intent fullScreenIntent;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.start("Spanish");
        Host.background();
        Host.fire(1);
        // posted(1) is null if delivery was skipped, so a change that stops alarm 1 from posting
        // fails here in setUp.
        fullScreenIntent = Host.saved(Host.posted(1).fullScreenIntent);
    }

    private NotificationActivity open() {
        // setup() takes the activity through create, start and resume, so the onCreate checks, the
        // show event and finishing for a missing message have all run before the test looks.
        return Robolectric.buildActivity(NotificationActivity.class, fullScreenIntent).setup().get();
    }

    @Test
    public void showsTheCardAndATapBroadcastsTheClick() {
        NotificationActivity card = open();

        // These are the "es" contents of fullscreen entry 12, which belongs to notification 1,
        // chosen because start was given "Spanish".
        assertEquals("Sigue la racha", ((TextView) card.findViewById(R.id.tv_notification_message)).getText().toString());
        assertEquals("Seguir", ((TextView) card.findViewById(R.id.tv_btn_text)).getText().toString());
        assertEquals("Puzzle Game", ((TextView) card.findViewById(R.id.tv_notification_title)).getText().toString());
        // The expected icon and background are the drawables numbered 2, matching fullscreenId 2
        // in alarm 1's config.
        assertEquals(R.drawable.img_2, shadowOf(((ImageView) card.findViewById(R.id.iv_notification_icon))
                .getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.bg2, shadowOf(card.findViewById(R.id.iv_background).getBackground()).getCreatedFromResId());
        assertEquals(com.syrera.puzzle.game.R.mipmap.app_icon, shadowOf(((ImageView) card.findViewById(R.id.iv_app_icon))
                .getDrawable()).getCreatedFromResId());
        assertEquals(1, count(FirebaseEvent.EVENT_FULLSCREEN_PUSH_SHOW));

        card.findViewById(R.id.fl_content).performClick();
        // The tap's work is queued on the main looper and has to run before the events and
        // preferences are read.
        Host.idle();

        assertEquals(1, count(FirebaseEvent.EVENT_FULLSCREEN_PUSH_CLICK));
        // A card tap counts only as a full-screen click. It still sets the click-action preference
        // to 1 and starts a launcher activity, as the next assertions check.
        assertEquals("a card tap sends no notification click events", 0, count("User_Alarm_Click"));
        assertEquals(1, (int) SharedPreferencesUtils.getInstance(app())
                .get(UnityNotificationCache.SDK_NOTIFICATION_CLICK_ACTION, 0));
        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(card.isFinishing());
    }

    @Test
    public void closeFinishes() {
        NotificationActivity card = open();

        card.findViewById(R.id.iv_close).performClick();

        assertTrue(card.isFinishing());
        assertEquals(0, count(FirebaseEvent.EVENT_FULLSCREEN_PUSH_CLICK));
    }

    @Test
    public void aMissingMessageIsLoggedAndFinishes() {
        // Moving entry 12 to notification 3 leaves alarm 1 with no fullscreen message. The config
        // is replaced after the intent was captured, so the card must read it at open time to see
        // the change.
        UnityNotification.getInstance().setNotificationConfig(app(),
                Host.CONFIG.replace("{\"id\":12,\"notification\":1", "{\"id\":12,\"notification\":3"));

        NotificationActivity card = open();

        assertTrue(card.isFinishing());
        assertEquals(1, count(FirebaseEvent.EVENT_FULLSCREEN_PUSH_MISS));
        assertEquals(0, count(FirebaseEvent.EVENT_FULLSCREEN_PUSH_SHOW));
    }
}
