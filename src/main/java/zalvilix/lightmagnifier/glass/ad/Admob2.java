/*
 * Runs a single banner ad for any Activity: ActivateAdView creates the AdView, places it in the
 * container found by m_layer_id, and sends a request. The nested listener feeds the result into
 * onAdLoaded or onAdFailedToLoad, which update m_ad_flag and, on success, reveal the container.
 * ShowAdView and HideAdView toggle only that container. RemoveAdView destroys the view and returns
 * every state field to its start value. pause, resume and destroy pass lifecycle events to the
 * AdView when it exists.
 */
package zalvilix.lightmagnifier.glass.ad;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Admob2 {

    // commont parameter
    Activity m_activity;
    /**
     * Container view id; it is resolved with findViewById on every call, not stored as a view.
     */
    int m_layer_id;
    /**
     * Resource id of the string holding the ad unit id, read once when the AdView is created.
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
     * Moves to REQUEST when loadAd is issued, to SUCCESS or FAIL when the listener answers, and
     * back to NONE in RemoveAdView.
     */
    AD_FLAG m_ad_flag = AD_FLAG.AD_FLAG_NONE;

    // self
    boolean m_ad_view_is_visible = false;
    AdView m_adView = null;

    public Admob2(Activity activity, int layer_id, int ad_unit_id, int show_ani_res_id){
        m_activity = activity;
        m_layer_id = layer_id;
        m_ad_unit_id = ad_unit_id;
        m_show_ani_res_id =show_ani_res_id;
    }

    // -----------------------------------------------------------------------------------------
    public void ActivateAdView(){
        // Only builds and loads a view when none exists, so calling it twice does not add a second
        // banner. The container stays as it is until onAdLoaded shows it.
        if(m_adView == null) {
            m_adView = new AdView(m_activity);
            m_adView.setAdUnitId(m_activity.getResources().getString(m_ad_unit_id));
            m_adView.setAdSize(AdSize.SMART_BANNER);
            m_adView.setAdListener(new AdListenerExt(m_activity, this));

            ViewGroup layout = m_activity.findViewById(m_layer_id);
            // Full container width and wrap-content height for the banner.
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
        // With no view this does nothing; otherwise it removes and destroys the view, hides the
        // container, and resets the flag and the visibility field.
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
        // Changes the container's visibility, not the AdView's, and needs no view to exist.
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
        // Frees the AdView but keeps it attached and keeps the reference, unlike RemoveAdView.
        if (m_adView != null) {
            m_adView.destroy();
        }
    }
    // -----------------------------------------------------------------------------------------
    public void onAdLoaded(){
        // A successful load shows the container right away; a failed one only stores FAIL.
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
        private Admob2 m_admob;

        public AdListenerExt(Context context, Admob2 admob) {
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
            // Turns the error code into a label for the message. ERROR_CODE_INTERNAL_ERROR gives
            // "onAdFailedToLoad(Internal error)", and any other unlisted code leaves it as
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
         * The body is empty, so nothing is shown for these messages.
         */
        void show_toast(String message) {
        }
    }
}
