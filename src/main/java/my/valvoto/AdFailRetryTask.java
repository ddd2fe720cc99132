package my.valvoto;

class AdFailRetryTask implements Runnable
{
	final AdFailRetryListener listener;

	AdFailRetryTask(AdFailRetryListener listener)
	{
		this.listener = listener;
	}

	// falls back to the next smaller ad size
	@Override
	public void run() 
	{
		// destroyAds may have run after the post.
		if (listener.preference.adfitView == null)
			return;
		listener.preference.adfitView.destroy();

		// Steps down from 250 to 100 to 50. A failed 50 banner is only destroyed, with no further
		// retry.
		if (listener.type==250)
		{
			listener.preference.applyLayoutParams(listener.preference.container,320,100);
			listener.preference.loadAdfit(100);
		}
		else if (listener.type==100)
		{
			listener.preference.applyLayoutParams(listener.preference.container,320,50);
			listener.preference.loadAdfit(50);
		}
	}	
}
