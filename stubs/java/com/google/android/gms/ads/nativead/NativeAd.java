// Stand-in for the Google Mobile Ads SDK (not served by any registry here): a loaded native ad's assets; with no fill the loader never hands one out.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.MediaContent;

public abstract class NativeAd {
	public abstract void destroy();

	public abstract String getAdvertiser();

	public abstract String getBody();

	public abstract String getCallToAction();

	public abstract String getHeadline();

	public abstract Image getIcon();

	public abstract MediaContent getMediaContent();

	public abstract static class Image {
		public abstract Drawable getDrawable();
	}

	public interface OnNativeAdLoadedListener {
		void onNativeAdLoaded(NativeAd nativeAd);
	}
}
