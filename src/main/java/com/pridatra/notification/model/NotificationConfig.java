/*
 * Root of the Gson-parsed config. The alarm entries under notifications are the ones the receiver
 * schedules again on boot.
 */
package com.pridatra.notification.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationConfig {
    @SerializedName("notifications")
    public List<AlarmInfo> infos;

    @SerializedName("messages")
    public List<MsgInfo>messages;

    @SerializedName("fullscreen")
    public List<MsgInfo>fullscreen;
}
