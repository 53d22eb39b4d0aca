/*
 * Tests the static permission and settings helpers of UnityNotificationHelper against a launcher
 * activity built by Robolectric. The permission test changes one thing at a time through
 * Robolectric's shadows. It starts from no notification permission and no rationale, then allows
 * the rationale, then grants the permission, then allows overlays. No plug-in state is used, so
 * the tests skip Host.reset.
 */
package com.pridatra.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** The permission checks and the settings screen that the game's scripts use. */
@RunWith(RobolectricTestRunner.class)
public class UnityNotificationHelperTest {
    /**
     * JUnit creates a new instance for every test method, so each test gets its own activity.
     */
    private final UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    @Test
    public void permissionChecks() {
        String permission = Manifest.permission.POST_NOTIFICATIONS;
        assertFalse(UnityNotificationHelper.checkHasNotificationPermission(game));
        // With no grant and no rationale to show, the helper reports the permission as permanently
        // denied; once a rationale is allowed it no longer does.
        assertTrue(UnityNotificationHelper.isPermissionPermanentlyDenied(game, permission));
        assertFalse(UnityNotificationHelper.shouldShowRequestPermissionRationale(game));

        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        assertFalse(UnityNotificationHelper.isPermissionPermanentlyDenied(game, permission));
        assertTrue(UnityNotificationHelper.shouldShowRequestPermissionRationale(game));

        // The grant is made on the application's shadow, and that is what
        // checkHasNotificationPermission sees through the activity.
        shadowOf(game.getApplication()).grantPermissions(permission);
        assertTrue(UnityNotificationHelper.checkHasNotificationPermission(game));

        assertFalse(UnityNotificationHelper.hasOverlayPermission(game));
        // setCanDrawOverlays is a static setting on the shadow, so it holds for everything in this
        // test that asks.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(UnityNotificationHelper.hasOverlayPermission(game));
    }

    @Test
    public void openSettingsOpensTheAppsNotificationSettings() {
        UnityNotificationHelper.openSettings(game);

        Intent started = shadowOf(game).getNextStartedActivity();
        // The helper opens the app's notification settings page, naming this package in
        // EXTRA_APP_PACKAGE.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(game.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
