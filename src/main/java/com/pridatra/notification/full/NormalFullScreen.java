/*
 * Shows an alarm's full-screen artwork. It looks the alarm up in UnityNotificationCache and picks
 * both the icon and the background drawable from that alarm's fullscreenId.
 */
package com.pridatra.notification.full;

import android.content.Context;
import android.view.View;

import com.pridatra.notification.R;
import com.pridatra.notification.UnityNotificationCache;
import com.pridatra.notification.enums.AllLanguage;
import com.pridatra.notification.model.AlarmInfo;

public class NormalFullScreen extends BaseFullScreenView {
    public NormalFullScreen(Context context, View view) {
        super(context, view);
    }

    /**
     * fullscreenId values 1 to 4 map to bg1 to bg4. Any other value, such as 0 or 7, falls back to
     * bg1.
     */
    private int getBackgroundId(int type) {
        switch (type) {
            case 1:
                return R.drawable.bg1;
            case 2:
                return R.drawable.bg2;
            case 3:
                return R.drawable.bg3;
            case 4:
                return R.drawable.bg4;
        }
        return R.drawable.bg1;
    }

    /**
     * Uses the same 1 to 4 mapping for the icons, with img_1 as the fallback for any other id.
     */
    private int getLargeIconId(int id) {
        switch (id) {
            case 1:
                return R.drawable.img_1;
            case 2:
                return R.drawable.img_2;
            case 3:
                return R.drawable.img_3;
            case 4:
                return R.drawable.img_4;
        }
        return R.drawable.img_1;
    }

    @Override
    public void InitView(int alarmId, AllLanguage language) {
        // The alarm id must be present in the cache, because the result is used with no null
        // check.
        AlarmInfo alarmInfo = UnityNotificationCache.getInstance().getAlarmInfo(mContext, alarmId);
        mIcon.setImageResource(getLargeIconId(alarmInfo.fullscreenId));
        // The background is set as the view's background rather than its image source, so it sits
        // behind any image content.
        mBackground.setBackgroundResource(getBackgroundId(alarmInfo.fullscreenId));
    }
}
