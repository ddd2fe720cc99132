// Stand-in for the Google Mobile Ads SDK (not served by any registry here): banner and native load events; every method does nothing until overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClicked() {}

	public void onAdFailedToLoad(LoadAdError error) {}

	public void onAdLoaded() {}
}
