// Stand-in for Google Mobile Ads (com.google.android.gms.ads), where no ad is ever served:
// there is no ad service to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
