/*
 * Text for one message in one language: a language key plus the title, body and button label, all
 * read from JSON by Gson.
 */
package com.pridatra.notification.model;

import com.google.gson.annotations.SerializedName;

public class MsgContent {
    @SerializedName("language")
    public String language;

    @SerializedName("title")
    public String title;

    @SerializedName("message")
    public String message;

    @SerializedName("button")
    public String button;
}
