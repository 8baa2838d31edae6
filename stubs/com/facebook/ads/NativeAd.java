// Stand-in for the Facebook Audience Network SDK, which is not served here: it serves no ad.
// A load reports an error to the listener.
package com.facebook.ads;

import android.content.Context;

public class NativeAd implements Ad {
    private NativeAdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) {
            listener.onError(this, new AdError("No fill: ads are not served by this stand-in"));
        }
    }
}
