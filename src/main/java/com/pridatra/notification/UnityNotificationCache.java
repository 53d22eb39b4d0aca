/*
 * Stores notification SDK state through SharedPreferencesUtils, encrypting string values with
 * AESEncrypt via getString and saveString. It holds the JSON notification config, parses it with
 * Gson on every lookup, and picks alarm entries and random messages from it. Two per-day id lists
 * are kept together with the date they were written: skipped alarms, and ids recorded by
 * addFcmAlarm. A list whose date is not today reads as empty, so both lists reset daily without
 * any cleanup step. checkCanPushAlarm consults both lists, and getNotificationRequestCode gives
 * each id a stable request code drawn from a counter.
 */
package com.pridatra.notification;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridatra.notification.model.AlarmInfo;
import com.pridatra.notification.model.MsgInfo;
import com.pridatra.notification.model.NotificationConfig;
import com.pridatra.notification.utils.AESEncrypt;
import com.pridatra.notification.utils.SharedPreferencesUtils;
import com.pridatra.notification.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityNotificationCache {

    public static final String SDK_NOTIFICATION_CONFIG = "sdk_notification_config";
    public static final String SDK_SKIP_TODAY_NOTIFICATION_IDS = "sdk_skip_today_notification_ids";
    public static final String SDK_SKIP_TODAY_NOTIFICATION_DATE = "sdk_skip_today_notification_date";
    public static final String SDK_TODAY_FCM_PUSH_NOTIFICATION_IDS = "sdk_today_fcm_push_notification_ids";
    public static final String SDK_TODAY_FCM_PUSH_NOTIFICATION_DATE = "sdk_today_fcm_push_notification_date";
    public static final String SDK_LAST_NOTIFICATION_REQUEST_CODE = "sdk_last_notification_request_code";
    public static final String SDK_NOTIFICATION_REQUEST_CODES = "sdk_notification_request_codes";
    public static final String SDK_NOTIFICATION_CLICK_ACTION = "sdk_notification_click_action";

    /**
     * Seed for the request-code counter. The stored value is incremented before use, so the first
     * id gets 8193.
     */
    private static final int REQUEST_CODE_START = 8192;

    // Key used to encrypt cached values.
    private static final String CACHE_DATA_KEY = "YOUR_CACHE_DATA_KEY";

    private static class UnityNotificationCacheHolder {
        private static UnityNotificationCache cache = new UnityNotificationCache();
    }

    public static UnityNotificationCache getInstance() {
        return UnityNotificationCacheHolder.cache;
    }

    public void setNotificationClick(Context context, int action) {
        SharedPreferencesUtils.getInstance(context).save(SDK_NOTIFICATION_CLICK_ACTION, action);
    }

    /**
     * Empty or missing values come back as is without decrypting. The request-code counter and
     * click action are saved in plain form through SharedPreferencesUtils and must not be read
     * through this method.
     */
    private static String getString(Context context, String key) {
        final String content = SharedPreferencesUtils.getInstance(context)
                .get(key, "");
        if (TextUtils.isEmpty(content)) return content;
        return AESEncrypt.decrypt(content, CACHE_DATA_KEY);
    }

    private static void saveString(Context context, String key, String content) {
        content = AESEncrypt.encrypt(content, CACHE_DATA_KEY);
        SharedPreferencesUtils.getInstance(context)
                .save(key, content);
    }

    public void saveNotificationConfig(Context context, String code) {
        saveString(context, SDK_NOTIFICATION_CONFIG, code);
    }

    public NotificationConfig GetNotificationConfig(Context context) {
        String config = getString(context, SDK_NOTIFICATION_CONFIG);
        if (TextUtils.isEmpty(config)) return null;
        // Parsed fresh on each call, so every lookup below rereads and decrypts the whole config.
        // Callers get null when nothing is stored.
        return new Gson().fromJson(config, NotificationConfig.class);
    }

    public void cleanNotificationConfig(Context context) {
        SharedPreferencesUtils.getInstance(context).clear(SDK_NOTIFICATION_CONFIG);
    }

    /**
     * Collects every fullscreen entry for the given notification and returns one at random, or
     * null when none match or no config exists.
     */
    public MsgInfo getFullScreenMsgInfo(Context context, int notification) {
        NotificationConfig config = GetNotificationConfig(context);
        if (config == null) return null;
        if (config.fullscreen == null) return null;
        List<MsgInfo> messages = new ArrayList<>();
        for (MsgInfo info : config.fullscreen) {
            if (info.notification == notification) {
                messages.add(info);
            }
        }
        if (messages.isEmpty()) return null;

        // Math.random lies in [0,1), so the index stays within 0 to size-1. For example, with 3
        // matches a draw of 0.7 gives index 2.
        return messages.get((int) (Math.random() * messages.size()));
    }

    /**
     * Returns the first entry with a matching id, so later entries with the same id are never
     * returned.
     */
    public AlarmInfo getAlarmInfo(Context context, int id) {
        NotificationConfig config = GetNotificationConfig(context);
        if (config == null) return null;
        if (config.infos == null) return null;
        for (AlarmInfo info : config.infos) {
            if (info.id == id) {
                return info;
            }
        }
        return null;
    }

    /**
     * Same random pick as getFullScreenMsgInfo, but drawn from the regular messages list.
     */
    public MsgInfo getMsgInfo(Context context, int notificationId) {
        NotificationConfig config = GetNotificationConfig(context);
        if (config == null) return null;
        if (config.messages == null) return null;
        List<MsgInfo> messages = new ArrayList<>();
        for (MsgInfo info : config.messages) {
            if (info.notification == notificationId) {
                messages.add(info);
            }
        }
        if (messages.isEmpty()) return null;

        return messages.get((int) (Math.random() * messages.size()));

    }

    /**
     * Rebuilds today's skip list. Ids stored under an earlier date are dropped, the new id is
     * appended without a duplicate check, and both the list and today's date are rewritten. For
     * example, [3,5] stored yesterday plus id 7 gives [7]; stored today, it gives [3,5,7].
     */
    public void addSkipAlarm(Context context, int id) {
        final String oldStr = getString(context, SDK_SKIP_TODAY_NOTIFICATION_IDS);
        final String today = getString(context, SDK_SKIP_TODAY_NOTIFICATION_DATE);
        final String nowStr = Utils.getTodayDate();
        final Gson gson = new Gson();
        List<Integer> oldIds = new ArrayList<>();
        if (nowStr.equals(today) && !TextUtils.isEmpty(oldStr)) {
            List<Integer> tmp = gson.fromJson(
                    oldStr, new TypeToken<List<Integer>>() {
                    }.getType());
            if (tmp != null && !tmp.isEmpty()) {
                oldIds.addAll(tmp);
            }
        }
        oldIds.add(id);
        final String newStr = gson.toJson(oldIds);
        saveString(context, SDK_SKIP_TODAY_NOTIFICATION_IDS, newStr);
        saveString(context, SDK_SKIP_TODAY_NOTIFICATION_DATE, nowStr);
    }

    /**
     * Same date gate as addSkipAlarm, but read-only: a list from another day reads as empty and is
     * left in storage.
     */
    private List<Integer> getTodaySkipIds(Context context) {
        final String oldStr = getString(context, SDK_SKIP_TODAY_NOTIFICATION_IDS);
        final String today = getString(context, SDK_SKIP_TODAY_NOTIFICATION_DATE);
        final String nowStr = Utils.getTodayDate();
        final Gson gson = new Gson();
        List<Integer> oldIds = new ArrayList<>();
        if (nowStr.equals(today) && !TextUtils.isEmpty(oldStr)) {
            List<Integer> tmp = gson.fromJson(
                    oldStr, new TypeToken<List<Integer>>() {
                    }.getType());
            if (tmp != null && tmp.size() > 0) {
                oldIds.addAll(tmp);
            }
        }
        return oldIds;
    }

    /**
     * Read-only twin of getTodaySkipIds for the list written by addFcmAlarm.
     */
    private List<Integer> getTodayFCMPushIds(Context context) {
        final String oldStr = getString(context, SDK_TODAY_FCM_PUSH_NOTIFICATION_IDS);
        final String today = getString(context, SDK_TODAY_FCM_PUSH_NOTIFICATION_DATE);
        final String nowStr = Utils.getTodayDate();
        final Gson gson = new Gson();
        List<Integer> oldIds = new ArrayList<>();
        if (nowStr.equals(today) && !TextUtils.isEmpty(oldStr)) {
            List<Integer> tmp = gson.fromJson(
                    oldStr, new TypeToken<List<Integer>>() {
                    }.getType());
            if (tmp != null && tmp.size() > 0) {
                oldIds.addAll(tmp);
            }
        }
        return oldIds;
    }

    /**
     * Mirrors addSkipAlarm for its own list and date keys, so the two daily lists reset
     * independently.
     */
    public void addFcmAlarm(Context context, int pushId) {
        final String oldStr = getString(context, SDK_TODAY_FCM_PUSH_NOTIFICATION_IDS);
        final String today = getString(context, SDK_TODAY_FCM_PUSH_NOTIFICATION_DATE);
        final String nowStr = Utils.getTodayDate();
        final Gson gson = new Gson();
        List<Integer> oldIds = new ArrayList<>();
        if (nowStr.equals(today) && !TextUtils.isEmpty(oldStr)) {
            List<Integer> tmp = gson.fromJson(
                    oldStr, new TypeToken<List<Integer>>() {
                    }.getType());
            if (tmp != null && tmp.size() > 0) {
                oldIds.addAll(tmp);
            }
        }
        oldIds.add(pushId);
        final String newStr = gson.toJson(oldIds);
        saveString(context, SDK_TODAY_FCM_PUSH_NOTIFICATION_IDS, newStr);
        saveString(context, SDK_TODAY_FCM_PUSH_NOTIFICATION_DATE, nowStr);

    }

    /**
     * An id found in either of today's lists blocks the alarm. Ids recorded on another day never
     * block it.
     */
    public boolean checkCanPushAlarm(Context context, AlarmInfo info) {
        List<Integer> ids = getTodaySkipIds(context);
        if (!ids.isEmpty()) {
            if (ids.contains(info.id)) return false;
        }
        ids = getTodayFCMPushIds(context);
        if (!ids.isEmpty()) {
            if (ids.contains(info.id)) return false;
        }
        return true;
    }

    /**
     * 获取通知请求码
     */
    public int getNotificationRequestCode(Context context, int id) {
        // Known ids keep their code. A new id takes the last code plus 1, and both the map and the
        // counter are saved. Starting from an empty store, ids 4 then 9 get 8193 and 8194, and
        // asking for 4 again returns 8193.
        String oldRequestCodes = getString(context, SDK_NOTIFICATION_REQUEST_CODES);
        Map<Integer, Integer> codes = new HashMap<>();
        Gson gson = new Gson();
        int code = 0;
        if (!TextUtils.isEmpty(oldRequestCodes)) {
            // JSON object keys are strings; the Map<Integer, Integer> type token makes Gson turn
            // them back into Integer so containsKey(id) can match.
            Map<Integer, Integer> callCodes = gson.fromJson(oldRequestCodes, new TypeToken<Map<Integer, Integer>>() {
            }.getType());
            if (callCodes != null && callCodes.size() > 0) {
                codes.putAll(callCodes);
            }
        }
        if (!codes.isEmpty() && codes.containsKey(id)) {
            code = codes.get(id);
        } else {
            code = SharedPreferencesUtils.getInstance(context).get(SDK_LAST_NOTIFICATION_REQUEST_CODE,
                    REQUEST_CODE_START);
            code += 1;
            codes.put(id, code);
            String newStr = gson.toJson(codes);
            saveString(context, SDK_NOTIFICATION_REQUEST_CODES, newStr);
            SharedPreferencesUtils.getInstance(context).save(SDK_LAST_NOTIFICATION_REQUEST_CODE, code);
        }
        return code;
    }


}
