/*
 * Wraps one interstitial ad for the activity. The constructor creates it with the unit id from
 * R.string.inter_ad_unit_id and attaches AdListenerInter. loadInterstitial requests an ad, and
 * showInterstitial displays it once it has loaded. Load results go back to the activity through
 * OnInterAdLoadSuccess and OnInterAdLoadFail, which tells the caller when showing is possible.
 */
package zalvilix.lightmagnifier.glass.ad;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import zalvilix.lightmagnifier.glass.MagnifierActivi;
import zalvilix.lightmagnifier.glass.R;

public class AdmobInter {

    private InterstitialAd m_interstitialAd;
    MagnifierActivi m_activity;

    //-----------------------------------------------------------------------------------------
    public AdmobInter(MagnifierActivi activity) {
        m_activity = activity;

        m_interstitialAd = new InterstitialAd(m_activity);
        m_interstitialAd.setAdUnitId(m_activity.getResources().getString(R.string.inter_ad_unit_id));
        m_interstitialAd.setAdListener(new AdListenerInter(m_activity, this));
    }

    //-----------------------------------------------------------------------------------------
    public void loadInterstitial() {
        // Each call sends a new request on the same InterstitialAd; the result arrives later
        // through the listener.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        m_interstitialAd.loadAd(adRequest);
    }

    //-----------------------------------------------------------------------------------------
    public void showInterstitial() {
        // Does nothing until an ad has finished loading, so a call made before the success
        // callback has no effect.
        if (m_interstitialAd.isLoaded()) {
            m_interstitialAd.show();
        }
    }

    //-----------------------------------------------------------------------------------------
    private void onAdLoaded() {
        // Private, yet reachable from AdListenerInter because an inner class can use its outer
        // class's private members.
        m_activity.OnInterAdLoadSuccess();
    }

    //-----------------------------------------------------------------------------------------
    private void onAdFailedToLoad() {
        m_activity.OnInterAdLoadFail();
    }
    // =========================================================================================
    public class AdListenerInter extends AdListener {
        private Context        m_context;
        private AdmobInter m_admob_inter;

        public AdListenerInter(Context context, AdmobInter admob_inter) {
            m_context = context;
            m_admob_inter = admob_inter;
        }

        @Override
        public void onAdLoaded() {
            show_toast("onAdLoaded()");
            m_admob_inter.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(int error) {
            String error_message = "";
            // Unknown codes leave the label empty; ERROR_CODE_NETWORK_ERROR, for example, yields
            // "onAdFailedToLoad(Network Error)".
            switch(error){
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    error_message = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    error_message = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    error_message = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    error_message = "No fill";
                    break;
            }
            show_toast(String.format("onAdFailedToLoad(%s)", error_message));
            // The failure reaches the activity whatever the code was.
            m_admob_inter.onAdFailedToLoad();
        }

        @Override
        public void onAdOpened() {
            show_toast("onAdOpened()");
        }

        @Override
        public void onAdClosed() {
            show_toast("onAdClosed()");
        }

        @Override
        public void onAdLeftApplication() {
            show_toast("onAdLeftApplication()");
        }

        /**
         * Empty body: the strings built for it are not shown anywhere.
         */
        void show_toast(String message) {
        }
    }
}
