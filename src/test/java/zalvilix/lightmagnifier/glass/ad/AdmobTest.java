/*
 * Exercises both ad helpers apart from the magnifier screen's own wiring: Admob2 on a plain
 * Activity given the main layout, and AdmobInter on a started MagnifierActivi. Loads complete only
 * when the main looper is idled; failures are delivered by calling a listener built by hand.
 */
package zalvilix.lightmagnifier.glass.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zalvilix.lightmagnifier.glass.MagnifierActivi;
import zalvilix.lightmagnifier.glass.R;

@RunWith(RobolectricTestRunner.class)
public class AdmobTest {
    @Test
    public void banner_for_any_activity_shows_once_loaded_and_not_after_a_failure() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.main);
        View ad_layer = activity.findViewById(R.id.ad_layer);
        // Admob2 takes the activity, the ad layer's id, the ad unit string and the entry
        // animation.
        Admob2 admob = new Admob2(activity, R.id.ad_layer, R.string.ad_unit_id, R.anim.in_animation);

        admob.ActivateAdView();
        // The layer stays hidden until the looper runs the load, then shows with the success flag
        // set.
        assertEquals(View.GONE, ad_layer.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ad_layer.getVisibility());
        assertEquals(Admob2.AD_FLAG.AD_FLAG_SUCCESS, admob.m_ad_flag);

        admob.RemoveAdView();
        admob.ActivateAdView();
        // A second listener on the same helper reports a no-fill failure, which must set the fail
        // flag and hide the layer again.
        admob.new AdListenerExt(activity, admob).onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        assertEquals(Admob2.AD_FLAG.AD_FLAG_FAIL, admob.m_ad_flag);
        assertEquals(View.GONE, ad_layer.getVisibility());
    }

    @Test
    public void interstitial_reports_its_load_and_its_failure_to_the_activity() {
        // Both permissions are granted so the activity comes fully up before the interstitial is
        // attached to it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MagnifierActivi activity = Robolectric.buildActivity(MagnifierActivi.class).setup().get();
        AdmobInter inter = new AdmobInter(activity);

        inter.loadInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        // Success is reported to the activity and read back through get_inter_ad_success; a later
        // failure turns it back to false.
        assertTrue(activity.get_inter_ad_success());

        inter.new AdListenerInter(activity, inter).onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        assertFalse(activity.get_inter_ad_success());
    }
}
