package zalvilix.lightmagnifier.glass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActiviTest {
    /**
     * A field initialiser, so the new test instance JUnit makes for each method builds a fresh
     * activity.
     */
    PreferenceActivi m_activity = Robolectric.buildActivity(PreferenceActivi.class).setup().get();

    Intent click(String key) {
        Preference preference = m_activity.findPreference(key);
        // The click listener is called directly rather than through the screen, and the intent it
        // started is returned.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(m_activity).getNextStartedActivity();
    }

    @Test
    public void options_open_the_gallery_and_the_privacy_policy() {
        assertFalse(((CheckBoxPreference) m_activity.findPreference("option_keep_screen_on")).isChecked());
        assertTrue(((CheckBoxPreference) m_activity.findPreference("option_show_rotate_button")).isChecked());

        Intent gallery = click("key_open_gallery");
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals("image/*", gallery.getType());

        Intent privacy = click("key_view_privacy_policy");
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https", privacy.getData().getScheme());
    }

    @Test
    public void address_without_a_scheme_opens_as_http() {
        m_activity.open_url("example.org/privacy");
        assertEquals("http://example.org/privacy", shadowOf(m_activity).getNextStartedActivity().getDataString());
    }
}
