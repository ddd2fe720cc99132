// Stand-in for the Google Mobile Ads SDK (not served by any registry here): the slot for the AdChoices mark; an empty frame.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdChoicesView extends FrameLayout {
	public AdChoicesView(Context context) {
		super(context);
	}

	public AdChoicesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
