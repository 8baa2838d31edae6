// Stand-in for the Unity Ads SDK, which is not served here: it serves no ad and is never ready.
// A load reports an error to the listener.
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {
    public enum UnityAdsError { NOT_INITIALIZED }

    public enum FinishState { ERROR }

    private static IUnityAdsListener listener;

    public static void initialize(Activity activity, String gameId, Boolean testMode) {
    }

    public static void setListener(IUnityAdsListener adsListener) {
        listener = adsListener;
    }

    public static void load(String placementId) {
        if (listener != null) {
            listener.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "No fill: ads are not served by this stand-in");
        }
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static void show(Activity activity) {
    }
}
