// Stand-in for the Google Mobile Ads SDK (not served by any registry here): what a native ad's media view would show.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public interface MediaContent {
	float getAspectRatio();

	Drawable getMainImage();

	VideoController getVideoController();

	boolean hasVideoContent();
}
