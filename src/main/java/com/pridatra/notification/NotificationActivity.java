/*
 * Shows a notification as a floating panel at the top of the screen for an alarm whose cached
 * settings allow full-screen display. onCreate makes the window transparent, inflates the layout
 * and calls InitView. InitView loads the alarm and message from UnityNotificationCache, fills the
 * views and logs a show event, or finishes if either is missing. Window sizing waits until the
 * layout is measured, then fits the window to the panel plus the status-bar inset. Tapping the
 * panel forwards a click broadcast to NotificationReceiver; the close icon only finishes.
 */
package com.pridatra.notification;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pridatra.notification.full.FullScreenViewFactory;
import com.pridatra.notification.model.AlarmInfo;
import com.pridatra.notification.model.MsgInfo;
import com.pridatra.notification.receivers.NotificationReceiver;
import com.pridatra.notification.utils.Utils;

import java.util.HashMap;

public class NotificationActivity extends Activity {

    /**
     * Root content view, found in onCreate before InitView uses it.
     */
    private ConstraintLayout mLayout;
    private int alarmId;
    private int from;
    /**
     * Set in InitView; onViewClick reads it, and that handler is installed only after msg is known
     * to be non-null.
     */
    private MsgInfo msg;

    /**
     * An alarm id of -1 means the extra was absent. Finishing early also means the click handler,
     * which reads msg, is never installed. A missing message is logged as a miss, with the alarm's
     * fullscreen id, before finishing.
     */
    private void InitView() {
        Intent intent = getIntent();
        alarmId = intent.getIntExtra("EXTRA_ALARM_ID", -1);
        from = intent.getIntExtra("EXTRA_ALARM_FROM", Constants.PUSH_FROM_NATIVE);
        AlarmInfo alarmInfo = UnityNotificationCache.getInstance().getAlarmInfo(this, alarmId);
        if (alarmId == -1 || alarmInfo == null || !alarmInfo.supportFullScreen) {
            finish();
            return;
        }
        msg = UnityNotificationCache.getInstance().getFullScreenMsgInfo(this, alarmId);
        if (msg == null) {
            HashMap<String, Object> firebaseParams = new HashMap<>();
            firebaseParams.put("alarm_id", alarmId);
            firebaseParams.put("fullscreen_id", alarmInfo.fullscreenId);
            firebaseParams.put("from", Utils.formatFrom(from));
            FirebaseEvent.getInstance(this).logEvent(FirebaseEvent.EVENT_FULLSCREEN_PUSH_MISS, firebaseParams);
            finish();
            return;
        }

        FullScreenViewFactory.formatFullScreenView(this, mLayout, alarmId);
        ImageView ivClose = findViewById(R.id.iv_close);
        ImageView ivAppIcon = findViewById(R.id.iv_app_icon);
        TextView tvTitle = findViewById(R.id.tv_notification_title);
        TextView tvContent = findViewById(R.id.tv_notification_message);
        TextView tvBtnText = findViewById(R.id.tv_btn_text);

        ivAppIcon.setImageResource(getApplicationInfo().icon);
        tvTitle.setText(getApplicationInfo().loadLabel(getPackageManager()));
        tvContent.setText(Utils.GetMsgContent(this, msg));
        tvBtnText.setText(Utils.GetMsgButton(this, msg));

        mLayout.setOnClickListener(v -> onViewClick());

        ivClose.setOnClickListener(v -> onCloseClick());

        // Posted so it runs after a layout pass, when the view may already have a height.
        mLayout.post(() -> setupOverlayWindow(mLayout));

        HashMap<String, Object> firebaseParams = new HashMap<>();
        firebaseParams.put("alarm_id", alarmId);
        firebaseParams.put("msg_id", msg.id);
        firebaseParams.put("from", Utils.formatFrom(from));
        FirebaseEvent.getInstance(this).logEvent(FirebaseEvent.EVENT_FULLSCREEN_PUSH_SHOW, firebaseParams);
    }

    /**
     * Back is ignored, so the panel closes only through the close icon or a tap on the panel.
     */
    @Override
    public void onBackPressed() {
        // Do nothing here
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTransparentStatusBar();
        setContentView(R.layout.activity_notification);
        mLayout = findViewById(R.id.fl_content);
        InitView();
    }

    private void applyTransparentStatusBar() {
        final Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Takes the status-bar top inset (or the system-window inset before API 30), raised to the
     * display cutout's safe top inset on API 28+ so content clears a notch. If insets are not
     * attached yet or report 0, it falls back to the platform status_bar_height dimension and
     * stays 0 if that is missing too.
     */
    private int getTopInsetHeight() {
        int result = 0;
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        if (insets != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                result = insets.getInsets(WindowInsets.Type.statusBars()).top;
            } else {
                result = insets.getSystemWindowInsetTop();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    result = Math.max(result, cutout.getSafeInsetTop());
                }
            }
        }
        if (result <= 0) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    private void onCloseClick() {
        finish();
    }

    /**
     * Sends the click as an explicit broadcast to NotificationReceiver, with
     * EXTRA_ALARM_FULLSCREEN set to true, then logs the click and closes the panel.
     */
    private void onViewClick() {
        Intent intent = new Intent(this, NotificationReceiver.class);
        intent.setAction("com.pridatra.unity.notification.ACTION_CLICK_NOTIFICATION");
        intent.putExtra("EXTRA_REQUEST_CODE", NotificationReceiver.REQUEST_CODE_NOTIFICATION);
        intent.putExtra("EXTRA_ALARM_ID", alarmId);
        intent.putExtra("EXTRA_MESSAGE_ID", msg.id);
        intent.putExtra("EXTRA_ALARM_FROM", from);
        intent.putExtra("EXTRA_ALARM_FULLSCREEN", true);
        getApplication().sendBroadcast(intent);

        HashMap<String, Object> firebaseParams = new HashMap<>();
        firebaseParams.put("alarm_id", alarmId);
        firebaseParams.put("msg_id", msg.id);
        firebaseParams.put("from", Utils.formatFrom(from));
        FirebaseEvent.getInstance(this).logEvent(FirebaseEvent.EVENT_FULLSCREEN_PUSH_CLICK, firebaseParams);

        finish();
    }

    /**
     * Re-posts itself until the layout has a non-zero height, because the window height is derived
     * from it. On a 1080-pixel-wide display with a 300-pixel panel and an 80-pixel inset, the
     * window becomes 1040 by 380 pixels, and the 80-pixel top margin keeps the panel below the
     * status bar.
     */
    private void setupOverlayWindow(View layout) {
        if (layout.getHeight() <= 0) {
            layout.post(() -> setupOverlayWindow(layout));
            return;
        }
        applyTransparentStatusBar();
        final Window window = getWindow();
        // FLAG_NOT_TOUCH_MODAL lets touches outside this small window reach whatever is behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        final int topInset = getTopInsetHeight();
        final int width = Resources.getSystem().getDisplayMetrics().widthPixels - 40;
        final int height = layout.getHeight() + topInset;
        window.setLayout(width, height);
        final WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.format = PixelFormat.TRANSLUCENT;
        // No dimming, so the screen behind the panel stays fully visible.
        params.dimAmount = 0.0f;
        window.setAttributes(params);
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.topMargin = topInset;
        layout.setLayoutParams(layoutParams);
    }
}
