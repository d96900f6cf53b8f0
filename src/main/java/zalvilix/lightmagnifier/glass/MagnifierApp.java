/*
 * Application object that holds the running magnifier activity, stored by SetActivity.
 */
package zalvilix.lightmagnifier.glass;

import android.app.Application;

public class MagnifierApp extends Application
{
	MagnifierActivi m_activity = null;

	public void SetActivity(MagnifierActivi activity)
	{
		m_activity = activity;
	}
}
