// Stand-in for the Google Mobile Ads SDK (not served by any registry here): an ad request carrying no targeting.
package com.google.android.gms.ads;

public class AdRequest {
	/** The request reached the network, which had no ad to serve. */
	public static final int ERROR_CODE_NO_FILL = 3;

	AdRequest() {}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
