/*
 * Keeps persisted running totals of reminder notification clicks and shows, and reports each new
 * total as a Firebase event between a request log line and a returned log line. Both entry points
 * are synchronized on the class. Each one reads, bumps and writes its counter in the same private
 * preferences file, so concurrent calls never lose an increment. A click is counted once per
 * token: the last accepted token is stored next to the count, and an identical token is logged and
 * dropped.
 */
package com.pridatra.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pridatra.notification.utils.LogUtils;

/** Counts reminder push clicks and shows and reports them to Firebase. */
public final class ReminderPushAnalytics {
    /**
     * Shared id for the single reminder. ReminderPushScheduler and UnityNotification use it both
     * for the alarm and for the posted notification.
     */
    public static final int ID = 102;

    private static final String PREFS = "syrera.silent_recall";

    private ReminderPushAnalytics() {
    }

    public static synchronized void clicked(final Context context, final String token) {
        if (TextUtils.isEmpty(token)) {
            LogUtils.Recall("click_skipped", "reason=missing_token");
            return;
        }

        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Only the most recent token is remembered, so tokens A, then B, then A again count three
        // clicks.
        if (token.equals(prefs.getString("last_click", ""))) {
            LogUtils.Recall("click_skipped", "reason=duplicate clickToken=" + token);
            return;
        }

        final int count = increment(prefs.getInt("click_count", 0));
        // Persist before logging so a repeated token is skipped next time.
        prefs.edit()
                .putString("last_click", token)
                .putInt("click_count", count)
                .apply();

        LogUtils.Recall("analytics_request", "event=Remind_Push_Click Count=" + count
                + " clickToken=" + token);
        FirebaseEvent.getInstance(context).logEvent("Remind_Push_Click", "Count", count);
        LogUtils.Recall("analytics_returned", "event=Remind_Push_Click Count=" + count
                + " clickToken=" + token);
    }

    /**
     * Saturating add, so a count at Integer.MAX_VALUE stays there instead of wrapping to a
     * negative number.
     */
    private static int increment(final int count) {
        return count < Integer.MAX_VALUE ? count + 1 : Integer.MAX_VALUE;
    }

    public static synchronized void shown(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final int count = increment(prefs.getInt("show_count", 0));
        prefs.edit().putInt("show_count", count).apply();

        LogUtils.Recall("analytics_request", "event=Remind_Push_Show Count=" + count);
        FirebaseEvent.getInstance(context).logEvent("Remind_Push_Show", "Count", count);
        LogUtils.Recall("analytics_returned", "event=Remind_Push_Show Count=" + count);
    }
}
