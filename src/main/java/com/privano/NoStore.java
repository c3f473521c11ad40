/*
 * Store used when no app store is available. It passes false to initCallback on construction, and
 * its isSupported returns 0. Each request only logs its name and returns 0, so no product data,
 * purchase or restore ever takes place.
 */
package com.privano;

import android.util.Log;

public class NoStore extends Store
{
	private static final String	TAG = "NoStore";
	
	public NoStore(boolean bEnabled)
	{
		super(bEnabled);
		
		Log.d(TAG, "Initialised No App Store interface");
		
		initCallback(false);
	}
	
	@Override
	public int isSupported()
	{
		return 0;
	}

	@Override
	public void terminate()
	{
		
	}

	@Override
	public int requestProductInfo(String[] _productIDs)
	{
		Log.d(TAG, "requestProductInfo");
		return 0;
	}

	@Override
	public int requestPurchase(String _productID, String _payload, boolean _bIsSubscription)
	{
		Log.d(TAG, "> requestPurchase");
		return 0;
	}

	@Override
	public int requestRestorePurchases()
	{
		Log.d(TAG, "requestRestorePurchases");
		return 0;
	}

	@Override
	public int requestSubscriptions()
	{
		Log.d(TAG, "requestSubscriptions");
		return 0;
	}
}
