// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served here:
// a plain empty View that a layout can hold; loading an ad shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }
}
