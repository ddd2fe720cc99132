// Stand-in for the Google Mobile Ads SDK (not served by any registry here): SDK start-up, which has nothing to prepare for a network without fill.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	private MobileAds() {}

	/**
	 * Does nothing here, whereas the SDK's initialize starts the SDK's setup.
	 */
	public static void initialize(Context context) {}
}
