/*
 * Singleton that posts and clears notifications and routes notification taps. On Android 12+ a tap
 * launches the app's activity, and handlerAppLaunch turns that launch intent back into a broadcast
 * to NotificationReceiver, skipping repeats by click token. sendOnceNotification posts a
 * factory-built notification under its type as id, with permission and channel checks for the
 * reminder type. sendNotification looks up the message and request code in UnityNotificationCache,
 * posts under that code and logs Firebase events.
 */
package com.pridatra.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.pridatra.notification.model.AlarmInfo;
import com.pridatra.notification.model.MsgInfo;
import com.pridatra.notification.receivers.NotificationReceiver;
import com.pridatra.notification.utils.LogUtils;
import com.pridatra.notification.utils.SharedPreferencesUtils;
import com.pridatra.notification.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class UnityNotificationManager {
	/**
	 * The holder class is initialised on the first getInstance call, which gives lazy creation
	 * without locking.
	 */
	private static class UnityNotificationManagerHolder {
		private static UnityNotificationManager manager = new UnityNotificationManager();
	}

	public static UnityNotificationManager getInstance() {
		return UnityNotificationManagerHolder.manager;
	}

	/**
	 * Token of the last forwarded tap, held in memory only; it resets when the process dies.
	 */
	private String mLastClickToken = "";
	/**
	 * Expects an Activity whose launch intent is the notification click; any other context or an
	 * SDK below 12 does nothing.
	 */
	public void handlerAppLaunch(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context instanceof Activity) {

			Intent intent = ((Activity) context).getIntent();
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.size() > 0) {
				String action = intent.getAction();
				if ("com.pridatra.unity.notification.ACTION_CLICK_NOTIFICATION".equals(action)) {
					String alarmUuid = bundle.getString("EXTRA_ALARM_UUID");
					if (bundle.getInt("EXTRA_ALARM_ID", -1) == ReminderPushAnalytics.ID) {
						LogUtils.Recall("launch_click_received", "clickToken=" + alarmUuid);
					}

					// With token "a", the first call forwards and stores "a", and a repeat call
					// with the same intent is skipped. An empty or missing token always forwards.
					if (TextUtils.isEmpty(alarmUuid) || !TextUtils.equals(alarmUuid, mLastClickToken)) {
						mLastClickToken = alarmUuid;

						boolean fromNotification = bundle.getBoolean("EXTRA_ALARM_FROM_NOTIFICATION", false);
						if (fromNotification) {
							// Changes the activity's own intent in place, so later getIntent calls
							// on that activity see the receiver component.
							intent.setClass(context, NotificationReceiver.class);
							intent.putExtra("EXTRA_ALARM_FROM_NOTIFICATION", true);
							intent.setAction("com.pridatra.unity.notification.ACTION_CLICK_NOTIFICATION");
							context.sendBroadcast(intent);
							if (bundle.getInt("EXTRA_ALARM_ID", -1) == ReminderPushAnalytics.ID) {
								LogUtils.Recall("launch_click_forwarded", "clickToken=" + alarmUuid);
							}
						}
					} else if (bundle.getInt("EXTRA_ALARM_ID", -1) == ReminderPushAnalytics.ID) {
						LogUtils.Recall("launch_click_skipped", "reason=duplicate clickToken=" + alarmUuid);
					}
				}
			}
		}
	}

	/**
	 * A SecurityException from cancelAll is ignored, so callers carry on.
	 */
	private void cancelAll(NotificationManager manager) {
		try {
			manager.cancelAll();
		} catch (SecurityException e) {

		}
	}

	/**
	 * One-off notifications are posted with their type as id, so passing that type removes them.
	 */
	public void removeOnceNotification(Context context, int alarmId) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (null == manager) {
			return;
		}

		manager.cancel(alarmId);
	}

	public void clearDeliveredNotificationsAndBadge(Context context) {
		// In ORIGINAL badge mode delivered notifications are left in place.
		if (NotificationBadgePolicy.getMode(context) == NotificationBadgePolicy.ORIGINAL) {
			return;
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			cancelAll(manager);
		}
	}

	public void sendOnceNotification(Context context, int type, String title, String content) {
		if (type == ReminderPushAnalytics.ID) {
			LogUtils.Recall("notify_prepare", "source=send_once");
		}
		// Building first also registers the channel, so the channel lookup below can find it.
		Notification noti = UnityNotificationFactory.buildOnceNotification(context, type, title, content);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (null == manager) {
			if (type == ReminderPushAnalytics.ID) {
				LogUtils.Recall("notify_skipped", "reason=no_notification_manager");
			}
			return;
		}
		if (type == ReminderPushAnalytics.ID) {
			// Checks the app-wide switch; a blocked channel is checked separately.
			if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
				LogUtils.Recall("notify_skipped", "reason=permission_denied");
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = manager.getNotificationChannel(noti.getChannelId());
				// IMPORTANCE_NONE means the user turned this channel off, so posting would show
				// nothing.
				if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
					LogUtils.Recall(
							"notify_skipped",
							"reason=channel_missing_or_blocked channel=" + noti.getChannelId()
					);
					return;
				}
			}
			try {
				LogUtils.Recall("notify_request", "source=system_notify");
				// Posting again with the same type replaces the earlier notification. The shown
				// event is recorded only if notify returns without a SecurityException.
				manager.notify(type, noti);
				LogUtils.Recall("notify_submitted", "user_visible=unknown");
				ReminderPushAnalytics.shown(context);
			} catch (SecurityException exception) {
				LogUtils.Recall("notify_failed", "reason=security_exception");
			}
			return;
		}
		// Other types post without the permission or channel checks.
		manager.notify(type, noti);
	}

	/**
	 * 发送通知
	 */
	public boolean sendNotification(Context context, AlarmInfo alarmInfo, int from) {
		// A null alarm or a message missing from the cache returns false before anything is built
		// or posted.
		if (null == alarmInfo) {
			return false;
		}
		LogUtils.Log("sendNotification");
		MsgInfo msgInfo = UnityNotificationCache.getInstance().getMsgInfo(context, alarmInfo.id);
		if (null == msgInfo) {
			return false;
		}
		// This is the same code the factory uses for the PendingIntent; it is used here as the
		// notification id, so resending one alarm replaces its notification.
		int requestCode = UnityNotificationCache.getInstance().getNotificationRequestCode(context, alarmInfo.id);
		Notification noti = UnityNotificationFactory.buildNotification(context, alarmInfo, msgInfo, from);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The preference defaults to false, so unless it is set every earlier notification is
		// cleared and only this one stays.
		boolean isShowAllNotification = SharedPreferencesUtils.getInstance(context).get("sdk_notification_show_all", false);

		if (!isShowAllNotification) {
			cancelAll(manager);
		}
		manager.notify(requestCode, noti);
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("alarm_id", alarmInfo.id);
		paramsMap.put("msg_id", msgInfo.id);
		paramsMap.put("from", Utils.formatFrom(from));
		paramsMap.put("game_sys", 0);
		// Logs the alarm's own event name and the generic User_Alarm_Push with the same
		// parameters.
		FirebaseEvent.getInstance(context).logEvent(alarmInfo.sendEvent, paramsMap);
		FirebaseEvent.getInstance(context).logEvent("User_Alarm_Push", paramsMap);

		// Only FCM pushes also log User_FCM_Push.
		if (from == Constants.PUSH_FROM_FCM) {
			logFCMPushEvent(context, alarmInfo.id);
		}

		return true;
	}

	private void logFCMPushEvent(Context context, int alarmId) {
		// Timestamp has minute resolution (twelve digits, year to minute) in the device's default
		// locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
		String formattedTime = sdf.format(new Date());

		HashMap<String, Object> paramsMap = new HashMap<>();
		paramsMap.put("num", alarmId);
		paramsMap.put("time", formattedTime);

		FirebaseEvent.getInstance(context.getApplicationContext()).logEvent("User_FCM_Push", paramsMap);
	}
}
