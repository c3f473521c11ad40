package com.privano;

import android.app.Activity;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdColonyInterface {
	// Vars
	private static ArrayList<String> zoneIds = new ArrayList<String>();
	private static boolean initialised = false;
	private static AdColonyV4VCListener rewardListener = null;
	/**
	 * Caches one container per zone id. The first request decides whether it is incentivised, and
	 * showing an ad drops the entry so the next request builds a fresh container.
	 */
	private static Map zoneAds = new HashMap();
	/**
	 * Maps a reward name to the zone id that last showed it, so a later show with the same reward
	 * name replaces the earlier zone.
	 */
	private static Map pendingRewardZones = new HashMap();
	
	// Get an AdColony ad container for a specified zone id
	public static AdColonyAd GetZoneContainer (String zoneid, boolean incentivised) {
		AdColonyAd zone;
		// Check to see if the ad container is already cached
		if(zoneAds.containsKey(zoneid)) {
			zone = (AdColonyAd)zoneAds.get(zoneid);
		}
		else {
			if(incentivised) {
				zone = new AdColonyV4VCAd(zoneid);
				zoneAds.put(zoneid, zone);
			}
			else {
				zone = new AdColonyVideoAd(zoneid);
				zoneAds.put(zoneid, zone);
			}
		}
		return zone;
	}
	
	// Check if an ad is ready to play
	public static boolean areAdsAvailable(String zone_id, boolean incentivised) {
		if(initialised) {
			// Check if zone id is in the zone id list
			boolean found = false;
			// A zone not added through AddZoneID reports false even after initialisation, and no
			// container is created for it.
			Iterator<String> iterator = zoneIds.iterator();
			while (iterator.hasNext()) {
				String id = iterator.next();
				if(id.equals(zone_id)) {
					found = true;
					break;
				}
			}
			
			// If the zone id is in the zone id list then get video state
			if(found) {
				// This creates and caches a container as a side effect. If the zone was cached as
				// the other kind, the cast below fails, is logged, and the method reports false.
				AdColonyAd adContainer = GetZoneContainer(zone_id, incentivised);
				boolean state = false;
				if(incentivised) {
					try {
						state = AdColonyV4VCAd.class.cast(adContainer).isReady();
					}
					catch(Exception e) {
						Log.e("PrivaNo", "Class cast exception in AdColonyAd (" + incentivised + ")");
					}
				}
				else {
					try {
						state = AdColonyVideoAd.class.cast(adContainer).isReady();
					}
					catch(Exception e) {
						Log.e("PrivaNo", "Class cast exception in AdColonyAd (" + incentivised + ")");
					}
				}
				return state;
			}
		}
		return false;
	}
	
	// Add a zone id to the zone id list, this must be called before 'AdColonyInterface.Initialise' is called
	public static void AddZoneID(String zone_id) {
		zoneIds.add(zone_id);
	}
	
	// Initialise method
	public static void Initialise(final String appId, final String customId){
		final Activity activity = MainActivity.getActivity();
		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The activity can be gone by the time this runs on the UI thread, so it is
					// fetched again here.
					if(MainActivity.getActivity() != null) {
						// Configure receives a snapshot of the list, which is why zones must be
						// added before Initialise.
						String[] zoneIdArray = zoneIds.toArray(new String[0]);
						
						// Configure AdColony
						AdColony.configure(MainActivity.getActivity(), appId, customId, zoneIdArray);
						
						// Set up AdColony callbacks
						if(rewardListener == null) {
							// Built and registered only once, so a repeated Initialise does not
							// add a second listener.
							rewardListener = new AdColonyV4VCListener() {
								@Override
								public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
									// Did the user successfully earn a reward?
									if (reward.success() && AdColonyInterface.pendingRewardZones.containsKey(reward.name())) {
										AdColonyInterface.nativeAdsVirtualCurrencyAwarded((String)AdColonyInterface.pendingRewardZones.get(reward.name()), reward.name(), reward.amount());
										// Removing the entry allows one award per show. A failed
										// reward, or one whose name has no pending entry, is
										// ignored.
										AdColonyInterface.pendingRewardZones.remove(reward.name());
									}
								}
							};
							AdColony.addV4VCListener(rewardListener);
						}
						
						// Set initialised
						initialised = true;
						
						// Notify native code
						AdColonyInterface.nativeInitCompleted();
					}
				}
			});
		}
	}
	
	// OnPause call from activity
	public static void onPause() {
		final Activity activity = MainActivity.getActivity();
		// Until Initialise's UI-thread work sets initialised, pause, resume and show calls are
		// dropped without notice.
		if(activity != null && initialised) {
		    activity.runOnUiThread(new Runnable() {
				public void run() {
					AdColony.pause();
				}
			});
		}
	}
	
	// OnResume call from activity
	public static void onResume() {
		final Activity activity = MainActivity.getActivity();
		if(activity != null && initialised) {
		    activity.runOnUiThread(new Runnable() {
				public void run() {
					if(MainActivity.getActivity() != null) {
						AdColony.resume(MainActivity.getActivity());
					}
				}
			});
		}
	}
	
	// Show non-incentivised ads
	public static void showAds(final String zoneId) {
		// Get reference to the activity
		final Activity activity = MainActivity.getActivity();
		if(activity != null && initialised) {
		    activity.runOnUiThread(new Runnable() {
				public void run() {
					// Get ad containers
					AdColonyVideoAd zone = (AdColonyVideoAd)AdColonyInterface.GetZoneContainer(zoneId, false);
					
					// Add display callbacks
					zone.withListener(new AdColonyAdListener() {
						@Override
					    public void onAdColonyAdStarted(AdColonyAd ad){
					    	Log.d("PrivaNo", "(AdColony) AdStarted");
					    	AdColonyInterface.nativeAdsStarted(zoneId);
					    }
						
						@Override
					    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
					    	Log.d("PrivaNo", "(AdColony) AdEnded");
					    	AdColonyInterface.nativeAdsEnded(zoneId);
					    }
					});
					
					// Show ads
					zone.show();
					
					// Remove ad from ZoneAds
					AdColonyInterface.zoneAds.remove(zoneId);
				}
		    });
		}
	}
	
	// Show incentivised ads
	public static void showIncentivisedAds(final String zoneId) {
		// Get reference to the activity
		final Activity activity = MainActivity.getActivity();
		if(activity != null && initialised) {
		    activity.runOnUiThread(new Runnable() {
				// The pending reward is recorded before show so the reward callback can find its
				// zone. The container is dropped after show, as for plain ads.
				public void run() {
					// Get ad containers
					AdColonyV4VCAd zone = (AdColonyV4VCAd)AdColonyInterface.GetZoneContainer(zoneId, true);

					// Add pending reward
					AdColonyInterface.pendingRewardZones.put(zone.getRewardName(), zoneId);
					
					// Add display callbacks
					zone.withListener(new AdColonyAdListener() {
						@Override
					    public void onAdColonyAdStarted(AdColonyAd ad){
					    	Log.d("PrivaNo", "(AdColony) AdStarted");
					    	AdColonyInterface.nativeAdsStarted(zoneId);
					    }
						
						@Override
					    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
					    	Log.d("PrivaNo", "(AdColony) AdEnded");
					    	AdColonyInterface.nativeAdsEnded(zoneId);
					    }
					});
					
					// Show ads
					zone.show();
					
					// Remove ad from ZoneAds
					AdColonyInterface.zoneAds.remove(zoneId);
				}
		    });
		}
	}
		
	// Native functions
	private static native void nativeAdsStarted(String zoneId);
	private static native void nativeAdsEnded(String zoneId);
	private static native void nativeAdsVirtualCurrencyAwarded(String zoneId, String rewardName, int amount);
	private static native void nativeInitCompleted();
}
