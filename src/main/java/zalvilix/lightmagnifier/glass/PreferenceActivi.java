/*
 * Settings screen built from the mag_preference XML, with two entries that leave the app: one
 * opens an image viewer, the other opens the privacy policy page in a browser. The static
 * PreferenceActivi_this is set in onCreate and cleared in onDestroy.
 */
package zalvilix.lightmagnifier.glass;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class PreferenceActivi extends PreferenceActivity {
    static PreferenceActivi PreferenceActivi_this;

	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceActivi_this = this;
		addPreferencesFromResource(R.xml.mag_preference);
        set_listener_open_gallery();
        set_listener_view_privacy_policy();
	}
	
	void set_listener_view_privacy_policy() {
		// findPreference returns null if the key is missing from the XML, so both keys must exist
		// there.
		Preference btn_privacy_policy = findPreference("key_view_privacy_policy");
		btn_privacy_policy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				PreferenceActivi.this.view_privacy_policy();
				return true;
			}
		});
	}

	void set_listener_open_gallery() {
		Preference btn_open_gallery = findPreference("key_open_gallery");
		btn_open_gallery.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				PreferenceActivi.this.open_gallery();
				return true;
			}
		});
	}
	
	void view_privacy_policy() {
		open_url("https://privacy-policy.example/app");
	}

	void open_url(String str_url)
	{
		if (!str_url.startsWith("http://"))
		{
			if (!str_url.startsWith("https://"))
				str_url = "http://" + str_url;
		}
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(str_url));
		// Unlike open_gallery, a failure to start the activity is not caught here.
		PreferenceActivi.this.startActivity(i);
	}
	
	void open_gallery() {
        try {
        	Intent galleryIntent = new Intent();
            galleryIntent.setAction(Intent.ACTION_VIEW);
            // A view intent with only an image MIME type and no data URI; if no app accepts it,
            // the exception is ignored.
            galleryIntent.setType("image/*");
            PreferenceActivi.this.startActivity(galleryIntent);
        }
        catch (Exception e) { }
	}
	

	protected void onResume() {
		super.onResume();
	}
	
	protected void onPause() {
		super.onPause();
	}
	
	protected void onDestroy() {
		PreferenceActivi_this = null;
        super.onDestroy();
	}
}
