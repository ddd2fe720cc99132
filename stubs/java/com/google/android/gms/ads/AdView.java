// Stand-in for the Google Mobile Ads SDK (not served by any registry here): a banner view; every load fails with no fill on the main looper a second later.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdSize adSize;
	private String adUnitId;
	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (adSize == null || adUnitId == null) {
			throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
		}
		// Unlike the SDK's AdView, nothing is fetched or added to the view, so onAdLoaded and the
		// other success callbacks are never called.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (listener != null) listener.onAdFailedToLoad(LoadAdError.noFill());
			}
		}, 1000); // a network answers after a round trip
	}

	/** Nothing is shown, so there is nothing to restart. */
	public void resume() {}

	/** Drops answers still queued; the view reports nothing afterwards. */
	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}
}
