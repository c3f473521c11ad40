package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the IronSource mediation SDK (not served): no network and no ad content. It answers
 * through the listeners the app sets, at once on the calling thread, and logs each setting it is
 * given under the tag "IronSource".
 * <p>
 * init with an app key initialises the units it is given and starts the session afresh; without
 * an app key nothing is initialised. An initialised rewarded video or offerwall unit is available at
 * once (its listener hears so); an interstitial is ready after loadInterstitial, until it is shown.
 * A show plays a placeholder ad through its callbacks; the offerwall opens and closes with no offer
 * taken, so it credits nothing. Rewarded video placements are only those given to setPlacement (by
 * a run or a test), each with its reward and a cap on shows. A show or load with nothing
 * initialised or ready, or an unknown or capped placement, ends in the failure callback with an
 * IronSourceError.
 */
public class IronSource
{
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL }

    private static final int ERROR_NOT_INITIALISED = 1;
    private static final int ERROR_NO_AD = 2;
    private static final int ERROR_UNKNOWN_PLACEMENT = 3;
    private static final int ERROR_CAPPED = 4;

    private static final String TAG = "IronSource";

    private static final class Entry
    {
        final Placement placement;
        int showsLeft;

        Entry(Placement placement, int cap)
        {
            this.placement = placement;
            this.showsLeft = cap;
        }
    }

    private static RewardedVideoListener sRewardedVideoListener;
    private static InterstitialListener sInterstitialListener;
    private static OfferwallListener sOfferwallListener;
    private static final Set<AD_UNIT> sUnits = EnumSet.noneOf(AD_UNIT.class);
    private static boolean sInterstitialReady;
    private static final Map<String, Entry> sPlacements = new HashMap<>();

    /**
     * Not in the SDK (its placements come from its server): gives a rewarded video placement, its
     * reward and how many times it may be shown before it is capped.
     */
    public static synchronized void setPlacement(String name, String rewardName, int rewardAmount, int cap)
    {
        sPlacements.put(name, new Entry(new Placement(rewardName, rewardAmount), cap));
    }

    public static synchronized void setRewardedVideoListener(RewardedVideoListener listener)
    {
        sRewardedVideoListener = listener;
    }

    public static synchronized void setInterstitialListener(InterstitialListener listener)
    {
        sInterstitialListener = listener;
    }

    public static synchronized void setOfferwallListener(OfferwallListener listener)
    {
        sOfferwallListener = listener;
    }

    /**
     * Only logs the value, unlike the SDK, which keeps the user's consent and hands it on to the
     * ad networks it mediates.
     */
    public static void setConsent(boolean consent)
    {
        Log.d(TAG, "setConsent " + consent);
    }

    /**
     * Only logs the pair, unlike the SDK, which keeps metadata such as privacy flags and passes it
     * on to the networks; nothing here reads it back.
     */
    public static void setMetaData(String key, String value)
    {
        Log.d(TAG, "setMetaData " + key + "=" + value);
    }

    public static void init(Activity activity, String appKey, AD_UNIT... units)
    {
        RewardedVideoListener listener;
        OfferwallListener offerwall;
        synchronized (IronSource.class)
        {
            sUnits.clear();
            sInterstitialReady = false;
            if (TextUtils.isEmpty(appKey))
            {
                Log.e(TAG, "init failed: no app key");
                return;
            }
            sUnits.addAll(Arrays.asList(units));
            Log.d(TAG, "init " + appKey + " " + sUnits);
            listener = sUnits.contains(AD_UNIT.REWARDED_VIDEO) ? sRewardedVideoListener : null;
            offerwall = sUnits.contains(AD_UNIT.OFFERWALL) ? sOfferwallListener : null;
        }
        if (listener != null)
            listener.onRewardedVideoAvailabilityChanged(true);
        if (offerwall != null)
            offerwall.onOfferwallAvailable(true);
    }

    /**
     * Only logs, unlike the SDK, where true makes it watch connectivity and report availability as
     * it changes; here rewarded video and offerwall availability change only through init.
     */
    public static void shouldTrackNetworkState(Context context, boolean track)
    {
        Log.d(TAG, "shouldTrackNetworkState " + track);
    }

    /**
     * Only logs, unlike the SDK, which turns on verbose logging from its network adapters; there
     * are no adapters here.
     */
    public static void setAdaptersDebug(boolean enabled)
    {
        Log.d(TAG, "setAdaptersDebug " + enabled);
    }

    /**
     * Only logs, like onResume below, unlike the SDK, which needs both calls to follow the
     * activity's lifecycle; here pausing stops nothing and resuming restores nothing.
     */
    public static void onPause(Activity activity)
    {
        Log.d(TAG, "onPause");
    }

    public static void onResume(Activity activity)
    {
        Log.d(TAG, "onResume");
    }

    public static synchronized boolean isRewardedVideoAvailable()
    {
        return sUnits.contains(AD_UNIT.REWARDED_VIDEO);
    }

    public static synchronized boolean isRewardedVideoPlacementCapped(String placementName)
    {
        Entry entry = sPlacements.get(placementName);
        return entry != null && entry.showsLeft <= 0;
    }

    public static void showRewardedVideo(String placementName)
    {
        RewardedVideoListener listener;
        Entry entry;
        IronSourceError error = null;
        synchronized (IronSource.class)
        {
            listener = sRewardedVideoListener;
            entry = sPlacements.get(placementName);
            if (!sUnits.contains(AD_UNIT.REWARDED_VIDEO))
                error = new IronSourceError(ERROR_NOT_INITIALISED, "Rewarded video not initialised");
            else if (entry == null)
                error = new IronSourceError(ERROR_UNKNOWN_PLACEMENT, "Unknown placement " + placementName);
            else if (entry.showsLeft <= 0)
                error = new IronSourceError(ERROR_CAPPED, "Placement " + placementName + " is capped");
            else
                entry.showsLeft--;
        }
        if (listener == null)
            return;
        if (error != null)
        {
            listener.onRewardedVideoAdShowFailed(error);
            return;
        }
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoAdStarted();
        listener.onRewardedVideoAdEnded();
        listener.onRewardedVideoAdRewarded(entry.placement);
        listener.onRewardedVideoAdClosed();
    }

    public static void loadInterstitial()
    {
        InterstitialListener listener;
        boolean loaded;
        synchronized (IronSource.class)
        {
            listener = sInterstitialListener;
            loaded = sUnits.contains(AD_UNIT.INTERSTITIAL);
            sInterstitialReady = loaded;
        }
        if (listener == null)
            return;
        if (loaded)
            listener.onInterstitialAdReady();
        else
            listener.onInterstitialAdLoadFailed(new IronSourceError(ERROR_NOT_INITIALISED, "Interstitial not initialised"));
    }

    public static synchronized boolean isInterstitialReady()
    {
        return sInterstitialReady;
    }

    public static void showInterstitial()
    {
        InterstitialListener listener;
        boolean ready;
        synchronized (IronSource.class)
        {
            listener = sInterstitialListener;
            ready = sInterstitialReady;
            sInterstitialReady = false;
        }
        if (listener == null)
            return;
        if (!ready)
        {
            listener.onInterstitialAdShowFailed(new IronSourceError(ERROR_NO_AD, "No interstitial loaded"));
            return;
        }
        listener.onInterstitialAdOpened();
        listener.onInterstitialAdShowSucceeded();
        listener.onInterstitialAdClosed();
    }

    public static synchronized boolean isOfferwallAvailable()
    {
        return sUnits.contains(AD_UNIT.OFFERWALL);
    }

    public static void showOfferwall()
    {
        OfferwallListener listener;
        boolean initialised;
        synchronized (IronSource.class)
        {
            listener = sOfferwallListener;
            initialised = sUnits.contains(AD_UNIT.OFFERWALL);
        }
        if (listener == null)
            return;
        if (!initialised)
        {
            listener.onOfferwallShowFailed(new IronSourceError(ERROR_NOT_INITIALISED, "Offerwall not initialised"));
            return;
        }
        listener.onOfferwallOpened();
        listener.onOfferwallClosed();
    }
}
