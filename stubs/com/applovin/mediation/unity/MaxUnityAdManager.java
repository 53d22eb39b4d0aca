package com.applovin.mediation.unity;

/**
 * Stand-in for the AppLovin MAX Unity plug-in's ad manager (an ad service, not served): only the
 * callback type that receives the plug-in's ad events in the background.
 */
public class MaxUnityAdManager {
    public interface BackgroundCallback {
        void onEvent(String eventMetadata);
    }
}
