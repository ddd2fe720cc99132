// Stand-in for the Google Mobile Ads SDK (not served by any registry here): the frame that holds a native ad's asset views; it keeps them until destroy().
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public final class NativeAdView extends FrameLayout {
	private View adChoicesView, mediaView, callToActionView, headlineView, bodyView, advertiserView, iconView;
	private NativeAd nativeAd;

	public NativeAdView(Context context) {
		super(context);
	}

	public NativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdChoicesView(AdChoicesView view) { adChoicesView = view; }
	public void setMediaView(MediaView view) { mediaView = view; }
	public void setCallToActionView(View view) { callToActionView = view; }
	public void setHeadlineView(View view) { headlineView = view; }
	public void setBodyView(View view) { bodyView = view; }
	public void setAdvertiserView(View view) { advertiserView = view; }
	public void setIconView(View view) { iconView = view; }
	/**
	 * This only stores the ad, whereas the SDK's NativeAdView registers it so that clicks and
	 * impressions on the asset views are reported.
	 */
	public void setNativeAd(NativeAd ad) { nativeAd = ad; }

	/** Lets go of the ad and its asset views. */
	public void destroy() {
		adChoicesView = mediaView = callToActionView = headlineView = bodyView = advertiserView = iconView = null;
		nativeAd = null;
	}
}
