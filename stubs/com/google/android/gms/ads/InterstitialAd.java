// Stand-in for the ad service's interstitial: no ad is fetched. A load answers onAdLoaded later on
// the main thread, as the service would; show answers onAdOpened.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener m_listener;
    private boolean m_loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        m_listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                m_loaded = true;
                m_listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return m_loaded;
    }

    /**
     * Opens even when nothing is loaded, unlike the service.
     */
    public void show() {
        m_loaded = false;
        m_listener.onAdOpened();
    }
}
