/*
 * Computes epoch-millisecond times for a wall-clock hour and minute in the device's default time
 * zone, with seconds and milliseconds zeroed, choosing today or tomorrow for the next alarm.
 */
package com.pridatra.notification.utils;

import java.util.Calendar;

public class NotificationUtils {
    /**
     * 拿到下次闹钟通知的时间
     */
    public static long getNextAlarmPushTime(int targetHour,int targetMinute) {
        long targetTime = getTimeInMillisForHourMinute(targetHour,targetMinute);
        // Only a time strictly in the past moves to tomorrow: at 21:30 a target of 20:00 gives
        // tomorrow 20:00, while 22:00 stays today; Calendar is lenient by default, so an hour of
        // 25 rolls into the following day at 01:00.
        if (targetTime < System.currentTimeMillis()) {
            return getTomorrowTimeInMillisForHourMinute(targetHour,targetMinute);
        }
        return targetTime;
    }


    // 获取目标小时和分钟的毫秒数
    public static long getTimeInMillisForHourMinute(int targetHour,int targetMinute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, targetHour);
        calendar.set(Calendar.MINUTE, targetMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long getTomorrowTimeInMillisForHourMinute(int targetHour,int targetMinute) {
        Calendar calendar = Calendar.getInstance();
        // The day is advanced before the fields are set, so month and year ends roll over through
        // Calendar.
        calendar.add(Calendar.DAY_OF_MONTH,1);
        calendar.set(Calendar.HOUR_OF_DAY, targetHour);
        calendar.set(Calendar.MINUTE, targetMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
