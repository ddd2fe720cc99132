// Stand-in for the Google Mobile Ads SDK (not served by any registry here): full-screen ads; every load fails with no fill on the main looper a second later, so no instance is ever made.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
	public static void load(Context context, String adUnitId, AdRequest request,
			final InterstitialAdLoadCallback callback) {
		// The context, adUnitId and request are ignored; the SDK fetches an ad for the unit and
		// calls onAdLoaded on success.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.",
						"com.google.android.gms.ads"));
			}
		}, 1000); // a network answers after a round trip
	}

	public abstract void show(Activity activity);
}
