/*
 * Keeps at most one reminder alarm pending, storing its target time, title, body and a random
 * token in a private preferences file. schedule clears any earlier reminder, persists the new
 * payload and then registers an alarm that carries the token. deliver runs when the alarm fires
 * and acts only if the intent's token matches the stored one, consuming the payload before
 * posting. restore re-registers the stored alarm when startNotification runs, and cancel wipes
 * both the payload and the alarm. Every entry point is synchronized on the class, so these steps
 * never interleave.
 */
package com.pridatra.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pridatra.notification.utils.LogUtils;
import com.pridatra.notification.utils.SharedPreferencesUtils;
import com.pridatra.notification.utils.Utils;

import java.util.UUID;

/** Owns the single pending reminder alarm and its persisted payload. */
public final class ReminderPushScheduler {
    /**
     * Intent extra that carries the schedule token from the registered alarm back into deliver.
     */
    public static final String EXTRA_TOKEN = "EXTRA_SILENT_RECALL_TOKEN";

    private static final String PREFS = "syrera.silent_recall.pending";
    private static final String TIME = "time";
    private static final String TITLE = "title";
    private static final String BODY = "body";
    private static final String TOKEN = "token";

    private ReminderPushScheduler() {
    }

    public static synchronized void cancel(final Context context) {
        LogUtils.Recall("cancel_request", "source=scheduler");
        // commit is used rather than apply so the result can be logged. The alarm is cancelled
        // whether or not the clear succeeded.
        if (!prefs(context).edit().clear().commit()) {
            LogUtils.Recall("cancel_persist_failed", "reason=clear_failed");
        } else {
            LogUtils.Recall("cancel_persisted", "pending_cleared=true");
        }
        Alarm.cancelOncePendingIntent(context, ReminderPushAnalytics.ID);
    }

    public static synchronized void deliver(final Context context, final Intent data) {
        final SharedPreferences prefs = prefs(context);
        final String token = data.getStringExtra(EXTRA_TOKEN);
        LogUtils.Recall("deliver_received", "scheduleToken=" + token);
        // A token from an earlier, replaced schedule no longer matches the stored one, so a stale
        // alarm that still fires posts nothing.
        if (TextUtils.isEmpty(token) || !token.equals(prefs.getString(TOKEN, ""))) {
            LogUtils.Recall("deliver_skipped", "reason=missing_or_stale_token scheduleToken=" + token);
            return;
        }

        // Read the payload before consuming it, then make the clear commit before dispatch.
        final String title = prefs.getString(TITLE, "");
        final String body = prefs.getString(BODY, "");
        // If the clear fails, nothing is posted and the payload stays stored.
        if (!prefs.edit().clear().commit()) {
            LogUtils.Recall("deliver_failed", "reason=consume_persist_failed scheduleToken=" + token);
            return;
        }

        Alarm.cancelOncePendingIntent(context, ReminderPushAnalytics.ID);
        final boolean enabled = SharedPreferencesUtils.getInstance(context)
                .get("sdk_notification_enable", false);
        // Checks run in order, so a disabled flag is reported ahead of foreground or an empty
        // title. The payload is already consumed at this point, so a skipped reminder is not
        // retried.
        final String reason = !enabled ? "disabled"
                : Utils.isInForeground() ? "foreground"
                : TextUtils.isEmpty(title) ? "empty_title"
                : null;
        if (reason != null) {
            LogUtils.Recall("deliver_skipped", "consumed=true reason=" + reason
                    + " scheduleToken=" + token);
            return;
        }

        LogUtils.Recall("deliver_dispatch", "consumed=true scheduleToken=" + token);
        UnityNotificationManager.getInstance()
                .sendOnceNotification(context, ReminderPushAnalytics.ID, title, body);
    }

    private static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Re-registers the persisted reminder alarm, or clears it if it can no longer fire. */
    public static synchronized void restore(final Context context) {
        final SharedPreferences prefs = prefs(context);
        final String token = prefs.getString(TOKEN, "");
        if (TextUtils.isEmpty(token)) {
            LogUtils.Recall("restore_skipped", "reason=no_pending_token");
            return;
        }

        final long targetMs = prefs.getLong(TIME, 0);
        final String title = prefs.getString(TITLE, "");
        final boolean enabled = SharedPreferencesUtils.getInstance(context)
                .get("sdk_notification_enable", false);
        // A target at or before now can no longer fire on time, so it is dropped through cancel
        // rather than rescheduled. A missing time reads as 0 and also counts as expired.
        final String reason = !enabled ? "disabled"
                : targetMs <= System.currentTimeMillis() ? "target_expired"
                : TextUtils.isEmpty(title) ? "empty_title"
                : null;
        if (reason != null) {
            LogUtils.Recall("restore_skipped", "reason=" + reason
                    + " targetMs=" + targetMs + " scheduleToken=" + token);
            cancel(context);
            return;
        }

        LogUtils.Recall("restore_request", "targetMs=" + targetMs + " scheduleToken=" + token);
        Alarm.scheduleOnceAlarmAt(context, targetMs, ReminderPushAnalytics.ID, title,
                prefs.getString(BODY, ""), token);
    }

    public static synchronized void schedule(final Context context, long targetMs,
            final String title, final String body) {
        LogUtils.Recall("schedule_request", "targetMs=" + targetMs);
        // Keep exactly one pending alarm.
        cancel(context);
        if (targetMs <= System.currentTimeMillis()) {
            LogUtils.Recall("schedule_skipped", "reason=target_expired targetMs=" + targetMs);
            return;
        }
        if (TextUtils.isEmpty(title)) {
            LogUtils.Recall("schedule_skipped", "reason=empty_title");
            return;
        }

        // A fresh UUID per schedule is what lets deliver tell this alarm apart from any earlier
        // one.
        final String token = UUID.randomUUID().toString();
        // Persist before registering the alarm.
        if (!prefs(context).edit()
                .putLong(TIME, targetMs)
                .putString(TITLE, title)
                .putString(BODY, body == null ? "" : body)
                .putString(TOKEN, token)
                .commit()) {
            LogUtils.Recall("schedule_failed", "reason=persist_failed targetMs=" + targetMs
                    + " scheduleToken=" + token);
            return;
        }

        LogUtils.Recall("schedule_persisted", "targetMs=" + targetMs + " scheduleToken=" + token);
        Alarm.scheduleOnceAlarmAt(context, targetMs, ReminderPushAnalytics.ID, title, body, token);
    }
}
