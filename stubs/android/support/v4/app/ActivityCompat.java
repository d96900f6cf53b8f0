// Stand-in for the support library's ActivityCompat (not served by the registries here): the one
// call the app makes, handed on to the platform.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * This always forwards the call. The library answers the request itself below API 23.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
