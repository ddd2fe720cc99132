/*
 * Turns a failed AdMob banner load into a deferred AdMobFailRetryTask, posted on the calling
 * thread's looper with this listener's preference and size.
 */
package my.valvoto;

import android.os.Handler;

import com.google.android.gms.ads.AdListener;

class AdMobFailRetryListener extends AdListener
{
	final AdPreference preference;
	final int type;//250, 100 or 50

	AdMobFailRetryListener(AdPreference preference, int type)
	{
		this.preference = preference;
		this.type = type;
	}

	@Override
	public void c() 
	{
	
	}

	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		// Ads already destroyed, so there is nothing to retry.
		if( preference.admobView == null )
			return;
		
		Handler handler = new Handler();
		handler.post( new AdMobFailRetryTask(this) );
	}

	@Override
	public void d() 
	{
	
	}


}
