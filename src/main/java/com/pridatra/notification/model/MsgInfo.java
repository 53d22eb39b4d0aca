/*
 * A message entry parsed by Gson, holding its id, an int notification field and its per-language
 * texts.
 */
package com.pridatra.notification.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MsgInfo {
    @SerializedName("id")
    public int id;

    @SerializedName("notification")
    public int notification;

    @SerializedName("contents")
    public List<MsgContent> contents;
}
