// Stand-in for Google Mobile Ads' AdView (play-services-ads, not on Maven Central).
// A plain view for layouts; loadAd fetches nothing and only logs the request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "loadAd: ad request made, no ad is fetched (stand-in)");
    }
}
