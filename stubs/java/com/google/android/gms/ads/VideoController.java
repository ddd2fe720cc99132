// Stand-in for the Google Mobile Ads SDK (not served by any registry here): the controls of a native ad's video; with no fill there is never a video to control.
package com.google.android.gms.ads;

public final class VideoController {
	/**
	 * Both calls are ignored here; the SDK's controller acts on the ad's video.
	 */
	public void mute(boolean mute) {}

	public void play() {}
}
