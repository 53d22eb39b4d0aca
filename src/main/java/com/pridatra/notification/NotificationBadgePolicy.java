/*
 * Decides how notification badges appear from a stored mode. ORIGINAL leaves the caller's channel
 * and builder untouched, while SHOW and HIDE switch to a dedicated channel id and set badge
 * options on both the channel and the notification. The mode is normalised on read and on save, so
 * any value other than 1 or 2 acts as ORIGINAL.
 */
package com.pridatra.notification;

import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pridatra.notification.utils.SharedPreferencesUtils;

final class NotificationBadgePolicy {
    static final int ORIGINAL = 0;
    static final int SHOW = 1;
    static final int HIDE = 2;

    private static final String MODE_KEY = "syrera_notification_badge_mode_v118";
    private static final String SHOW_CHANNEL_ID = "syrera_push_badge_on_v118";
    private static final String HIDE_CHANNEL_ID = "syrera_push_badge_no_v118";

    private NotificationBadgePolicy() {
    }

    static int getMode(Context context) {
        return normalize(SharedPreferencesUtils.getInstance(context).get(MODE_KEY, ORIGINAL));
    }

    static void setMode(Context context, int mode) {
        SharedPreferencesUtils.getInstance(context).save(MODE_KEY, normalize(mode));
    }

    /**
     * Each mode gets its own channel id because an app cannot change a channel's badge setting
     * after the channel has been created.
     */
    static String channelId(int mode, String originalChannelId) {
        if (mode == SHOW) {
            return SHOW_CHANNEL_ID;
        }
        if (mode == HIDE) {
            return HIDE_CHANNEL_ID;
        }
        return originalChannelId;
    }

    /**
     * Below API 26 there are no channels, and ORIGINAL keeps the channel's own setting.
     */
    static void configureChannel(NotificationChannel channel, int mode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || mode == ORIGINAL) {
            return;
        }
        channel.setShowBadge(mode == SHOW);
    }

    /**
     * ORIGINAL, or any other value, passes both branches and leaves the builder unchanged.
     */
    static void configureNotification(NotificationCompat.Builder builder, int mode) {
        if (mode == SHOW) {
            builder.setNumber(1).setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
            return;
        }
        if (mode == HIDE) {
            builder.setNumber(0).setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
        }
    }

    private static int normalize(int mode) {
        if (mode == SHOW || mode == HIDE) {
            return mode;
        }
        return ORIGINAL;
    }
}
