/*
 * Turns a failed AdFit banner load into a deferred AdFailRetryTask, posted on the calling thread's
 * looper with this listener's preference and size.
 */
package my.valvoto;

import android.os.Handler;

import com.kakao.adfit.ads.AdListener;

class AdFailRetryListener implements AdListener
{
	final AdPreference preference;
	final int type;//250, 100 or 50

	AdFailRetryListener(AdPreference preference, int type)
	{
		this.preference = preference;
		this.type = type;
	}

	@Override
	public void onAdClicked() 
	{
	
	}

	@Override
	public void onAdFailed(int errorCode)
	{
		// Ads already destroyed, so there is nothing to retry.
		if( preference.adfitView == null )
			return;
		
		Handler handler = new Handler();
		handler.post( new AdFailRetryTask(this) );
	}

	@Override
	public void onAdLoaded() 
	{
	
	}


}
