package my.valvoto;

class AdMobFailRetryTask implements Runnable
{
	final AdMobFailRetryListener listener;

	AdMobFailRetryTask(AdMobFailRetryListener listener)
	{
		this.listener = listener;
	}

	// falls back to the next smaller ad size
	@Override
	public void run() 
	{
		// destroyAds may have run after the post.
		if (listener.preference.admobView == null)
			return;
		listener.preference.admobView.a();
		
		// Steps down from 250 to 100 to 50. After a 50 failure no reload follows.
		if (listener.type==250)
			listener.preference.loadAdmob(100);
		else if (listener.type==100)
			listener.preference.loadAdmob(50);
	}	
}
