package com.applovin.mediation.unity;

/**
 * Stand-in for the AppLovin MAX Unity plug-in (an ad service, not served): it keeps the background
 * callback that it is given and delivers ad events to it, as the plug-in does when an ad event
 * such as {"name":"OnInterstitialDisplayedEvent","adUnitId":"..."} happens.
 */
public class MaxUnityPlugin {
    private static MaxUnityAdManager.BackgroundCallback backgroundCallback;

    public static void setBackgroundCallback(MaxUnityAdManager.BackgroundCallback callback) {
        backgroundCallback = callback;
    }

    /** Delivers one ad event, as JSON metadata, to the callback set last; none set drops it. */
    public static void deliverEvent(String eventMetadata) {
        if (backgroundCallback != null) {
            backgroundCallback.onEvent(eventMetadata);
        }
    }
}
