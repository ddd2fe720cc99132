// Stand-in for the Google Mobile Ads SDK (not served by any registry here): banner sizes in dp, with the anchored adaptive size computed from the screen.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
	public static final int FULL_WIDTH = -1;
	public static final int AUTO_HEIGHT = -2;
	public static final AdSize BANNER = new AdSize(320, 50, "320x50_mb");
	public static final AdSize LARGE_BANNER = new AdSize(320, 100, "320x100_as");
	public static final AdSize LEADERBOARD = new AdSize(728, 90, "728x90_as");

	private final int width, height;
	private final String format;

	public AdSize(int width, int height) {
		this(width, height, (width == FULL_WIDTH ? "FULL_WIDTH" : String.valueOf(width)) + "x"
				+ (height == AUTO_HEIGHT ? "AUTO_HEIGHT" : String.valueOf(height)) + "_as");
	}

	private AdSize(int width, int height, String format) {
		if (width < 0 && width != FULL_WIDTH || height < 0 && height != AUTO_HEIGHT) {
			throw new IllegalArgumentException("Invalid width or height for AdSize: " + width + "x" + height);
		}
		this.width = width;
		this.height = height;
		this.format = format;
	}

	/**
	 * A banner of the given width (dp) with the 320x50 proportions, but no taller than 90 dp or
	 * 15% of the screen height in the current orientation, and never under 50 dp.
	 */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int max = Math.max(50, Math.min(90, Math.round(dm.heightPixels / dm.density * 0.15f)));
		int height = Math.max(50, Math.min(max, Math.round(width * 50f / 320)));
		return new AdSize(width, height, width + "x" + height + "_as");
	}

	@Override
	public String toString() {
		return format;
	}
}
