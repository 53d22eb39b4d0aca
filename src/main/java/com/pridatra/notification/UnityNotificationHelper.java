/*
 * Static helpers around notification permission and settings. Permission checks follow the SDK
 * level: the POST_NOTIFICATIONS runtime grant on Android 13+, areNotificationsEnabled on 8 through
 * 12, and always true below 8. The FCM token and the skip-foreground flag live in
 * SharedPreferencesUtils under fixed keys. Opening settings goes through this class's
 * null-checking startActivity.
 */
package com.pridatra.notification;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.pridatra.notification.utils.SharedPreferencesUtils;
import com.safedk.android.utils.Logger;

public class UnityNotificationHelper {
	/**
	 * 是否有通知权限
	 */
	public static boolean checkHasNotificationPermission(final Context context) {
		// On Android 13+ only an actual runtime grant counts, and a null context yields false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (context != null) {
				return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
					== PackageManager.PERMISSION_GRANTED;
			} else {
				return false;
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On Android 8 through 12 a null context or a missing manager is treated as permitted.
			final NotificationManager notificationManager = context == null
				? null : context.getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				return notificationManager.areNotificationsEnabled();
			}
			return true;
		} else {
			return true;
		}
	}

	public static String getFirebaseMessageToken(final Context context) {
		// Returns "" until a token has been stored under sdk_fcm_token.
		return SharedPreferencesUtils.getInstance(context).get("sdk_fcm_token", "");
	}

	public static boolean hasOverlayPermission(final Context context) {
		return Settings.canDrawOverlays(context);
	}

	/**
	 * True when the permission is not granted and no rationale is shown. The platform also reports
	 * no rationale before the first request, so this returns true then too.
	 */
	public static boolean isPermissionPermanentlyDenied(final Activity activity, final String permission) {
		return activity != null && activity.checkSelfPermission(permission)
			!= PackageManager.PERMISSION_GRANTED
			&& !activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void openSettings(final Context context) {
		// Below Android 8 nothing opens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
				.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
			startActivity(context, intent);
		}
	}

	public static void startActivity(final Context context, final Intent intent) {
		// Logs before the null check, so a null intent is still logged.
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}

	/**
	 * Always false below Android 13 or with a null activity.
	 */
	public static boolean shouldShowRequestPermissionRationale(final Activity activity) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			&& activity != null
			&& activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
	}

	public static void skipForeground(final Context context, final boolean skip) {
		// Persists the flag under sdk_notification_skip_foreground for other code to read.
		SharedPreferencesUtils.getInstance(context).save("sdk_notification_skip_foreground", skip);
	}
}
