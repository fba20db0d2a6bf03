package com.talvotia.classical;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Counts the album screen's visits in SharedPreferences and shows the pop-up ad once every
 * POP_EVERY visits.
 */
public class AdsManager {
	static final int POP_EVERY = 3;

	private final Context context;
	private final SharedPreferences prefs;

	public AdsManager(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("ads", Context.MODE_PRIVATE);
	}

	public void increasePopCount() {
		prefs.edit().putInt("pop", prefs.getInt("pop", 0) + 1).commit();
	}

	public void showPopUp() {
		if (prefs.getInt("pop", 0) >= POP_EVERY) {
			new InterstitialAd(context).show();
			prefs.edit().putInt("pop", 0).commit();
		}
	}
}
