/*
 * Answers the version 3 billing calls from two in-memory tables that live only as long as this
 * service object, so what addProduct and addPurchase put there is gone once the service is
 * destroyed. The Play Store keeps purchases with the account.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service (com.android.vending, bound with the action
 * com.android.vending.billing.InAppBillingService.BIND). It answers unpaid: it knows no products
 * and owns no purchases until a caller puts them there (addProduct, addPurchase), and its buy flow
 * (PurchaseActivity) has no way to pay, so it always ends as the user backing out. Product details,
 * paging of owned purchases with a continuation token, and consuming work on what was put there,
 * for the types "inapp" and "subs".
 */
public class BillingService extends Service
{
	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ITEM_NOT_OWNED = 8;
	/** Owned purchases are answered this many to a page. */
	static final int PAGE_SIZE = 10;

	/** Per type: product id to its details (JSON). */
	private final Map<String, Map<String, String>> mProducts = new HashMap<>();
	/** Per type: owned purchases, each {product id, purchase data (JSON), signature}. */
	private final Map<String, List<String[]>> mPurchases = new HashMap<>();

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub()
	{
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			return apiVersion == 3 && knownType(type) ? OK : BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
			Bundle answer = new Bundle();
			ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (!knownType(type) || ids == null)
			{
				answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
				return answer;
			}
			ArrayList<String> details = new ArrayList<>();
			synchronized (BillingService.this)
			{
				Map<String, String> products = products(type);
				for (String id : ids)
				{
					if (products.containsKey(id))
					{
						details.add(products.get(id));
					}
				}
			}
			answer.putInt("RESPONSE_CODE", OK);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Bundle answer = new Bundle();
			synchronized (BillingService.this)
			{
				// Only checks that the product is known, not whether it is already owned, so an
				// owned product still gets a buy intent. The Play Store answers ITEM_ALREADY_OWNED
				// (7) there.
				if (!knownType(type) || !products(type).containsKey(sku))
				{
					answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
					return answer;
				}
			}
			Intent flow = new Intent(BillingService.this, PurchaseActivity.class)
					.putExtra("packageName", packageName).putExtra("productId", sku)
					.putExtra("type", type).putExtra("developerPayload", developerPayload);
			answer.putInt("RESPONSE_CODE", OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, flow,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			Bundle answer = new Bundle();
			int start;
			try
			{
				start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
			}
			catch (NumberFormatException e)
			{
				start = -1;
			}
			synchronized (BillingService.this)
			{
				if (!knownType(type) || start < 0 || start > purchases(type).size())
				{
					answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
					return answer;
				}
				List<String[]> owned = purchases(type);
				int end = Math.min(start + PAGE_SIZE, owned.size());
				ArrayList<String> ids = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
				for (String[] purchase : owned.subList(start, end))
				{
					ids.add(purchase[0]);
					data.add(purchase[1]);
					signatures.add(purchase[2]);
				}
				answer.putInt("RESPONSE_CODE", OK);
				answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
				answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				if (end < owned.size())
				{
					answer.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(end));
				}
			}
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			if (purchaseToken == null)
			{
				throw new IllegalArgumentException("No purchase token");
			}
			synchronized (BillingService.this)
			{
				List<String[]> owned = purchases("inapp");
				for (int i = 0; i < owned.size(); i++)
				{
					if (purchaseToken.equals(token(owned.get(i)[1])))
					{
						owned.remove(i);
						return OK;
					}
				}
			}
			return ITEM_NOT_OWNED;
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	/** Makes a product known for the type ("inapp" or "subs"). */
	public synchronized void addProduct(String type, String productId, String title, String description, String price, String currencyCode)
	{
		try
		{
			products(type).put(productId, new JSONObject().put("productId", productId).put("type", type)
					.put("title", title).put("description", description).put("price", price)
					.put("price_currency_code", currencyCode).toString());
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/** Makes the purchase owned for the type; purchaseData is its JSON, as the service hands it on. */
	public synchronized void addPurchase(String type, String productId, String purchaseData, String signature)
	{
		purchases(type).add(new String[] { productId, purchaseData, signature });
	}

	private static boolean knownType(String type)
	{
		return "inapp".equals(type) || "subs".equals(type);
	}

	private Map<String, String> products(String type)
	{
		Map<String, String> products = mProducts.get(type);
		if (products == null)
		{
			products = new LinkedHashMap<>();
			mProducts.put(type, products);
		}
		return products;
	}

	private List<String[]> purchases(String type)
	{
		List<String[]> purchases = mPurchases.get(type);
		if (purchases == null)
		{
			purchases = new ArrayList<>();
			mPurchases.put(type, purchases);
		}
		return purchases;
	}

	private static String token(String purchaseData)
	{
		try
		{
			return new JSONObject(purchaseData).optString("purchaseToken", null);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	/**
	 * The buy flow. This stand-in has no account to charge, so the flow ends as the user backing out:
	 * RESULT_CANCELED with RESPONSE_CODE 1 and no purchase data.
	 */
	public static class PurchaseActivity extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
			finish();
		}
	}
}
