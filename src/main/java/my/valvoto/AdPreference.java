/*
 * Shows one banner ad inside a preference row: from AdMob when AdConfig.useAdMob is true, and from
 * AdFit otherwise. onCreateView destroys earlier ads, records the activity and screen width, picks
 * a size from the type attribute and calls loadAdmob or loadAdfit. Each load builds a new ad view
 * with a retry listener for the same size and makes it the container's only child. After a failed
 * load, the posted retry task destroys the view and loads the next smaller size: 250, then 100,
 * then 50. destroyAds nulls the views, which stops pending retries.
 */
package my.valvoto;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.kakao.adfit.ads.ba.BannerAdView;

public class AdPreference extends Preference
{
	LinearLayout container;
	Activity activity;
	
	/**
	 * At 10 or more, non-250 banners are laid out 728 dp wide and AdMob's 100 size uses AdSize.j.
	 */
	int screenWidth;
	
	/**
	 * These are the current ad views, null after destroyAds; the retry listeners and tasks check
	 * them before acting.
	 */
	BannerAdView adfitView;
	AdView admobView;
	
	/**
	 * Read from the XML attribute in readAttrs; the one-argument constructor leaves it 0, which
	 * loads the 50 size.
	 */
	int type; //250, 100 or 50
			
	
	
	public AdPreference(Context context) 
	{
		super(context);
	
	}

	public AdPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		readAttrs(context, attrs);
	}

	public AdPreference(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);

		readAttrs(context, attrs);
	}

	/**
	 * Replaces adfitView with a new banner for the given size; any value other than 250 or 100 is
	 * set up as 320x50.
	 */
	void loadAdfit(int type)
	{
		adfitView = new BannerAdView(activity);

		if (type==250)  
		{
			adfitView.setClientId("YOUR_ADFIT_CLIENT_ID_300x250");
			adfitView.setAdUnitSize("300x250");
		}
		else if (type==100)
		{
			adfitView.setClientId("YOUR_ADFIT_CLIENT_ID_320x100");
			adfitView.setAdUnitSize("320x100");
		}
		else
		{
			adfitView.setClientId("YOUR_ADFIT_CLIENT_ID_320x50");
			adfitView.setAdUnitSize("320x50");
		}

		adfitView.setRequestInterval(60);
		adfitView.setVisibility(View.VISIBLE);			
		adfitView.setAdListener(new AdFailRetryListener(this, type));	

		detachFromParent(adfitView);
		// Clears the previous banner, such as a failed 250 view during fallback, so the new one is
		// the only child.
		container.removeAllViews();

		container.addView(adfitView);
		
		// The view is already added, so its layout params exist; only 250 keeps a fixed 300 dp
		// width, and other sizes take the container width.
		if (type==250)
			applyLayoutParams(adfitView,300,type);
		else
		{
			if (screenWidth>=10)
				applyLayoutParams(adfitView,728,type);
			else
				applyLayoutParams(adfitView,320,type);
		}
		
        adfitView.loadAd();
        adfitView.resume();
	}


	private void readAttrs(Context context, AttributeSet attrs)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, AdStyles.mysec);
		
		int type = a.getInt(0, 250); //default 250
		a.recycle();
		
		this.type = type;
	}
	
	private void detachFromParent(View view)
	{
		ViewGroup viewGroup = (ViewGroup)view.getParent();
		if(viewGroup != null)
			viewGroup.removeView(view);
	}

	/**
	 * With existing params, the width is dpWidth in pixels only when the height is 250, otherwise
	 * the container width; without params, new centered LinearLayout params use dpWidth. For
	 * example, (320, 100) on set params gives the container width by 100 dp.
	 */
	final void applyLayoutParams(View view, int dpWidth, int dpHeight)
	{
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

		int height = AdUtils.toPixels(activity, dpHeight);
		int width = AdUtils.toPixels(activity, dpWidth);

		if( layoutParams != null )
		{
			layoutParams.width = (dpHeight==250) ? width : getContainerWidth();
			layoutParams.height = height;

			if( layoutParams instanceof LinearLayout.LayoutParams )
				((LinearLayout.LayoutParams)layoutParams).gravity = Gravity.CENTER_HORIZONTAL;
			else if( layoutParams instanceof RelativeLayout.LayoutParams )
				((RelativeLayout.LayoutParams)layoutParams).addRule(RelativeLayout.CENTER_IN_PARENT );

			view.setLayoutParams(layoutParams);
		}
		else
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			params.gravity = Gravity.CENTER_HORIZONTAL;

			view.setLayoutParams(params);
		}
	}

	private int getContainerWidth()
	{
		// The width is zero before the container's first layout pass, hence the fallback to the
		// minimum-width resource.
		int w = container.getWidth();

		if(w > 0)
			return w;

		Context context = container.getContext();
		return context.getResources().getDimensionPixelSize(R.dimen.maru_adbox_minwidth);
	}

	final void loadAdmob(int type) 
	{
		// Initializes the SDK once per process through the static AdConfig flag.
		if (!AdConfig.mobileAdsReady)
		{
			MobileAds.initialize(activity);
			AdConfig.mobileAdsReady=true;
		}
		
		admobView = new AdView(activity);
		admobView.setAdListener(new AdMobFailRetryListener(this, type));
		
		if (type==250)  
			admobView.setAdSize(AdSize.k);
		else if (type==100)
		{
			if (screenWidth>=10)
				admobView.setAdSize(AdSize.j);
			else
				admobView.setAdSize(AdSize.i);
		}	
		else
			admobView.setAdSize(AdSize.g);
		
		if (type==250) 
			admobView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID_250");
		else if (type==100)
			admobView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID_100");
		else
			admobView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID_50");
		
		AdRequest adRequest = new AdRequest.Builder()
	        .build();
		
		admobView.loadAd(adRequest);

		detachFromParent(admobView);

		if (type==250)  
			applyLayoutParams(admobView,300,type);
		else
		{
			if (screenWidth>=10)
				applyLayoutParams(admobView,728,type);
			else
				applyLayoutParams(admobView,320,type);
		}	
		
		// Keeps the view when it is already the first child; otherwise clears the container so the
		// banner is its only child.
		if (container.getChildCount() == 0) container.addView(admobView);
		else if (container.getChildAt(0) != admobView) 
		{
			container.removeAllViews();
			container.addView(admobView);
		}
		
		container.requestLayout();
        admobView.c();
	}	


	/**
	 * Destroys and nulls both views; because retry listeners and posted tasks check these fields,
	 * calling it also cancels any pending fallback.
	 */
	void destroyAds()
	{
		if (adfitView != null)
		{
			adfitView.destroy();
			adfitView = null;
		}

		if (admobView != null)
		{
			admobView.a();
			admobView = null;
		}
	}


	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// A recreated row view replaces the ads of the one before.
		destroyAds();
		container = (LinearLayout)super.onCreateView(parent);	
		activity = (Activity)getContext();
		
		if (activity == null) return container;

		Display display = activity.getWindowManager().getDefaultDisplay();		
		screenWidth = AdUtils.getScreenWidth(display);
		
		// Runs before useAdMob is read below; a null useAdMob selects AdFit.
		AdConfig.init(activity);
		
		if (AdConfig.useAdMob!=null && AdConfig.useAdMob==true)
		{
			// For example, type 250 in landscape loads the 100 size, and after a failure the retry
			// moves to 50.
			if (type!=250)
			{
				loadAdmob(type);
			}
			else 
			{
				// landscape uses the 100 size
				if(activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
					loadAdmob(250);
				else
					loadAdmob(100);
			}		
		}		
		else
		{
			if (type!=250)
			{
				loadAdfit(type);
			}
			else 
			{
				// landscape uses the 100 size
				if(activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
					loadAdfit(250);
				else
					loadAdfit(100);
			}		
		}

		return container;
	}


}
