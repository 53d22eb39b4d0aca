/*
 * Base for full-screen notification layouts. The constructor finds the background and icon image
 * views in the given layout, and subclasses fill them in InitView for an alarm id and language.
 */
package com.pridatra.notification.full;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.pridatra.notification.R;
import com.pridatra.notification.enums.AllLanguage;

public abstract class BaseFullScreenView {
    protected Context mContext;
    protected ImageView mBackground;
    protected ImageView mIcon;

    public BaseFullScreenView(Context context, View view) {
        mContext = context;
        mBackground = view.findViewById(R.id.iv_background);
        mIcon = view.findViewById(R.id.iv_notification_icon);
    }


    public abstract void InitView(int alarmId, AllLanguage language);
}
