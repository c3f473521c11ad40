/*
 * Initialises the Talmelio APIBootstrap with an options map of analytics and Adjust settings. It
 * then waits for the KONG_API_EVENT_READY event bundle, which flips m_bInitialised. Every other
 * method checks both the bootstrap instance and that flag before forwarding. Common properties
 * gather in a static map shared across calls, and the whole map is resent on each update.
 * Lifecycle methods pass the main activity to the bootstrap.
 */
package com.privano;

import com.talmelio.android.api.APIBootstrap;
import com.talmelio.android.api.TalmelioEventBundleListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Static wrapper around the Talmelio APIBootstrap. Every call except startTracking is dropped
 * until KONG_API_EVENT_READY has arrived.
 */
public class NKTalmelio
{
	final static String TAG = "NKTalmelio";
	/**
	 * Set only by the event bundle listener and never reset to false.
	 */
	static boolean m_bInitialised = false;
	/**
	 * Keys overwrite earlier values; entries are never removed, so the full map is sent each time.
	 */
	static Map<String, Object> m_CommonProperties = new HashMap<>();

	public static void startTracking(int NN_TALMELIO_GAME_ID, String NN_TALMELIO_AUTH_TOKEN,
									 int swrve_app_id, String swrve_api_key,
									 String adjust_app_token, String adjust_environment, String adjust_sale, String adjust_install, String adjust_session,
									 String auto_analytics_filter,
									 boolean allow_immersive_mode)
	{
		Map<String, Object> talmelioOptions = new HashMap<String, Object>();

		//Talmelio Analytics Options
		talmelioOptions.put("swrve_app_id", swrve_app_id);
		talmelioOptions.put("swrve_api_key", swrve_api_key);
		talmelioOptions.put("adjust.app_token", adjust_app_token);
		talmelioOptions.put("adjust.environment", adjust_environment);
		talmelioOptions.put("adjust.sale", adjust_sale);
		talmelioOptions.put("adjust.install", adjust_install);
		talmelioOptions.put("adjust.session", adjust_session);
		talmelioOptions.put("auto_analytics_filter", auto_analytics_filter);

		//Talmelio General Options
		talmelioOptions.put("allow_immersive_mode", allow_immersive_mode);
		// Toast warnings are suppressed unless the environment is exactly "sandbox". For example,
		// "production" or null gives true and "sandbox" gives false.
		talmelioOptions.put("KONG_OPTION_SUPPRESS_TOAST_WARNINGS", !"sandbox".equals(adjust_environment));

		//Initialize the Talmelio library
		APIBootstrap.initializeNativeAPI(MainActivity.getActivity(), NN_TALMELIO_GAME_ID, NN_TALMELIO_AUTH_TOKEN, talmelioOptions);
		// Registered after initializeNativeAPI; it ignores every other event name and all bundle
		// contents.
		APIBootstrap.getInstance().addEventBundleListener(new TalmelioEventBundleListener()
		{
			public void onTalmelioEventBundle(String eventName, String bundle)
			{
				if("KONG_API_EVENT_READY".equals(eventName))
				{
					m_bInitialised = true;
				}
			}
		});
	}

	/**
	 * The value is stored even before the ready event, so properties set early only reach the SDK
	 * with the first update made after ready.
	 */
	public static void updateCommonProperties(String strKey, Object value)
	{
		m_CommonProperties.put(strKey, value);

		if(APIBootstrap.getInstance() != null && m_bInitialised)
		{
			APIBootstrap.getInstance().analytics().setCommonProperties(m_CommonProperties);
		}
	}

	/**
	 * Events sent before the ready event are discarded, not queued.
	 */
	public static void trackEvent(String pEventName, Map<String, Object> pMap)
	{
		if(APIBootstrap.getInstance() != null && m_bInitialised)
		{
			APIBootstrap.getInstance().analytics().addEvent(pEventName, pMap);
		}
	}

	public static void onResume()
	{
		if(APIBootstrap.getInstance() != null && m_bInitialised)
		{
			APIBootstrap.getInstance().onResume(MainActivity.getActivity());
		}
	}

	public static void onPause()
	{
		if(APIBootstrap.getInstance() != null && m_bInitialised)
		{
			APIBootstrap.getInstance().onPause(MainActivity.getActivity());
		}
	}

	public static void onDestroy()
	{
		if(APIBootstrap.getInstance() != null && m_bInitialised)
		{
			APIBootstrap.getInstance().onDestroy(MainActivity.getActivity());
		}
	}

	/**
	 * Forwarded only after the ready event, like the other lifecycle calls.
	 */
	public static void onLowMemory()
	{
		if(APIBootstrap.getInstance() != null && m_bInitialised)
		{
			APIBootstrap.getInstance().onLowMemory();
		}
	}
}
