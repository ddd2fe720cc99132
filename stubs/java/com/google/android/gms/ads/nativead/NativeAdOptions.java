// Stand-in for the Google Mobile Ads SDK (not served by any registry here): native ad options; the defaults only.
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {
	NativeAdOptions() {}

	public static final class Builder {
		public NativeAdOptions build() {
			return new NativeAdOptions();
		}
	}
}
