// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served here:
// the banner size that MainActivity asks for.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();
}
