// Stand-in for the Google Mobile Ads SDK (not served by any registry here): the error a load reports when it fails.
package com.google.android.gms.ads;

public final class LoadAdError {
	private final int code;
	private final String message;

	/**
	 * The domain is dropped here, whereas the SDK's LoadAdError returns it from getDomain().
	 */
	public LoadAdError(int code, String message, String domain) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/** What a network without fill answers to every request. */
	static LoadAdError noFill() {
		return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
	}
}
