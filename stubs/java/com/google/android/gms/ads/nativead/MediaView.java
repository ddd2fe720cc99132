// Stand-in for the Google Mobile Ads SDK (not served by any registry here): the view for a native ad's media; it shows the main image of the content it is given.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.google.android.gms.ads.MediaContent;

public final class MediaView extends FrameLayout {
	public MediaView(Context context) {
		super(context);
	}

	public MediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMediaContent(MediaContent content) {
		removeAllViews();
		// Unlike the SDK's MediaView, video content is never played here; only the main image is
		// shown.
		if (content != null && content.getMainImage() != null) {
			ImageView image = new ImageView(getContext());
			image.setImageDrawable(content.getMainImage());
			addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}
}
