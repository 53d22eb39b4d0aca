/*
 * One scheduled notification entry that Gson parses from the config's notifications list. hour and
 * minute hold its time, loop makes the receiver schedule it again after it fires, and fullscreenId
 * picks the full-screen artwork.
 */
package com.pridatra.notification.model;

import com.google.gson.annotations.SerializedName;

public class AlarmInfo {
    @SerializedName("id")
    public int id;

    @SerializedName("hour")
    public int hour;

    @SerializedName("minute")
    public int minute;

    @SerializedName("loop")
    public boolean loop;

    @SerializedName("fullscreenId")
    public int fullscreenId;

    @SerializedName("supportFullScreen")
    public boolean supportFullScreen; //是否支持全屏

    @SerializedName("sendEvent")
    public String sendEvent; //发送事件

    @SerializedName("clickEvent")
    public String clickEvent; //点击事件
}
