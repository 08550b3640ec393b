// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served here:
// only the members MainActivity calls; no ads SDK is started.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
