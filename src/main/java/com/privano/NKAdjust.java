/*
 * Starts Adjust attribution tracking and sends named events, optionally carrying revenue.
 * startTracking builds the config from the main activity's application. With allowDebug it picks
 * the sandbox environment, verbose logging and listeners that log attribution, event and session
 * results. Without it, production is used with error-only logging and no listeners. onResume and
 * onPause are instance methods, unlike the rest, so callers need an NKAdjust object to use them.
 */
package com.privano;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;

public class NKAdjust
{
	final static String tag = "NKAdjust";

	public static void startTracking(String adjustAppToken, boolean allowDebug)
	{
		String environment = allowDebug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
		// MainActivity.getActivity() must already return an activity here, or getApplication()
		// throws a NullPointerException.
		AdjustConfig config = new AdjustConfig(MainActivity.getActivity().getApplication(), adjustAppToken, environment);
		if (allowDebug)
		{
			config.setLogLevel(LogLevel.VERBOSE);
		}
		else
		{
			config.setLogLevel(LogLevel.ERROR);
		}

		if (allowDebug)
		{
			// These listeners exist only in debug builds of the config and only write to the log;
			// they change no state.
			config.setOnAttributionChangedListener(new OnAttributionChangedListener()
			{
				@Override
				public void onAttributionChanged(AdjustAttribution attribution)
				{
					Log.d(tag, "Attribution callback called!");
					Log.d(tag, "Attribution: " + attribution.toString());
				}
			});

			config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener()
			{
				@Override
				public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData)
				{
					Log.d(tag, "Event success callback called!");
					Log.d(tag, "Event success data: " + eventSuccessResponseData.toString());
				}
			});
			config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener()
			{
				@Override
				public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData)
				{
					Log.d(tag, "Event failure callback called!");
					Log.d(tag, "Event failure data: " + eventFailureResponseData.toString());
				}
			});

			config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener()
			{
				@Override
				public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData)
				{
					Log.d(tag, "Session success callback called!");
					Log.d(tag, "Session success data: " + sessionSuccessResponseData.toString());
				}
			});
			config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener()
			{
				@Override
				public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData)
				{
					Log.d(tag, "Session failure callback called!");
					Log.d(tag, "Session failure data: " + sessionFailureResponseData.toString());
				}
			});
		}

		// Hands the finished config to Adjust; listeners and log level must be set before this
		// point to take effect.
		Adjust.onCreate(config);
	}

	public static void trackEvent(String adjustEvent)
	{
		AdjustEvent event = new AdjustEvent(adjustEvent);
		Adjust.trackEvent(event);
	}

	/**
	 * Revenue is attached only when it is above zero. For example, 4.99 with "USD" sends the event
	 * with revenue, while 0 or a negative value sends a plain event and ignores the currency code.
	 */
	public static void trackRevenueEvent(String adjustEvent, double revenue, String strCurrencyCode)
	{
		AdjustEvent event = new AdjustEvent(adjustEvent);
		if (revenue > 0)
		{
			event.setRevenue(revenue, strCurrencyCode);
		}
		Adjust.trackEvent(event);
	}

	/**
	 * Instance method, so it is reachable only through an NKAdjust object even though the class
	 * holds no state.
	 */
	public void onResume()
	{
		Adjust.onResume();
	}

	public void onPause()
	{
		Adjust.onPause();
	}
}
