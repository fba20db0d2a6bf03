// Stand-in for AdMob's pop-up (interstitial) ad (an ad service, not served here): shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context) {}

	public void show() {}
}
