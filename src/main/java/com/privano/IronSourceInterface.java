/*
 * Bridges the IronSource mediation SDK to native code. init registers rewarded video, interstitial
 * and offerwall listeners that forward each SDK event to a matching static native method. It then
 * applies consent and metadata and starts the SDK for the three ad units. bInitialised stops init
 * from running twice and gates the pause/resume forwarding, so lifecycle calls do nothing until
 * init has run. The show, load and availability methods call the SDK directly without that guard.
 * Error callbacks log the code and message but pass no error detail to the native side.
 */
package com.privano;

import android.app.Activity;
import android.util.Log;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSourceInterface
{
	/**
	 * Set true only after IronSource.init has been called. init reads it to skip repeat setup, and
	 * onPause/onResume read it to skip forwarding before setup.
	 */
	static boolean bInitialised = false;
	private static final String TAG = "PrivaNo-IS";

	private static native void nativeOnInterstitialAdReady();
	private static native void nativeOnInterstitialAdLoadFailed();
	private static native void nativeOnInterstitialAdOpened();
	private static native void nativeOnInterstitialAdClosed();
	private static native void nativeOnInterstitialAdShowSucceeded();
	private static native void nativeOnInterstitialAdShowFailed();

	private static native void nativeOnRewardedVideoAvailabilityChanged(boolean available);
	private static native void nativeOnRewardedVideoAdOpened();
	private static native void nativeOnRewardedVideoAdClosed();
	private static native void nativeOnRewardedVideoAdStarted();
	private static native void nativeOnRewardedVideoAdEnded();
	private static native void nativeOnRewardedVideoAdRewarded(String name, int amount);
	private static native void nativeOnRewardedVideoAdShowFailed();

	private static native void nativeOnOfferwallOpened();
	private static native void nativeOnOfferwallShowFailed();
	private static native void nativeOnOfferwallAdCredited(int credit);
	private static native void nativeOnGetOfferwallCreditsFailed();
	private static native void nativeOnOfferwallClosed();
	private static native void nativeOnOfferwallAvailable(boolean available);

	/**
	 * pCCPA picks the consent call. At 0 or below, setConsent is never called. At 2, consent is
	 * true. Any other positive value, such as 1, gives false. The do_not_sell metadata is set to
	 * "true" on every first init whatever pCCPA is.
	 */
	public static void init(String appKey, String userId, int pCCPA)
	{
		Log.d(TAG, "IronSource interface init");

		if(bInitialised)
		{
			Log.d(TAG, "IronSource interface already initialised");
			return;
		}

		// Fetched once and used for both init and network tracking; nothing here checks it for
		// null before those calls.
		final Activity activity = MainActivity.getActivity();
		IronSource.setRewardedVideoListener(new RewardedVideoListener()
		{
			@Override
			public void onRewardedVideoAvailabilityChanged(boolean available)
			{
				IronSourceInterface.nativeOnRewardedVideoAvailabilityChanged(available);
			}

			@Override
			public void onRewardedVideoAdOpened()
			{
				IronSourceInterface.nativeOnRewardedVideoAdOpened();
			}

			@Override
			public void onRewardedVideoAdClosed()
			{
				IronSourceInterface.nativeOnRewardedVideoAdClosed();
			}

			@Override
			public void onRewardedVideoAdStarted()
			{
				IronSourceInterface.nativeOnRewardedVideoAdStarted();
			}

			@Override
			public void onRewardedVideoAdEnded()
			{
				IronSourceInterface.nativeOnRewardedVideoAdEnded();
			}

			@Override
			public void onRewardedVideoAdRewarded(Placement placement)
			{
				// Only the reward name and amount reach native code; the rest of the placement is
				// dropped.
				IronSourceInterface.nativeOnRewardedVideoAdRewarded(placement.getRewardName(), placement.getRewardAmount());
			}

			@Override
			public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError)
			{
				// The error detail ends here in the log; native code only learns that the show
				// failed.
				Log.e(TAG, ironSourceError.getErrorCode()+" || "+ironSourceError.getErrorMessage());
				IronSourceInterface.nativeOnRewardedVideoAdShowFailed();
			}

			// Clicks are accepted but not forwarded to native code.
			@Override
			public void onRewardedVideoAdClicked(Placement placement) {}
		});

		IronSource.setInterstitialListener(new InterstitialListener()
		{
			@Override
			public void onInterstitialAdReady()
			{
				IronSourceInterface.nativeOnInterstitialAdReady();
			}

			@Override
			public void onInterstitialAdLoadFailed(IronSourceError ironSourceError)
			{
				Log.e(TAG, ironSourceError.getErrorCode()+" || "+ironSourceError.getErrorMessage());
				IronSourceInterface.nativeOnInterstitialAdLoadFailed();
			}

			@Override
			public void onInterstitialAdOpened()
			{
				IronSourceInterface.nativeOnInterstitialAdOpened();
			}

			@Override
			public void onInterstitialAdClosed()
			{
				IronSourceInterface.nativeOnInterstitialAdClosed();
			}

			@Override
			public void onInterstitialAdShowSucceeded()
			{
				IronSourceInterface.nativeOnInterstitialAdShowSucceeded();
			}

			@Override
			public void onInterstitialAdShowFailed(IronSourceError ironSourceError)
			{
				Log.e(TAG, ironSourceError.getErrorCode()+" || "+ironSourceError.getErrorMessage());
				IronSourceInterface.nativeOnInterstitialAdShowFailed();
			}

			@Override
			public void onInterstitialAdClicked() {}
		});

		IronSource.setOfferwallListener(new OfferwallListener()
		{
			@Override
			public void onOfferwallOpened()
			{
				IronSourceInterface.nativeOnOfferwallOpened();
			}

			@Override
			public void onOfferwallShowFailed(IronSourceError ironSourceError)
			{
				Log.e(TAG, ironSourceError.getErrorCode()+" || "+ironSourceError.getErrorMessage());
				IronSourceInterface.nativeOnOfferwallShowFailed();
			}

			@Override
			public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag)
			{
				// Only the per-callback credits are forwarded; totalCredits and totalCreditsFlag
				// are ignored.
				IronSourceInterface.nativeOnOfferwallAdCredited(credits);
				// Returns true on every callback, acknowledging the credit to the SDK.
				return true;
			}

			@Override
			public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError)
			{
				Log.e(TAG, ironSourceError.getErrorCode()+" || "+ironSourceError.getErrorMessage());
				IronSourceInterface.nativeOnGetOfferwallCreditsFailed();
			}

			@Override
			public void onOfferwallClosed()
			{
				IronSourceInterface.nativeOnOfferwallClosed();
			}

			@Override
			public void onOfferwallAvailable(boolean available)
			{
				IronSourceInterface.nativeOnOfferwallAvailable(available);
			}
		});

		// Setting consent here, before IronSource.init below, means the SDK starts with the
		// consent state already in place.
		if(pCCPA > 0)
		{
			IronSource.setConsent(pCCPA == 2);
		}
		IronSource.setMetaData("do_not_sell", "true");

		// Makes offerwall credits arrive through the client-side onOfferwallAdCredited callback
		// registered above.
		SupersonicConfig.getConfigObj().setClientSideCallbacks(true);

		// The listeners were all registered before this call, so events raised as soon as the SDK
		// starts have somewhere to go.
		IronSource.init(activity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.OFFERWALL);
		IronSource.shouldTrackNetworkState(activity, true);

		bInitialised = true;

		Log.d(TAG, "IronSource interface init complete");
	}

	public static void validateIntegration()
	{
		Log.d(TAG, "validating integration");
		IntegrationHelper.validateIntegration(MainActivity.getActivity());
	}

	public static void setDebugMode(boolean enabled)
	{
		IronSource.setAdaptersDebug(enabled);
	}

	/**
	 * Posts the SDK pause to the UI thread. It is skipped when there is no activity or init has
	 * not completed.
	 */
	public static void onPause()
	{
		final Activity activity = MainActivity.getActivity();
		if(activity != null && bInitialised)
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					IronSource.onPause(activity);
				}
			});
		}
	}

	/**
	 * Mirrors onPause: the resume is posted to the UI thread only once init has completed and an
	 * activity exists.
	 */
	public static void onResume()
	{
		final Activity activity = MainActivity.getActivity();
		if(activity != null && bInitialised)
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(activity != null)
					{
						IronSource.onResume(activity);
					}
				}
			});
		}
	}

	public static void showRewardedVideo(String placementName)
	{
		IronSource.showRewardedVideo(placementName);
	}

	/**
	 * A capped placement reports false without asking the SDK. Otherwise the answer is the SDK's
	 * overall rewarded video availability, not a per-placement check.
	 */
	public static boolean isRewardedVideoAvailable(String placementName)
	{
		if (IronSource.isRewardedVideoPlacementCapped(placementName))
		{
			return false;
		}
		return IronSource.isRewardedVideoAvailable();
	}

	public static void showInterstitial()
	{
		IronSource.showInterstitial();
	}

	public static void loadInterstitial()
	{
		IronSource.loadInterstitial();
	}

	/**
	 * Reports whether an interstitial has finished loading; loadInterstitial must have been called
	 * and succeeded first.
	 */
	public static boolean isInterstitialAvailable()
	{
		return IronSource.isInterstitialReady();
	}

	public static void showOfferwall()
	{
		IronSource.showOfferwall();
	}

	public static boolean isOfferwallAvailable()
	{
		return IronSource.isOfferwallAvailable();
	}
}
