/*
 * Fills a full-screen notification layout for an alarm using NormalFullScreen. It passes the
 * language stored in preferences, and uses English when none is stored or when the name matches no
 * AllLanguage constant.
 */
package com.pridatra.notification.full;

import android.content.Context;
import android.view.View;

import com.pridatra.notification.enums.AllLanguage;
import com.pridatra.notification.utils.SharedPreferencesUtils;

public class FullScreenViewFactory {

    public static void formatFullScreenView(Context context, View view, int alarmId) {
        new NormalFullScreen(context, view).InitView(alarmId, getLanguage(context));
    }

    /**
     * For example, a stored "French" gives French, while "fr" makes valueOf throw and English is
     * kept.
     */
    private static AllLanguage getLanguage(Context context){
        String languageCode = SharedPreferencesUtils.getInstance(context).get("sdk_notification_language_code", AllLanguage.English.toString());
        AllLanguage language = AllLanguage.English;
        try {
            language = AllLanguage.valueOf(languageCode);
        }catch (Exception e){
            // unknown language code: fall back to English
        }
        return language;
    }
}
