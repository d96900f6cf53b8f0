/*
 * Manages one banner ad inside the activity. ActivateAdView builds an AdView, attaches it to the
 * container whose id is m_layer_id, and requests an ad. AdListenerExt then reports the outcome
 * back through onAdLoaded or onAdFailedToLoad. m_ad_flag follows the request from NONE through
 * REQUEST to SUCCESS or FAIL, and a successful load makes the container visible. RemoveAdView
 * tears the view down and resets that state, so a later ActivateAdView builds a fresh one.
 */
package zalvilix.lightmagnifier.glass.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import zalvilix.lightmagnifier.glass.MagnifierActivi;

public class Admob {

    // commont parameter
    MagnifierActivi m_activity;
    /**
     * View id of the container that holds the banner; each method looks it up again with
     * findViewById instead of keeping the view.
     */
    int m_layer_id;
    /**
     * String resource id, turned into the ad unit id through getResources() when the AdView is
     * built.
     */
    int m_ad_unit_id;
    int m_show_ani_res_id;

    // menager state
    enum AD_FLAG {
        AD_FLAG_NONE,
        AD_FLAG_REQUEST,
        AD_FLAG_SUCCESS,
        AD_FLAG_FAIL,
    }
    /**
     * REQUEST once loadAd is issued, SUCCESS or FAIL when the listener reports back, and NONE
     * again after RemoveAdView.
     */
    AD_FLAG m_ad_flag = AD_FLAG.AD_FLAG_NONE;

    // self
    boolean m_ad_view_is_visible = false;
    AdView m_adView = null;

    public Admob(MagnifierActivi activity, int layer_id, int ad_unit_id, int show_ani_res_id){
        m_activity = activity;
        m_layer_id = layer_id;
        m_ad_unit_id = ad_unit_id;
        m_show_ani_res_id =show_ani_res_id;
    }

    // -----------------------------------------------------------------------------------------
    public void ActivateAdView(){
        // The null check makes repeated calls harmless: only the first call after construction or
        // after RemoveAdView creates, attaches and loads a view. Container visibility is left
        // untouched until the ad loads.
        if(m_adView == null) {
            m_adView = new AdView(m_activity);
            m_adView.setAdUnitId(m_activity.getResources().getString(m_ad_unit_id));
            m_adView.setAdSize(AdSize.SMART_BANNER);
            m_adView.setAdListener(new AdListenerExt(m_activity, this));

            ViewGroup layout = m_activity.findViewById(m_layer_id);
            // The banner spans the container's full width and takes only the height it needs.
            RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layout.addView(m_adView, bannerParams);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            m_adView.loadAd(adRequest);

            m_ad_flag = AD_FLAG.AD_FLAG_REQUEST;
        }
    }
    // -----------------------------------------------------------------------------------------
    public void RemoveAdView(){
        // Detaches and destroys the view, hides the container and resets both state fields; with
        // no view present nothing happens, not even the hiding.
        if( m_adView != null ) {
            ViewGroup layout = m_activity.findViewById(m_layer_id);
            layout.removeView(m_adView);

            m_adView.destroy();
            m_adView = null;

            layout.setVisibility(View.GONE);

            m_ad_flag = AD_FLAG.AD_FLAG_NONE;
            m_ad_view_is_visible = false;
        }
    }
    // -----------------------------------------------------------------------------------------
    public void ShowAdView(){
        ViewGroup layout = m_activity.findViewById(m_layer_id);
        // Acts on the container rather than the AdView, so it works whether or not a view exists.
        layout.setVisibility(View.VISIBLE);
        m_ad_view_is_visible = true;
    }
    // -----------------------------------------------------------------------------------------
    public void HideAdView(){
        ViewGroup layout = m_activity.findViewById(m_layer_id);
        layout.setVisibility(View.GONE);
        m_ad_view_is_visible = false;
    }
    // -----------------------------------------------------------------------------------------
    public void pause() {
        if (m_adView != null) {
            m_adView.pause();
        }
    }
    // -----------------------------------------------------------------------------------------
    public void resume() {
        if (m_adView != null) {
            m_adView.resume();
        }
    }
    // -----------------------------------------------------------------------------------------
    public void destroy() {
        // Releases the AdView without detaching it or clearing m_adView; RemoveAdView does both.
        if (m_adView != null) {
            m_adView.destroy();
        }
    }
    // -----------------------------------------------------------------------------------------
    public void onAdLoaded(){
        // Reached from the listener; a load shows the container at once, while a failure only
        // records FAIL and leaves visibility as it was.
        m_ad_flag = AD_FLAG.AD_FLAG_SUCCESS;
        ShowAdView();
    }
    // -----------------------------------------------------------------------------------------
    public void onAdFailedToLoad(){
        m_ad_flag = AD_FLAG.AD_FLAG_FAIL;
    }
    // =========================================================================================
    public class AdListenerExt extends AdListener {
        private Context        m_context;
        private Admob m_admob;

        public AdListenerExt(Context context, Admob admob) {
            m_context = context;
            m_admob = admob;
        }

        @Override
        public void onAdLoaded() {
            show_toast("onAdLoaded()");
            m_admob.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(int error) {
            String error_message = "";
            // Maps the SDK error code to a label. ERROR_CODE_NO_FILL gives "onAdFailedToLoad(No
            // fill)", while an unlisted code keeps the empty string and gives
            // "onAdFailedToLoad()".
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
            m_admob.onAdFailedToLoad();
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
         * Has an empty body, so the messages passed in are not displayed.
         */
        void show_toast(String message) {
        }
    }
}
