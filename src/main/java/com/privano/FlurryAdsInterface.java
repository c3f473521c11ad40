/*
 * Connects native game code to the Flurry ad SDK. init records the ad space and schedules SDK
 * setup on the UI thread through the nested initialiser. The initialiser registers this object as
 * the ad listener and then tells native code that setup is done. preloadAds and showAds request a
 * full-screen ad for the stored ad space. The listener callbacks then report back to native code
 * whether an ad is available, when one starts and whether it is a takeover, and each way it can
 * finish.
 */
package com.privano;

import android.util.Log;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;

public class FlurryAdsInterface implements FlurryAdListener
{
	private String appId;
	private String adSpace;
	
	private static final String TAG = "FlurryAdsInterface";
	
	protected static native void nativeFlurryAdsAvailabilityChanged(boolean available);
	protected static native void nativeFlurryAdsStarted(boolean episode);
	protected static native void nativeFlurryAdsEnded();
    protected static native void nativeFlurryAdsInitialised();
    
	/**
	 * adSpace is only assigned here, so preloadAds and showAds depend on init having run first.
	 */
	public void init(final String appId, final String adSpace) 
	{
		this.appId = appId;
		this.adSpace = adSpace;

		MainActivity activity = MainActivity.getActivity();
		if (activity != null)
		{
			// The initialiser looks the activity up again when it runs, which is why it repeats
			// the null check.
			activity.runOnUiThread(new FlurryAdsInterfaceInitialiser(this));
		}
	}
	
	public void preloadAds()
	{
		MainActivity activity = MainActivity.getActivity();
		// The FrameLayout is created fresh and never added to a view hierarchy; it only fills the
		// container argument of the fetch call.
		FrameLayout adFrame = new FrameLayout(activity);
		
		FlurryAds.fetchAd(activity, adSpace, adFrame, FlurryAdSize.FULLSCREEN);
	}

	public void showAds()
	{
		MainActivity activity = MainActivity.getActivity();
		FrameLayout adFrame = new FrameLayout(activity);
		
		FlurryAds.displayAd(activity, adSpace, adFrame);
	}
	
	@Override
	public boolean shouldDisplayAd(String adSpaceName, FlurryAdType adType)
	{
		// Web and video takeovers count as an episode break, and other ad types pass false.
		// Returning true lets every offered ad display.
		boolean episodeBreak = adType == FlurryAdType.WEB_TAKEOVER || adType == FlurryAdType.VIDEO_TAKEOVER;
		nativeFlurryAdsStarted(episodeBreak);
		return true;
	}
	
	@Override
	public void onAdOpened(String adSpaceName)
	{ 
	}
	
	@Override
	public void onAdClicked(String adSpaceName)
	{
	}
	
	@Override
	public void onAdClosed(String adSpaceName)
	{
		nativeFlurryAdsEnded();
	}
	
	@Override
	public void onApplicationExit(String adSpaceName)
	{
		nativeFlurryAdsEnded();
	}

	@Override
	public void onRendered(String adSpace)
	{
	}
	
	@Override
	public void onRenderFailed(String adSpace)
	{
		nativeFlurryAdsEnded();
	}
	
	@Override
	public void spaceDidReceiveAd(String adSpaceName)
	{
		nativeFlurryAdsAvailabilityChanged(true);
	}
	
	@Override
	public void spaceDidFailToReceiveAd(String adSpaceName)
	{
		nativeFlurryAdsAvailabilityChanged(false);
	}
	
	@Override
	public void onVideoCompleted(String adSpaceName)
	{
		nativeFlurryAdsEnded();
	}

	public static class FlurryAdsInterfaceInitialiser implements Runnable 
	{
		private FlurryAdsInterface m_AdListener;
		private static final String TAG = "FlurryAdsInterfaceInitialiser";
		
		public FlurryAdsInterfaceInitialiser(FlurryAdsInterface adListener) 
		{
			m_AdListener = adListener;
		}
		
		@Override
		public final void run() 
		{
			Log.d(TAG, "Initialising flurry ads");
			MainActivity activity = MainActivity.getActivity();
			if (activity != null)
			{
				FlurryAds.initializeAds(activity);
				FlurryAds.setAdListener(m_AdListener);
				
				nativeFlurryAdsInitialised();
			}
		}
	}
	
}
