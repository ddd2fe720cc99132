// Stand-in for the Google Mobile Ads SDK (not served by any registry here): the native ad loader; every load fails with no fill on the main looper a second later.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AdListener listener;

	AdLoader(AdListener listener) {
		this.listener = listener;
	}

	/** One request for up to maxNumberOfAds ads; a network without fill answers once, with an error. */
	public void loadAds(AdRequest request, int maxNumberOfAds) {
		// Both arguments are ignored here. The real loader sends the request to the network and
		// can deliver up to maxNumberOfAds ads, not only this one failure.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (listener != null) listener.onAdFailedToLoad(LoadAdError.noFill());
			}
		}, 1000); // a network answers after a round trip
	}

	public static class Builder {
		private AdListener listener;

		public Builder(Context context, String adUnitId) {
			if (context == null || adUnitId == null) throw new NullPointerException();
		}

		/** Native ads would go to this listener; with no fill none ever arrives. */
		public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener) {
			return this;
		}

		public Builder withAdListener(AdListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder withNativeAdOptions(NativeAdOptions options) {
			return this;
		}

		public AdLoader build() {
			return new AdLoader(listener);
		}
	}
}
