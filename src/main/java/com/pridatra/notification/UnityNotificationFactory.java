/*
 * Builds the Android notifications that UnityNotificationManager posts, in two kinds: a one-off
 * notification from a raw type, title and content, and an alarm notification whose text comes from
 * a MsgInfo. Both build a click intent that targets the app's launch activity on Android 12+ and a
 * NotificationReceiver broadcast below that, and wrap it in an immutable PendingIntent. They then
 * pick a channel id from NotificationBadgePolicy, apply the vibration preference and attach an
 * expanded RemoteViews layout chosen by SDK level. On Android 8+ they register the channel before
 * building. The badge mode is read once per build, so the builder and the channel it registers
 * always share one channel id.
 */
package com.pridatra.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pridatra.notification.model.AlarmInfo;
import com.pridatra.notification.model.MsgInfo;
import com.pridatra.notification.receivers.NotificationReceiver;
import com.pridatra.notification.utils.LogUtils;
import com.pridatra.notification.utils.SharedPreferencesUtils;
import com.pridatra.notification.utils.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stateless factory of static methods; the channel constants below are shared by both builders.
 */
public class UnityNotificationFactory {
	/**
	 * Base id handed to NotificationBadgePolicy.channelId, which derives the real channel id from
	 * the badge mode.
	 */
	public static final String NOTIFICATION_CHANNEL_ID = "ArrowMaze";
	/**
	 * User-visible name given to every channel this class registers.
	 */
	public static final String NOTIFICATION_CHANNEL_NAME = "Arrow";

	/**
	 * The type serves as the PendingIntent request code and the EXTRA_ALARM_ID extra. Only
	 * ReminderPushAnalytics.ID gets route logging, a click token on every SDK level and the recall
	 * button text.
	 */
	public static Notification buildOnceNotification(Context context, int type, String title, String content) {

		// 点击事件
		Intent clickIntent;
		// On Android 12+ the tap opens an activity directly;
		// UnityNotificationManager.handlerAppLaunch then re-sends the intent as a broadcast to
		// NotificationReceiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (launchIntent == null) {
				// Used when the package has no launchable activity, so the intent always has an
				// explicit component.
				launchIntent = new Intent(context, NotificationReceiver.class);
			}

			clickIntent = launchIntent;
			// handlerAppLaunch forwards a launch to the receiver only when this flag is set; the
			// UUID below lets it drop a second delivery of the same intent.
			clickIntent.putExtra("EXTRA_ALARM_FROM_NOTIFICATION", true);
			// 这行代码确保每次通知都是唯一的
			clickIntent.putExtra("EXTRA_ALARM_UUID", UUID.randomUUID().toString());
		} else {
			clickIntent = new Intent(context, NotificationReceiver.class);
		}

		// Set on both branches; handlerAppLaunch matches on this exact action string.
		clickIntent.setAction("com.pridatra.unity.notification.ACTION_CLICK_NOTIFICATION");
		clickIntent.putExtra("EXTRA_REQUEST_CODE", NotificationReceiver.REQUEST_CODE_NOTIFICATION);
		clickIntent.putExtra("EXTRA_ALARM_ID", type);
		// One-off notifications carry the fixed message id 1 and the native source marker.
		clickIntent.putExtra("EXTRA_MESSAGE_ID", 1);
		clickIntent.putExtra("EXTRA_ALARM_FROM", Constants.PUSH_FROM_NATIVE);
		clickIntent.putExtra("EXTRA_ALARM_ONCE", true);
		// Below Android 12 only the reminder type gets a token, so the route log below always has
		// one to print.
		if (type == ReminderPushAnalytics.ID && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			clickIntent.putExtra("EXTRA_ALARM_UUID", UUID.randomUUID().toString());
		}

		// The request code equals the type, and FLAG_UPDATE_CURRENT overwrites the extras of an
		// existing PendingIntent with the same code and intent. A second notification of the same
		// type therefore changes what the earlier one delivers on tap.
		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getActivity(
					context,
					type,
					clickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntent = PendingIntent.getBroadcast(
					context,
					type,
					clickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

		// Null text becomes empty so the builder and the RemoteViews always receive strings.
		if (title == null) {
			title = "";
		}
		if (content == null) {
			content = "";
		}
		// This mode drives the channel id, configureNotification and configureChannel; all three
		// must see the same value.
		final int badgeMode = NotificationBadgePolicy.getMode(context);
		String channel = NotificationBadgePolicy.channelId(badgeMode, NOTIFICATION_CHANNEL_ID);
		if (type == ReminderPushAnalytics.ID) {
			LogUtils.Recall(
					"notification_route",
					"clickToken=" + clickIntent.getStringExtra("EXTRA_ALARM_UUID")
							+ " clickRoute=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "activity" : "broadcast")
							+ " badgeMode=" + badgeMode
							+ " channel=" + channel
			);
		}

		// Vibration is opt-in and defaults to off when the preference was never saved.
		boolean isVibrate = SharedPreferencesUtils.getInstance(context).get("sdk_notification_has_vibration", false);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
				.setSmallIcon(R.drawable.notify_icon)
				.setContentTitle(title)
				.setContentText(content)
				.setAutoCancel(true)
				.setColor(0xFF8F4A1B)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentIntent(pendingIntent);
		NotificationBadgePolicy.configureNotification(builder, badgeMode);
		// Builder defaults only take effect before Android 8; from then on the channel's settings
		// apply, hence enableVibration below.
		if (isVibrate) {
			builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
		} else {
			builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
		}

		// Index 1 resolves to img_1 in getLargeIconId.
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getLargeIconId(1)));

		// The Android 12+ layout has a button label: the reminder type reads it from a raw
		// resource, and other types get an empty string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			builder.setCustomBigContentView(createOnceCustomView12(
					context,
					title,
					content,
					type == ReminderPushAnalytics.ID ? getRecallButton(context) : ""));
		} else {
			builder.setCustomBigContentView(createOnceCustomView(context, title, content));
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel whose id already exists does not raise its importance or change its
		// vibration on the platform. Settings changed here therefore only reach new channel ids.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (null != manager) {
				NotificationChannel notificationChannel = new NotificationChannel(
						channel,
						NOTIFICATION_CHANNEL_NAME,
						NotificationManager.IMPORTANCE_HIGH);
				NotificationBadgePolicy.configureChannel(notificationChannel, badgeMode);
				if (isVibrate) {
					notificationChannel.enableVibration(true);
				}
				manager.createNotificationChannel(notificationChannel);
			}
		}
		return builder.build();
	}

	/**
	 * The request code comes from UnityNotificationCache per alarm id, so different alarms keep
	 * separate PendingIntents. sendNotification posts with that same code as the notification id.
	 */
	public static Notification buildNotification(Context context, AlarmInfo alarmInfo, MsgInfo msgInfo, int from) {

		// 点击事件
		Intent clickIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (launchIntent == null) {
				launchIntent = new Intent(context, NotificationReceiver.class);
			}
			clickIntent = launchIntent;
			clickIntent.putExtra("EXTRA_ALARM_FROM_NOTIFICATION", true);
			clickIntent.putExtra("EXTRA_ALARM_UUID", UUID.randomUUID().toString());
		} else {
			clickIntent = new Intent(context, NotificationReceiver.class);
		}

		clickIntent.setAction("com.pridatra.unity.notification.ACTION_CLICK_NOTIFICATION");
		clickIntent.putExtra("EXTRA_REQUEST_CODE", NotificationReceiver.REQUEST_CODE_NOTIFICATION);
		clickIntent.putExtra("EXTRA_ALARM_ID", alarmInfo.id);
		clickIntent.putExtra("EXTRA_MESSAGE_ID", msgInfo.id);
		clickIntent.putExtra("EXTRA_ALARM_FROM", from);

		int requestCode = UnityNotificationCache.getInstance().getNotificationRequestCode(context, alarmInfo.id);
		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getActivity(
					context,
					requestCode,
					clickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntent = PendingIntent.getBroadcast(
					context,
					requestCode,
					clickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

		// Title and content are resolved from the MsgInfo through Utils.
		String title = Utils.GetMsgTitle(context, msgInfo);
		String content = Utils.GetMsgContent(context, msgInfo);
		final int badgeMode = NotificationBadgePolicy.getMode(context);
		String channel = NotificationBadgePolicy.channelId(badgeMode, NOTIFICATION_CHANNEL_ID);

		boolean isVibrate = SharedPreferencesUtils.getInstance(context).get("sdk_notification_has_vibration", false);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
				.setSmallIcon(R.drawable.notify_icon)
				.setContentTitle(title)
				.setContentText(content)
				.setAutoCancel(true)
				.setColor(0xFF8F4A1B)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentIntent(pendingIntent);
		NotificationBadgePolicy.configureNotification(builder, badgeMode);
		if (isVibrate) {
			builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
		} else {
			builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
		}

		// Full-screen display needs both the support flag and a positive fullscreenId. It reuses
		// requestCode, but its component (NotificationActivity) differs, so it does not replace
		// the click PendingIntent.
		if (alarmInfo.supportFullScreen && alarmInfo.fullscreenId > 0) {
			Intent fullscreenIntent = new Intent(context, NotificationActivity.class);
			fullscreenIntent.putExtra("EXTRA_REQUEST_CODE", NotificationReceiver.REQUEST_CODE_NOTIFICATION);
			fullscreenIntent.putExtra("EXTRA_ALARM_ID", alarmInfo.id);
			fullscreenIntent.putExtra("EXTRA_MESSAGE_ID", msgInfo.id);
			fullscreenIntent.putExtra("EXTRA_ALARM_FROM", from);
			PendingIntent fullscreenPendingIntent = PendingIntent.getActivity(
					context,
					requestCode,
					fullscreenIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.setFullScreenIntent(fullscreenPendingIntent, true);
		}

		// fullscreenId values 1 to 4 select img_1 to img_4; any other value falls back to img_1.
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getLargeIconId(alarmInfo.fullscreenId)));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getLargeIconId(alarmInfo.fullscreenId)));
			builder.setCustomBigContentView(createCustomView12(context, alarmInfo, msgInfo));
		} else {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getLargeIconId(alarmInfo.fullscreenId)));
			builder.setCustomBigContentView(createCustomView(context, alarmInfo, msgInfo));
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioAttributes audioAttrs = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			NotificationChannel notificationChannel = new NotificationChannel(
					channel,
					NOTIFICATION_CHANNEL_NAME,
					NotificationManager.IMPORTANCE_HIGH);
			NotificationBadgePolicy.configureChannel(notificationChannel, badgeMode);
			if (isVibrate) {
				notificationChannel.enableVibration(true);
			}
			manager.createNotificationChannel(notificationChannel);
		}
		return builder.build();
	}

	/**
	 * Layout below Android 12 shows the app icon, the message title and body, and the large image
	 * for the alarm's fullscreenId.
	 */
	private static RemoteViews createCustomView(Context context, AlarmInfo alarmInfo, MsgInfo msgInfo) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_notification);
		remoteViews.setImageViewResource(R.id.icon, context.getApplicationInfo().icon);
		remoteViews.setTextViewText(R.id.tv_notification_title, Utils.GetMsgTitle(context, msgInfo));
		remoteViews.setTextViewText(R.id.tv_notification_message, Utils.GetMsgContent(context, msgInfo));
		remoteViews.setImageViewResource(R.id.iv_notification_icon, getLargeIconId(alarmInfo.fullscreenId));
		return remoteViews;
	}

	/**
	 * Android 12+ layout leaves out the app icon and adds a button label from Utils.GetMsgButton.
	 */
	@RequiresApi(api = Build.VERSION_CODES.S)
	private static RemoteViews createCustomView12(Context context, AlarmInfo alarmInfo, MsgInfo msgInfo) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_notification_big);
		remoteViews.setTextViewText(R.id.tv_notification_title, Utils.GetMsgTitle(context, msgInfo));
		remoteViews.setTextViewText(R.id.tv_notification_message, Utils.GetMsgContent(context, msgInfo));
		remoteViews.setTextViewText(R.id.tv_btn_text, Utils.GetMsgButton(context, msgInfo));
		remoteViews.setImageViewResource(R.id.iv_notification_icon, getLargeIconId(alarmInfo.fullscreenId));
		return remoteViews;
	}

	/**
	 * Same pre-12 layout for one-off notifications, with the image fixed at index 1.
	 */
	private static RemoteViews createOnceCustomView(Context context, String title, String content) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_notification);
		remoteViews.setImageViewResource(R.id.icon, context.getApplicationInfo().icon);
		remoteViews.setTextViewText(R.id.tv_notification_title, title);
		remoteViews.setTextViewText(R.id.tv_notification_message, content);
		remoteViews.setImageViewResource(R.id.iv_notification_icon, getLargeIconId(1));

		return remoteViews;
	}

	/**
	 * The button text may be empty, which leaves the label blank.
	 */
	@RequiresApi(api = Build.VERSION_CODES.S)
	private static RemoteViews createOnceCustomView12(
			Context context, String title, String content, String button) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_notification_big);
		remoteViews.setTextViewText(R.id.tv_notification_title, title);
		remoteViews.setTextViewText(R.id.tv_notification_message, content);
		remoteViews.setTextViewText(R.id.tv_btn_text, button);
		remoteViews.setImageViewResource(R.id.iv_notification_icon, getLargeIconId(1));
		return remoteViews;
	}

	/**
	 * Maps a fullscreen id to a drawable: 3 gives img_3, while 0, negative or 7 give img_1.
	 */
	private static int getLargeIconId(int fullscreenId) {
		int iconId;
		switch (fullscreenId) {
			case 1:
				iconId = R.drawable.img_1;
				break;
			case 2:
				iconId = R.drawable.img_2;
				break;
			case 3:
				iconId = R.drawable.img_3;
				break;
			case 4:
				iconId = R.drawable.img_4;
				break;
			default:
				iconId = R.drawable.img_1;
				break;
		}
		return iconId;
	}

	/**
	 * Parses a raw JSON resource into a MsgInfo with Gson and takes its button text through
	 * Utils.GetMsgButton. A missing resource, an I/O or parse error, or empty contents all log a
	 * failure and yield "". try-with-resources closes the reader on every path.
	 */
	private static String getRecallButton(Context context) {
		try (InputStreamReader reader = new InputStreamReader(
				context.getResources().openRawResource(R.raw.silent_recall_button),
				StandardCharsets.UTF_8)) {
			MsgInfo msgInfo = new Gson().fromJson(reader, MsgInfo.class);
			if (msgInfo != null && msgInfo.contents != null) {
				String button = Utils.GetMsgButton(context, msgInfo);
				// Text made only of whitespace counts as empty.
				if (button != null && !button.trim().isEmpty()) {
					LogUtils.Recall("button_copy_loaded", "key=PLAY_A_ROUND");
					return button;
				}
			}
			LogUtils.Recall("button_copy_failed", "reason=empty_copy");
		} catch (IOException | JsonParseException | Resources.NotFoundException e) {
			LogUtils.Recall("button_copy_failed", "reason=" + e.getClass().getSimpleName());
		}
		return "";
	}
}
