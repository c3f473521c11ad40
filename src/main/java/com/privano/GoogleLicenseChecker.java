package com.privano;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.PreferenceObfuscator;
import com.android.vending.licensing.ResponseData;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class GoogleLicenseChecker extends LicenseChecker
{
	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private LicenseCheckerCallback m_LicenseCheckerCallback;
	private com.android.vending.licensing.LicenseChecker m_Checker;

	/**
	 * Maps each library callback to a fixed code pair for nativeLicenseResult; the native side
	 * must use the same values.
	 */
	private class NKLicenseCheckerCallback implements LicenseCheckerCallback
	{
		@Override
		public void allow()
		{
			LicenseChecker.nativeLicenseResult(1, 8192);
		}

		@Override
		public void dontAllow()
		{
			LicenseChecker.nativeLicenseResult(1, 16384);
		}

		@Override
		public void applicationError(ApplicationErrorCode errorCode)
		{
			LicenseChecker.nativeLicenseResult(1, 32768);
		}

		@Override
		public void isNotHacked()
		{
			LicenseChecker.nativeLicenseResult(-1, 0);
		}

		@Override
		public void isHacked()
		{
			LicenseChecker.nativeLicenseResult(0, 1);
		}

		@Override
		public void itMessedUp(LicenseCheckerCallback.ApplicationErrorCode itMessedUp)
		{
			int msg;
			switch(itMessedUp)
			{
				case INVALID_PACKAGE_NAME:
					msg = 2;
					break;
				case NON_MATCHING_UID:
					msg = 3;
					break;
				case NOT_MARKET_MANAGED:
					msg = 4;
					break;
				case CHECK_IN_PROGRESS:
					msg = 5;
					break;
				case INVALID_PUBLIC_KEY:
					msg = 6;
					break;
				case MISSING_PERMISSION:
					msg = 7;
					break;
				// 16 covers every error code not listed above.
				default:
					msg = 16;
			}

			LicenseChecker.nativeLicenseResult(1, msg);
		}
	}

	@Override
	public void check(String publicKey)
	{
		// init runs only on the first call; after that both fields are set and every check reuses
		// the same checker.
		if(m_LicenseCheckerCallback == null && m_Checker == null)
		{
			init(publicKey);
		}

		if(m_LicenseCheckerCallback != null && m_Checker != null)
		{
			m_Checker.checkAccess(m_LicenseCheckerCallback);
		}
		else
		{
			LicenseChecker.nativeLicenseResult(1, 4096);
		}
	}

	private void init(String publicKey)
	{
		String DeviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		m_LicenseCheckerCallback = new NKLicenseCheckerCallback();
		
		m_Checker = new com.android.vending.licensing.LicenseChecker (activity, new NKPolicy (activity, new AESObfuscator (SALT, activity.getPackageName(), DeviceId)), publicKey);
	}

	private static class NKPolicy implements Policy
	{
		private static final String PREFS_FILE = "com.privano.NKPolicy";
		
		private static final String PREF_LAST_RESPONSE = "lastResponse";

		private static final String PREF_VALIDITY_TIMESTAMP = "validityTimestamp";

		private static final String DEFAULT_VALIDITY_TIMESTAMP = "0";

		private static final String PREF_RETRY_UNTIL = "retryUntil";

		private static final String DEFAULT_RETRY_UNTIL = "0";

		private static final String PREF_MAX_RETRIES = "maxRetries";

		private static final String DEFAULT_MAX_RETRIES = "0";

		private static final String PREF_RETRY_COUNT = "retryCount";

		private static final String DEFAULT_RETRY_COUNT = "0";

		private static final long MILLIS_PER_MINUTE = 60 * 1000;

		private static final String TAG = "NKPolicy";

		private PreferenceObfuscator mPreferences;

		// the last response received from the server
		private LicenseResponse mLastResponse = null;

		// the timestamp for the last time we checked the license against the
		// response from the server.
		// set to 0 on init to ensure that we check the server next time as
		// there is no cached response.
		private long mLastResponseTime = 0;

		// the validity timestamp
		private long m_OkTimestamp;

		// the app can only operate in retry mode until this time has elapsed
		private long mRetryUntil;

		// the number of times to retry (can be overridden by a call from the
		// server)
		private long mMaxRetries;

		// the actual number of time that we have retried
		private long mRetryCount;

		/**
		 * @param context
		 *            The context for the current application
		 * @param obfuscator
		 *            An Obfuscator used to obfuscate the data in preferences.
		 */
		public NKPolicy(Context context, Obfuscator obfuscator)
		{
			// Import old values
			SharedPreferences sp = context.getSharedPreferences(PREFS_FILE,
					Context.MODE_PRIVATE);
			mPreferences = new PreferenceObfuscator(sp, obfuscator);
			// With nothing stored, the last response reads as NOT_FATAL_ERROR and the "0" defaults
			// mean an expired validity and no grace period. A stored value that does not parse
			// throws from this constructor.
			String lastResponse = mPreferences.getString(PREF_LAST_RESPONSE,
					LicenseResponse.NOT_FATAL_ERROR.toString());
			mLastResponse = LicenseResponse.valueOf(lastResponse);
			m_OkTimestamp = Long.parseLong(mPreferences.getString(
					PREF_VALIDITY_TIMESTAMP, DEFAULT_VALIDITY_TIMESTAMP));
			mRetryUntil = Long.parseLong(mPreferences.getString(PREF_RETRY_UNTIL,
					DEFAULT_RETRY_UNTIL));
			mMaxRetries = Long.parseLong(mPreferences.getString(PREF_MAX_RETRIES,
					DEFAULT_MAX_RETRIES));
			mRetryCount = Long.parseLong(mPreferences.getString(PREF_RETRY_COUNT,
					DEFAULT_RETRY_COUNT));
		}

		/**
		 * Process a new response from the license server.
		 * <p>
		 * This data will be used for computing future policy decisions. The
		 * following parameters can be encoded as response extras:
		 * <ul>
		 * <li>VT: the timestamp that indicates when the response is no longer
		 * valid.
		 * <li>GT: the timestamp that indicates when the retry period is over.
		 * <li>GR: the number of retries.
		 * </ul>
		 * 
		 * @param response
		 *            the result from validating the server response
		 * @param rawData
		 *            the raw server response data
		 */
		@Override
		public void processServerResponse(LicenseResponse response,
				ResponseData rawData)
		{

			// Update retry counter
			if (response != LicenseResponse.NOT_FATAL_ERROR)
			{
				// Any response other than NOT_FATAL_ERROR resets the count, and each consecutive
				// NOT_FATAL_ERROR adds one.
				setRetryCount(0);
			}
			else
			{
				setRetryCount(mRetryCount + 1);
			}

			if (response == LicenseResponse.OK)
			{
				// Update server policy data
				Map<String, String> extras = decodeExtras(rawData.extra);
				mLastResponse = response;
				// A missing key gives null, and Long.parseLong(null) throws NumberFormatException,
				// so each setter falls back to its default.
				setValidityTimestamp(extras.get("VT"));
				setRetryUntil(extras.get("GT"));
				setMaxRetries(extras.get("GR"));
			}
			else if (response == LicenseResponse.NOT_OK)
			{
				// Invalidate validity timestamp:
				setValidityTimestamp(DEFAULT_VALIDITY_TIMESTAMP);
				// Only OK and NOT_OK change the stored limits; other responses keep the previous
				// ones.
				setRetryUntil(DEFAULT_RETRY_UNTIL);
				setMaxRetries(DEFAULT_MAX_RETRIES);
			}

			// Always update last response (makes sure we use cached data for a
			// minute after an error)
			setLastResponse(response);

			// One commit writes every value put above.
			mPreferences.commit();
		}

		/**
		 * Set the last license response received from the server and add to
		 * preferences. You must manually call PreferenceObfuscator.commit() to
		 * commit these changes to disk.
		 * 
		 * @param l
		 *            the most recent response
		 */
		private void setLastResponse(LicenseResponse l)
		{
			// This time is kept only in memory, so after a restart it is 0 and the one-minute
			// NOT_FATAL_ERROR window in allowAccess is already closed.
			this.mLastResponseTime = System.currentTimeMillis();
			this.mLastResponse = l;
			mPreferences.putString(PREF_LAST_RESPONSE, l.toString());
		}

		/**
		 * Set the number of times the user has been delayed an attempt to check
		 * the license. You must manually call PreferenceObfuscator.commit() to
		 * commit these changes to disk.
		 * 
		 * @param c
		 */
		private void setRetryCount(long c)
		{
			this.mRetryCount = c;
			mPreferences.putString(PREF_RETRY_COUNT, Long.toString(c));
		}

		public long getRetryCount()
		{
			return this.mRetryCount;
		}

		/**
		 * Set the time (as provided by the server) when the response to this last
		 * expires and will require re-verification.
		 * 
		 * @param validityTimestamp
		 *            the timestamp (from a server response)
		 */
		private void setValidityTimestamp(String validityTimestamp)
		{
			Long lValidityTimestamp;
			// Fallback: 15 days is 15*24*60*60*1000 = 1,296,000,000 ms. This is below
			// Integer.MAX_VALUE, so the int product does not overflow before it is added to the
			// long time.
			try
			{
				lValidityTimestamp = Long.parseLong(validityTimestamp);
			}
			catch (NumberFormatException e)
			{
				// No VT timestamp was found, cache for 15 days:
				lValidityTimestamp = System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 15;
				validityTimestamp = Long.toString(lValidityTimestamp);
				Log.w(TAG,
						"License validity timestamp (VT) missing, caching for a minute");
			}
			this.m_OkTimestamp = lValidityTimestamp;
			mPreferences.putString(PREF_VALIDITY_TIMESTAMP, validityTimestamp);
		}

		/**
		 * Get the time (as provided by the server) when the response to this last
		 * expires and will require re-verification.
		 * 
		 * @return the timestamp (from a server response)
		 */
		public long getOkTimestamp()
		{
			return this.m_OkTimestamp;
		}

		/**
		 * Set the time (as provided by the server) until when the application can
		 * be used in 'retry' mode before the license has to be validated again.
		 * 
		 * @param retryUntil
		 *            the timestamp (from a server response)
		 */
		private void setRetryUntil(String retryUntil)
		{
			Long lRetryUntil;
			try
			{
				lRetryUntil = Long.parseLong(retryUntil);
			}
			catch (NumberFormatException e)
			{
				Log.w(TAG, "License retry timestamp (GT) missing, grace period disabled");
				retryUntil = "0";
				// A retry-until of 0 never satisfies ts <= mRetryUntil, which turns the time-based
				// grace period off.
				lRetryUntil = 0l;
			}
			this.mRetryUntil = lRetryUntil;

			mPreferences.putString(PREF_RETRY_UNTIL, retryUntil);
		}

		/**
		 * Get the time (as provided by the server) until when the application can
		 * be used in 'retry' mode before the license has to be validated again.
		 * 
		 * @return the timestamp (from a server response)
		 */
		public long getRetryUntil()
		{
			return this.mRetryUntil;
		}

		/**
		 * Set the maximum times the application can be used in 'retry' mode.
		 * 
		 * @param maxRetries
		 */
		private void setMaxRetries(String maxRetries)
		{
			Long lMaxRetries;
			try
			{
				lMaxRetries = Long.parseLong(maxRetries);
			}
			catch (NumberFormatException e)
			{
				lMaxRetries = 0l;
				maxRetries = "0";
				Log.w(TAG, "Licence retry count (GR) missing, grace period disabled");
			}
			this.mMaxRetries = lMaxRetries;

			mPreferences.putString(PREF_MAX_RETRIES, maxRetries);
		}

		/**
		 * Get the maximum times the application can be used in 'retry' mode.
		 * 
		 * @return the retry count (from a server response)
		 */
		public long getMaxRetries()
		{
			return this.mMaxRetries;
		}

		/**
		 * Access is allowed if the last response was OK and the current system
		 * time is not past the validity timestamp.
		 * 
		 * Otherwise, within a minute of a NOT_FATAL_ERROR response, access is
		 * allowed unless both the retry period and the retry limit have been
		 * exceeded.
		 * 
		 * Any other case returns false.
		 * 
		 * @return if access is allowed
		 */
		@Override
		public boolean allowAccess()
		{
			long ts = System.currentTimeMillis();
			if (mLastResponse == LicenseResponse.OK)
			{
				// Check if the LicenseResponse is still valid.
				if (ts <= m_OkTimestamp)
				{
					// Cached license response is still valid:
					return true;
				}
			}
			else if (mLastResponse == LicenseResponse.NOT_FATAL_ERROR)
			{
				// Ignore error for a minute:
				if (ts < mLastResponseTime + MILLIS_PER_MINUTE)
				{
					// Either condition is enough. With GR=3, errors numbered 1 to 3 in a row pass
					// the count check; the fourth passes only while GT is still in the future.
					// With defaults of 0, the first error already fails both checks.
					if (ts <= mRetryUntil || mRetryCount <= mMaxRetries)
					{
						// Allow a retry
						return true;
					}
				}
			}

			// NOT_OK
			return false;
		}

		/**
		 * Same decision as allowAccess, returned as 1 or 0; the parameters do not affect the
		 * result.
		 */
		@Override
		public int IsNotHacked(float a_cutSpeed, String a_cutData, boolean a_isCommercialVersion)
		{
			long ts = getTime();

			if (mLastResponse == LicenseResponse.OK)
			{
				// Check if the LicenseResponse is still valid.
				if (ts <= m_OkTimestamp)
				{
					// Cached license response is still valid:
					return 1;
				}
			}
			else if (mLastResponse == LicenseResponse.NOT_FATAL_ERROR)
			{
				// Ignore error for a minute:
				if (ts < mLastResponseTime + MILLIS_PER_MINUTE)
				{
					if (ts <= mRetryUntil || mRetryCount <= mMaxRetries)
					{
						// Allow a retry
						return 1;
					}
				}
			}

			return 0;
		}

		public long getValidityTimestamp() {
			return 0;
		}


		private long getTime()
		{
			return System.currentTimeMillis();
		}

		private Map<String, String> decodeExtras(String extras)
		{
			Map<String, String> results = new HashMap<String, String>();
			URI rawExtras;
			try
			{
				// The "?" prefix makes the extras parse as a query string. If parsing fails, the
				// map is returned empty and the setters use their defaults.
				rawExtras = new URI("?" + extras);
				List<NameValuePair> extraList = URLEncodedUtils.parse(rawExtras,
						"UTF-8");
				for (NameValuePair item : extraList)
				{
					results.put(item.getName(), item.getValue());
				}
			}
			catch (URISyntaxException e1)
			{
				Log.w(TAG, "Invalid syntax error while decoding extras data from server.");
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error parsing URL extras");
			}

			return results;
		}
	}
}
