/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. Each incoming message first has its
 * message_id read and an arrival event logged, whether or not notifications are enabled. If the
 * stored enable flag is on, and the data's action is fcm_message with a positive id, the id is
 * broadcast to NotificationReceiver as an alarm tagged as coming from FCM. A new token is stored
 * in shared preferences.
 */
package com.pridatra.notification.fcm;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridatra.notification.Constants;
import com.pridatra.notification.FirebaseEvent;
import com.pridatra.notification.receivers.NotificationReceiver;
import com.pridatra.notification.utils.SharedPreferencesUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MessageService extends FirebaseMessagingService {

    public static final String KEY_ACTION = "action";
    public static final String KEY_MESSAGE_ID = "message_id";
    public static final String ACTION_FCM_MESSAGE = "fcm_message";

    /**
     * Returns message_id as an int only when the data has both the action and message_id keys and
     * the id is non-empty; any other case gives -1. A non-numeric id makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int getMessageId(RemoteMessage remoteMessage){
        Map<String, String> data = remoteMessage.getData();
        if (data.isEmpty()) {
            return -1;
        } else if (data.containsKey(KEY_ACTION) && data.containsKey(KEY_MESSAGE_ID)) {
            String id = data.get(KEY_MESSAGE_ID);
            if(TextUtils.isEmpty(id)) {
                return -1;
            }
            return Integer.parseInt(id);
        }
        return -1;
    }

    /**
     * Uses the same key checks as getMessageId. Only the fcm_message action leads to a broadcast;
     * other actions are dropped.
     */
    private void handlerRemoteMessage(RemoteMessage remoteMessage){
        Map<String, String> data = remoteMessage.getData();
        if (data.isEmpty()) {
            return;
        } else if (data.containsKey(KEY_ACTION) && data.containsKey(KEY_MESSAGE_ID)) {
            String action = data.get(KEY_ACTION);
            String msgId = data.get(KEY_MESSAGE_ID);
            if (TextUtils.isEmpty(msgId)) {
                return;
            }
            if(ACTION_FCM_MESSAGE.equals(action)){
                sendFcmMessage(Integer.parseInt(msgId));
            }
        }
    }

    private void logArriveEvent(int msgId){
        // The yyyyMMddHHmm pattern gives a twelve-digit timestamp to the minute in the device's
        // default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
        String time = format.format(new Date());
        HashMap<String, Object> params = new HashMap<>();
        params.put("num", msgId);
        params.put("time", time);
        // The event runs before the enable check, so arrivals are counted even when notifications
        // are off. num is -1 when no id was found.
        FirebaseEvent.getInstance(getApplicationContext()).logEvent("User_FCM_Arrive", params);
    }

    private void sendFcmMessage(int msgId){
        // Ids of zero or below send nothing, and that includes the -1 returned for missing ids.
        if(msgId <= 0){
            return;
        }
        Intent intent = new Intent(getApplicationContext(), NotificationReceiver.class);
        intent.setAction(NotificationReceiver.ACTION_ALARM_RECEIVER);
        // NotificationReceiver ignores any alarm broadcast whose request code is not
        // REQUEST_CODE_NOTIFICATION, so this extra is required.
        intent.putExtra(NotificationReceiver.EXTRA_REQUEST_CODE, NotificationReceiver.REQUEST_CODE_NOTIFICATION);
        intent.putExtra(NotificationReceiver.EXTRA_ALARM_ID, msgId);
        intent.putExtra(NotificationReceiver.EXTRA_ALARM_FROM, Constants.PUSH_FROM_FCM);
        getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        int msgId = getMessageId(remoteMessage);
        logArriveEvent(msgId);
        // Here a missing flag counts as enabled. NotificationReceiver reads the same key with
        // default false, so a broadcast sent while the flag is unset is dropped there.
        boolean enable = SharedPreferencesUtils.getInstance(getApplicationContext()).get("sdk_notification_enable", true);
        if(!enable){
            return;
        }
        handlerRemoteMessage(remoteMessage);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // Each refresh overwrites the token stored under sdk_fcm_token.
        SharedPreferencesUtils.getInstance(getApplicationContext()).save("sdk_fcm_token", s);
    }
}
