// Stand-in for the Unity Ads SDK (not served by any registry here): start-up only, with nothing to prepare.
package com.unity3d.ads;

import android.content.Context;

public final class UnityAds {
	private UnityAds() {}

	/**
	 * Both arguments are ignored here, whereas the Unity Ads SDK starts its setup for that game
	 * ID.
	 */
	public static void initialize(Context context, String gameId) {}
}
