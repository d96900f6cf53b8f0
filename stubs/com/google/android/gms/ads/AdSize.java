// Stand-in for the ad service's AdSize: a plain placeholder, no ads are served.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
