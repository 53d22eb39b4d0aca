/*
 * Checks that MessageService, built fresh for each test under Robolectric with FirebaseAnalytics
 * shadowed, turns FCM data messages into analytics events and posted notifications, and stores a
 * new token where UnityNotificationHelper reads it. Each test starts after Host.reset, start and
 * background, and every message goes through receive, which idles the Host before the test
 * asserts.
 */
package com.pridatra.notification.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pridatra.notification.Host;
import com.pridatra.notification.ShadowFirebaseAnalytics;
import com.pridatra.notification.UnityNotification;
import com.pridatra.notification.UnityNotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** FCM messages and tokens that MessageService receives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseAnalytics.class)
public class MessageServiceTest {
    private MessageService service;

    @Before
    public void setUp() {
        Host.reset();
        Host.start("English");
        Host.background();
        service = Robolectric.buildService(MessageService.class).create().get();
    }

    /**
     * Sends only the action and message_id keys, so the service sees a data message with no
     * notification part.
     */
    private void receive(String action, String messageId) {
        Bundle data = new Bundle();
        data.putString("action", action);
        data.putString("message_id", messageId);
        service.onMessageReceived(new RemoteMessage(data));
        Host.idle();
    }

    @Test
    public void anFcmMessageIsPushedThroughTheReceiver() {
        receive("fcm_message", "2");

        // params is looked up at the index of the event's name, so the first User_FCM_Arrive
        // event's bundle is read; the string id "2" must arrive there as the int 2.
        assertEquals(2, ShadowFirebaseAnalytics.params.get(
                ShadowFirebaseAnalytics.events.indexOf("User_FCM_Arrive")).getInt("num"));
        // The posted notification is found under the same number as the message id.
        assertNotNull(Host.posted(2));
        assertEquals(1, Host.count("User_FCM_Push"));
        assertEquals("fcm", ShadowFirebaseAnalytics.params.get(
                ShadowFirebaseAnalytics.events.indexOf("User_Alarm_Push")).getString("from"));
    }

    @Test
    public void onlyAnEnabledFcmMessageActionIsPushed() {
        // Both arrivals count as User_FCM_Arrive, but neither the "other" action nor the
        // fcm_message sent after updateEnable(false) is pushed or posted.
        receive("other", "2");
        UnityNotification.getInstance().updateEnable(Host.app(), false);
        receive("fcm_message", "2");

        assertEquals(2, Host.count("User_FCM_Arrive"));
        assertEquals(0, Host.count("User_Alarm_Receiver"));
        assertNull(Host.posted(2));
    }

    @Test
    public void theNewTokenIsWhatTheGameReads() {
        service.onNewToken("token-1");

        // The token passes from onNewToken to getFirebaseMessageToken through the app context.
        assertEquals("token-1", UnityNotificationHelper.getFirebaseMessageToken(Host.app()));
    }
}
