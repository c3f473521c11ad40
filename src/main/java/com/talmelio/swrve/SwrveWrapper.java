/*
 * Wraps a single Swrve SDK instance for the app, and every event, purchase, resource and
 * user-property call goes through it. init reads the app id and key, builds a SwrveConfig from the
 * "swrve."-prefixed arguments and creates the instance; onCreate later rebuilds it for each new
 * activity. Every other public call does nothing, or returns null, until that instance exists, so
 * init must run first. Events are routed by name: virtual-economy names map to purchase and gift
 * calls, other "swrve." names are renamed, and anything else is wrapped as a raw JSON payload.
 * Promo button actions set a "kong.<promoId>" user property to "active", and finishPromoAward
 * later sets it to "complete".
 */
package com.talmelio.swrve;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talmelio.android.api.APIBootstrap;
import com.talmelio.android.api.AnalyticsServices;
import com.talmelio.android.api.swrve.KongSwrvePushEngageReceiver;
import com.talmelio.android.internal.sdk.ApiEvents;
import com.talmelio.android.internal.sdk.MapUtils;
import com.talmelio.android.internal.util.JsonUtils;
import com.talmelio.android.internal.util.KongLog;
import com.talmelio.android.internal.util.StringUtils;
import com.talmelio.sdk.threading.TaskRunner;
import com.swrve.sdk.ISwrve;
import com.swrve.sdk.ISwrveResourcesListener;
import com.swrve.sdk.SwrveIAPRewards;
import com.swrve.sdk.SwrveResource;
import com.swrve.sdk.SwrveResourceManager;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SwrveWrapper {

	public static final String LOGIN_EVENT = "swrve.login";

	/**
	 * Field names the SDK maintains itself: updateUserProps copies them to Swrve with a "kong."
	 * prefix, and updateUserProperties removes them from attributes supplied by games.
	 */
	private static final String[] USER_PROP_KEYS = { AnalyticsServices.Fields.TOTAL_SPENT_IN_USD.fieldName(), AnalyticsServices.Fields.EVENT_TIME.fieldName(), AnalyticsServices.Fields.FIRST_PLAY_TIME.fieldName(), AnalyticsServices.Fields.NUM_SESSIONS.fieldName(), AnalyticsServices.Fields.DAYS_RETAINED.fieldName(), AnalyticsServices.Fields.DEVICE_TYPE.fieldName(), AnalyticsServices.Fields.CLIENT_OS_TYPE.fieldName(), AnalyticsServices.Fields.CLIENT_OS_VERSION.fieldName(), AnalyticsServices.Fields.COUNTRY_CODE.fieldName(), AnalyticsServices.Fields.KONG_USERNAME.fieldName(), AnalyticsServices.Fields.SESSION_ID.fieldName(), AnalyticsServices.Fields.IDFA.fieldName(), AnalyticsServices.Fields.IDFV.fieldName(), AnalyticsServices.Fields.CLIENT_VERSION.fieldName() };

    /**
     * Reward-map keys that sendIapEvent reads as currency amounts; only Number values count, and
     * longValue truncates them, so 2.7 becomes 2.
     */
    private static final String[] CURRENCY_KEYS = {"soft_currency_change", "hard_currency_change"};

	/**
	 * Null until initializeSwrve succeeds and replaced on every later call; isInitialized tests
	 * only this field. It is volatile, so a write on one thread is seen by reads on another.
	 */
	private volatile ISwrve swrve;
    /**
     * Game-supplied handler for button actions that match none of the kong_ prefixes; when it is
     * null, the action is opened as a URL instead.
     */
    private volatile ISwrveCustomButtonListener customButtonListener;
    private Context appContext;
    private String apiKey;
	/**
	 * Zero makes initializeSwrve refuse to create the instance.
	 */
	private int appId;
	private SwrveConfig config;


    private class CustomButtonListener implements ISwrveCustomButtonListener {
        @Override
        public void onAction(String action) {
            KongLog.debug("SwrveWrapper: onAction: " + action);

            if(action != null && action.startsWith("kong_panel")) {
                // The fragment is whatever follows the prefix, trimmed, so "kong_panel  /shop "
                // gives "/shop".
                String panelFragment = action.substring("kong_panel".length()).trim();
                APIBootstrap.getInstance().mobile().openTalmelioWindow(appContext, panelFragment);
            }
            else if(action != null && action.startsWith("kong_promo_start")) {
                startPromo(action.substring("kong_promo_start".length()).trim());
            }
            else if(action != null && action.startsWith("kong_promo_award")) {
                awardPromo(action.substring("kong_promo_award".length()).trim());
            }
            else if (customButtonListener != null) {
                customButtonListener.onAction(action);
            }
            else {
                openUrl(action);
            }
        }

        /**
         * Expects JSON after the prefix, e.g. {"promoId":"abc","installUrl":"u"}, which sets
         * "kong.abc" to "active" and then opens u. The URL is opened even when promoId is empty,
         * but nothing happens if the JSON does not parse.
         */
        private void startPromo(String afterAction) {


            JSONObject promoData = JsonUtils.parseOrNull(afterAction);
            if(promoData == null) {
                KongLog.warn("SwrveWrapper: onActionPromoStart - invalid JSON. Promo not activated.");
                return;
            }

            String promoId = JsonUtils.getString(promoData, "promoId");
            String installUrl = JsonUtils.getString(promoData, "installUrl");

            if(StringUtils.isNotEmpty(promoId)) {
                String promoProp = "kong." + promoId;

                KongLog.debug("SwrveWrapper: activating promo: " + promoProp);

                HashMap<String, String> userProps = new HashMap<>();
                userProps.put(promoProp, "active");
                // This goes through updateUserProperties, so it is dropped when Swrve is not
                // initialized or the key is a reserved one.
                updateUserProperties(userProps);
            }
            else {
                KongLog.warn("SwrveWrapper: kong_promo_start action with invalid JSON or empty promoId");
            }

            if(StringUtils.isNotEmpty(installUrl)) {
                KongLog.debug("opening: " + installUrl);
                openUrl(installUrl);
            }

        }

        /**
         * Sets no user property and opens no URL; it only broadcasts the award locally, and
         * finishPromoAward is the later call that marks the promo complete. The item, currency and
         * amount fields are only logged here.
         */
        private void awardPromo(String afterAction) {

            JSONObject promoData = JsonUtils.parseOrNull(afterAction);
            if(promoData == null) {
                KongLog.warn("SwrveWrapper: onActionPromoAward - invalid JSON. skipping award");
                return;
            }

            String promoId = JsonUtils.getString(promoData, "promoId");
            String item = JsonUtils.getString(promoData, "item");
            String currency = JsonUtils.getString(promoData, "currency");
            String amount = JsonUtils.getString(promoData, "amount");
            String installUrl = JsonUtils.getString(promoData, "installUrl");

            KongLog.debug("Promo award id: [" + promoId +
                "] item: [" + item +
                "] currency: [" + currency +
                "] amount: [" + amount +
                "] installUrl: [" + installUrl);

            if(StringUtils.isNotEmpty(promoId)) {
                // The intent carries the unparsed afterAction text, so receivers parse the JSON
                // themselves.
                Intent promoIntent = ApiEvents.createIntent("KONG_API_EVENT_PROMO_AWARD", afterAction);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(promoIntent);
            }
            else {
                KongLog.warn("SwrveWrapper: kong_promo_award action with invalid JSON or empty promoId");
            }
        }

    }

	// Checks the manifest for the receivers and services Swrve push needs.
	// Returns a description of the problem, or null.
	public static String validateConfig(PackageInfo pi){
		// A missing package info, receiver list or service list returns null, the same value as a
		// valid config, so these cases are only logged.
		if(pi == null) {
			KongLog.error("validateSwrveConfig: Package info unavaliable. Can not verify config.");
			return null;
		}

		if(pi.receivers == null) {
			KongLog.debug("validateSwrveConfig: no receivers specified.");
			return null;
		}

		if (pi.services == null) {
			KongLog.debug("validateSwrveConfig: no services specified.");
			return null;
		}

		boolean bFoundGcm = false;
		// The stock Swrve service returns a problem as soon as the loop reaches it, even when the
		// Kong service is also listed.
		for (ServiceInfo info : pi.services){
			if("com.talmelio.android.api.swrve.KongSwrveGcmIntentService".equals(info.name)){
				KongLog.debug("validateSwrveConfig: correct GCM service specified");
				bFoundGcm = true;
			}
			if("com.swrve.sdk.gcm.SwrveGcmIntentService".equals(info.name)) {
				return "SWRVE GCM Config Problem: replace \"com.swrve.sdk.gcm.SwrveGcmIntentService\" with \"com.talmelio.android.api.swrve.KongSwrveGcmIntentService\"";
			}
		}
		if(!bFoundGcm) {
			KongLog.debug("validateSwrveConfig: Swrve GCM service is not enabled.");
		}

		boolean bFoundKongPE = false;
		boolean bFoundWakeful = false;
		// The Kong push-engage receiver is required only when the Kong GCM service was found, but
		// the wakeful receiver is always required. For example, the Kong service plus only
		// SwrveWakefulReceiver returns the missing-KongSwrvePushEngageReceiver message.
		for(ActivityInfo receiver : pi.receivers) {
			if("com.talmelio.android.api.swrve.KongSwrvePushEngageReceiver".equals(receiver.name)) {
				bFoundKongPE = true;
			}
			if("com.swrve.sdk.SwrveWakefulReceiver".equals(receiver.name)){
				bFoundWakeful = true;
			}
		}

		if (bFoundGcm && !bFoundKongPE) {
			return "SWRVE GCM Config Problem: must add \"com.talmelio.android.api.swrve.KongSwrvePushEngageReceiver\" to manifest.";
		}

		if (!bFoundWakeful) {
			return "SWRVE GCM Config Problem: must add \"com.swrve.sdk.SwrveWakefulReceiver\" to manifest";
		}

		// no problems found with the config
		return null;
	}

	public SwrveWrapper(Context context) {
		// The application context outlives any single activity; it is used for broadcasts, the
		// package manager and starting URL activities.
		appContext = context.getApplicationContext();
	}


    /**
     * Only keys starting with "swrve." reach buildConfig, so "swrve_app_id" and "swrve_api_key"
     * are not treated as config options. The user id must be set on the config before
     * initializeSwrve passes it to createInstance, and calling init again replaces both the config
     * and the instance.
     */
    public void init(Activity activity, Map<String, Object> initArgs, String userId) {
        appId = MapUtils.getInt(initArgs, "swrve_app_id");
        apiKey = MapUtils.getString(initArgs, "swrve_api_key");

        config = buildConfig(initArgs);
        config.setUserId(userId);
        initializeSwrve(activity);
    }

	public void onPause() {
		if(!isInitialized()) {
			KongLog.debug("onPause() - swrve not yet initialized");
			return;
		}
		getSwrve().onPause();
	}

	public void onResume(Activity activity) {
		if(!isInitialized()) {
			KongLog.debug("onResume() - swrve not yet initialized");
			return;
		}
		getSwrve().onResume(activity);
	}

	public void onLowMemory() {
		if(!isInitialized()) {
			KongLog.debug("onLowMemory() - swrve not yet initialized");
			return;
		}
		getSwrve().onLowMemory();
	}

	/**
	 * Rebuilds the instance for the new activity only when one already exists, so the first
	 * instance must come from init.
	 */
	public void onCreate(Activity activity) {

		if(!isInitialized()) {
			KongLog.debug("onCreate() - swrve not yet initialized");
			return;
		}

		// re-initialize Swrve for the new activity
		initializeSwrve(activity);
	}

	public void onDestroy(Activity activity) {
		if(!isInitialized()) {
			KongLog.debug("onDestroy() - swrve not yet initialized");
			return;
		}
		getSwrve().onDestroy(activity);
	}

	/**
	 * Each successful call creates a new instance, installs both listeners again and runs its
	 * onCreate. If the id, key or config is missing, it returns early and leaves any earlier
	 * instance in place.
	 */
	public void initializeSwrve(Activity activity) {

		if(appId == 0 || apiKey == null || config == null) {
			KongLog.warn("Swrve key and id not found. Not initializing SWRVE");
			return;
		}

		KongLog.debug("initialize Swrve");

		swrve = SwrveSDK.createInstance(activity, appId, apiKey, config);

        getSwrve().setResourcesListener(new ISwrveResourcesListener() {
            @Override
            public void onResourcesUpdated() {

                // The broadcast is handed to TaskRunner instead of being sent inside the SDK
                // callback.
                TaskRunner.execute(new Runnable() {
                    @Override
                    public void run() {
                        Intent localIntent = ApiEvents.createIntent("KONG_API_EVENT_SWRVE_RESOURCES_UPDATED");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(localIntent);
                    }
                });


            }
        });

		getSwrve().setCustomButtonListener(new CustomButtonListener());

		getSwrve().onCreate(activity);
        // trigger handling of push notifications that launch the app,
        // after the swrve instance has been reinitialized.
		KongSwrvePushEngageReceiver.processPendingIntent(appContext);
	}

    public void sendEvent(String name) {
        sendEvent(name, new HashMap<String, Object>(0));
    }

    /**
     * The exact virtual-economy names are checked before the general "swrve." prefix, and name
     * must be non-null. Events sent before initialization are dropped without a log.
     */
    public void sendEvent(String name, Map<String, Object> args) {
		if(!isInitialized()) {
			return;
		}
        if("swrve.ve.purchase".equals(name)) {
            String item = MapUtils.getString(args, "item");
            String currency = MapUtils.getString(args, "currency");
            int quantity = MapUtils.getInt(args, "quantity");
            int cost = MapUtils.getInt(args, "cost");

            KongLog.debug("SwrveWrapper - Virtual Economy - Purchase: " + item + " : currency " + currency + ", quantity: " + quantity + ", cost: " + cost);

            // The SDK call takes cost before quantity: buying 3 of an item for 50 each logs
            // quantity 3 and cost 50 and calls purchase(item, currency, 50, 3).
            getSwrve().purchase(item, currency, cost, quantity);
        }
        else if("swrve.ve.gift".equals(name)) {
            String currency = MapUtils.getString(args, "currency");
            double amount = MapUtils.getDouble(args, "amount");

            KongLog.debug("SwrveWrapper - Virtual Economy - currencyGiven: " + currency + ", amount: " + amount);

            getSwrve().currencyGiven(currency, amount);
        }
        else if(name.startsWith("swrve.")) {
			KongLog.debug("Sending SWRVE event: " + name + " : " + args);
			// String.replace swaps every occurrence, so "swrve.level_up" becomes
			// "Talmelio.level_up" and "swrve.a.swrve.b" becomes "Talmelio.a.Talmelio.b".
			String swrveName = name.replace("swrve.", "Talmelio.");
			getSwrve().event(swrveName, toStringMap(args));
		}
		else{ // raw events
			// Any name without the "swrve." prefix, e.g. "level_start", is sent as a raw event.
			sendRawEvent(name, args);
		}
    }

	/**
	 * rewardsMap must be non-null. For product "pack1" with rewards
	 * {"hard_currency_change":100,"type":"gems"}, the rewards are items pack1×1 and gems×1 plus
	 * currency hard_currency_change 100. The price is always reported in USD.
	 */
	public void sendIapEvent(String productId, double price, Map<String, Object> rewardsMap, String receiptData, String receiptSignature) {
		if(!isInitialized()) {
			return;
		}
        SwrveIAPRewards rewards = new SwrveIAPRewards();

        rewards.addItem(productId, 1L);

        for(String currency : CURRENCY_KEYS) {
            Object object = rewardsMap.get(currency);
            if(object instanceof Number) {
                Number count = (Number)object;
                rewards.addCurrency(currency, count.longValue());
            }
        }

        // Also add in the type as a product.
        if(rewardsMap.containsKey("type")) {
            // A null type value gives null and is skipped; any other value becomes an item through
            // toString.
            String productType = toStringOrNull(rewardsMap.get("type"));
            if(productType != null) {
                rewards.addItem(productType, 1L);
            }
        }




        // Google Play receipt validation is used only when both the receipt and the signature are
        // non-empty; otherwise a plain IAP with quantity 1 is sent.
        if(StringUtils.isNotEmpty(receiptData) && StringUtils.isNotEmpty(receiptSignature)) {
			KongLog.debug("Sending SWRVE IAP event with Google Play receipt data for: " + productId + " : " + price);
            getSwrve().iapPlay(productId, price, "USD", rewards, receiptData, receiptSignature);
        } else {
			KongLog.debug("Sending SWRVE IAP event for: " + productId + " : " + price);
			getSwrve().iap(1, productId, price, "USD", rewards);
		}
    }

    /**
     * Returns null both before initialization and when there is no resource manager; only the log
     * tells the two cases apart.
     */
    public Map<String, SwrveResource> getResources() {
        if(!isInitialized()) {
            KongLog.warn("SwrveWrapper: attempting to get resources before initializing Swrve");
            return null;
        }

        SwrveResourceManager manager = getSwrve().getResourceManager();
        if(manager == null) {
            KongLog.warn("SwrveWrapper: resource manager not found");
            return null;
        }

        return manager.getResources();
    }

    public SwrveResource getResource(String itemId) {
        if(!isInitialized()) {
            KongLog.warn("SwrveWrapper: attempting to get resource before initializing Swrve: " + itemId);
            return null;
        }
        SwrveResourceManager manager = getSwrve().getResourceManager();
        if(manager == null) {
            KongLog.warn("SwrveWrapper: resource manager not found");
            return null;
        }
        return manager.getResource(itemId);
    }

    /**
     * The caller's map is copied, not changed. For example, a map with one reserved key and
     * "level" sends only "level", and an empty result is still passed to userUpdate.
     */
    public void updateUserProperties(Map<String, String> attributes) {
		if(!isInitialized()) {
			KongLog.warn("SwrveWrapper: not initialized, not updating user props");
			return;
		}

		KongLog.debug("SwrveWrapper - updating game user props");

        // player attributes are managed by the wrapper, so games
        // may not overwrite those keys.

        HashMap<String, String> filteredAttributes = new HashMap<>();
        filteredAttributes.putAll(attributes);

        for(String key : USER_PROP_KEYS) {
            if(attributes.containsKey(key)) {
                KongLog.warn("SwrveWrapper - Skipping user attribute. This key is maintained by the SDK: " + key);
                filteredAttributes.remove(key);
            }
        }

        getSwrve().userUpdate(filteredAttributes);
    }
    /**
     * The listener can be set before or after init, because CustomButtonListener reads it each
     * time an action arrives.
     */
    public void setCustomButtonListener(ISwrveCustomButtonListener listener) {
        KongLog.debug("SwrveWrapper - setting custom button listener");
        customButtonListener = listener;
    }

    /**
     * Sends a heartbeat event to Swrve.
     */
    public void sendHeartbeat() {
        // Goes through the general prefix branch, so Swrve receives "Talmelio.heartbeat".
        sendEvent("swrve.heartbeat", new HashMap<String, Object>(0));
    }


    /**
     * Each recognised key needs its exact boxed type, so "swrve.maxDbSize" given as Integer 1000
     * is not a Long: it is only warned about and ignored.
     */
    protected SwrveConfig buildConfig(Map<String, Object> initArgs) {
        SwrveConfig config = new SwrveConfig();

        for(String key : initArgs.keySet()) {
            if(key.startsWith("swrve.")) {
                Object val = initArgs.get(key);
                KongLog.debug("setting swrve config: " + key + "=" + val);

                // types need to match exactly, otherwise the option is reported as unrecognized

                if("swrve.autoDownload".equals(key) && val instanceof Boolean) {
                    config.setAutoDownloadCampaignsAndResources((Boolean)val);
                }
                else if("swrve.language".equals(key) && val instanceof String) {
                    // The whole string is passed to Locale as its language argument, e.g. "fr"
                    // gives Locale("fr").
                    config.setLanguage(new Locale((String)val));
                }
                else if("swrve.appVersion".equals(key) && val instanceof String) {
                    config.setAppVersion((String)val);
                }
                else if("swrve.talkEnabled".equals(key) && val instanceof Boolean) {
                    config.setTalkEnabled((Boolean)val);
                }
                else if("swrve.appStore".equals(key) && val instanceof String) {
                    config.setAppStore((String)val);
                }
                else if("swrve.senderId".equals(key) && val instanceof String) {
                    config.setSenderId((String)val);
                }
                else if("swrve.maxDbSize".equals(key) && val instanceof Long) {
                    config.setMaxSqliteDbSize((Long)val);
                }
                else if("swrve.dbName".equals(key) && val instanceof String) {
                    config.setDbName((String)val);
                }
                else if("swrve.maxEventsPerFlush".equals(key) && val instanceof Integer) {
                    config.setMaxEventsPerFlush((Integer)val);
                }
                else if("swrve.cacheDir".equals(key) && val instanceof String) {
                    config.setCacheDir(new File((String)val));
                }
                else{
                    KongLog.warn("Unrecognized option or value type: " + key + " val: " + val);
                }


            }
        }
        return config;
    }

    // Swrve events take string values, so convert the Map<String, Object> of AnalyticsServices
    private Map<String, String> toStringMap(Map<String, Object> map) {
        // String.valueOf turns a null value into the text "null", unlike toStringOrNull.
        Map<String, String> stringMap = new HashMap<>();
        for(String key : map.keySet()) {
            stringMap.put(key, String.valueOf(map.get(key)));
        }

        return stringMap;
    }

	/**
	 * The whole argument map is sent as one JSON string under the single Swrve key "data". A
	 * JSONException is only logged, and the event is still sent without event_name.
	 */
	private void sendRawEvent(String name, Map<String, Object> args){

		JsonUtils.removeNullValues(args);
		JSONObject data = new JSONObject(args);
		try {
			// event_name is written last, so it replaces any argument of the same name. For
			// example, "level_start" is sent as "Talmelio.RawData.level_start" with data
			// {...,"event_name":"level_start"}.
			data.put("event_name", name);
		} catch (JSONException e) {
			KongLog.warn("JSONEx", e);
		}
		String payload = data.toString();

		Map<String, String> rawEventArgs = new HashMap<>();
		rawEventArgs.put("data", payload);

		name = "Talmelio.RawData." + name;
		getSwrve().event(name, rawEventArgs);
	}

    /**
     * Reserved keys are copied with a "kong." prefix, and null values stay null. Each installed
     * package with a provider guarded by the shared-data read permission adds
     * "kong.<package>"="1", and userUpdate runs even when nothing was added.
     */
    public void updateUserProps(Map<String, Object> userProps) {
        if(!isInitialized()) {
            return;
        }
        HashMap<String, String> swrveUserProps = new HashMap<String, String>();

        // First, add in the user props determined by the SDK

        for(String key : USER_PROP_KEYS) {
            if(userProps.containsKey(key)) {
				swrveUserProps.put("kong." + key, toStringOrNull(userProps.get(key)));
            }
        }

        // Add in kong.com.mygame indicators for installed games

		PackageManager pm = appContext.getPackageManager();
		if(pm != null) {

			// GET_PROVIDERS is required for pi.providers to be filled; packages without providers
			// are skipped. Several matching providers in one package write the same key.
			List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
			for(PackageInfo pi : packages) {
				ProviderInfo[] providers = pi.providers;
				if (providers == null) continue;
				for (ProviderInfo pr : providers) {
					if ("com.talmelio.permission.ReadSharedData2".equals(pr.readPermission)) {
						swrveUserProps.put("kong." + pr.applicationInfo.packageName, "1");
					}
				}
			}
        }

        KongLog.debug("updating swrve user props: " + swrveUserProps);


        getSwrve().userUpdate(swrveUserProps);
    }

    /**
     * Accepts either JSON text or a bare promo id. For example, "abc" sets "kong.abc" to
     * "complete", and {"promoId":"abc","installUrl":"u"} does the same and then opens u.
     */
    public void finishPromoAward(String afterAction) {
        if(!isInitialized()) {
            KongLog.warn("SwrveWrapper: not initialized unable to finish promo award");
            return;
        }

        if(StringUtils.isEmpty(afterAction)) {
            KongLog.warn("SwrveWrapper: empty or null passed to finishPromoAward");
            return;
        }

        String promoId;
        String installUrl = null;

        if(afterAction.trim().startsWith("{")) {
            // Text that starts with "{" but fails to parse falls back to an empty object instead
            // of being used as an id. The check trims the text, but parsing uses the untrimmed
            // string.
            JSONObject promoData = JsonUtils.parseOrDefault(afterAction, new JSONObject());
            promoId = JsonUtils.getString(promoData, "promoId");
            installUrl = JsonUtils.getString(promoData, "installUrl");
        }
        else {
            // A bare id is used untrimmed, so " abc" gives the property "kong. abc".
            promoId = afterAction;
        }


        if(StringUtils.isNotEmpty(promoId)) {

            String promoProp = "kong." + promoId;

            HashMap<String, String> userProps = new HashMap<>();
            userProps.put(promoProp, "complete");
            updateUserProperties(userProps);
        }

        if(StringUtils.isNotEmpty(installUrl)) {
            KongLog.debug("opening: " + installUrl);
            openUrl(installUrl);
        }
    }

    /**
     * Keeps null as null, so these values are not sent as the text "null".
     */
    private String toStringOrNull(Object value) {
        if(value == null) {
            return null;
        }

        return value.toString();
    }

	private boolean isInitialized() {
		return (swrve != null);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
	 * context, not from an activity. Any exception, such as no app handling the URI, is logged and
	 * ignored.
	 */
	protected void openUrl(String url) {

        if(StringUtils.isEmpty(url)) {
            KongLog.warn("SwrveWrapper: unable to open empty URL");
            return;
        }

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(intent);
		} catch (Exception x) {
			KongLog.error("Couldn't launch default custom action: " + url, x);
		}
	}


	/**
	 * Returns the current instance, or null before initialization; every SDK call in the class
	 * reads it through here.
	 */
	ISwrve getSwrve() {
		return swrve;
	}
}
