package com.privano;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.privano.util.Base64;
import com.privano.util.Base64DecoderException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google client implementation of the Store API.
 */
public class GoogleStore extends Store 
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0; // Success
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // User pressed back or canceled a dialog
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // Billing API version is not supported for the type requested
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // Requested product is not available for purchase
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal error during the API action
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; // Failure to consume since item is not owned

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    
	private static String m_pubKey;
	private static final int reqID = 10101;
	private static final SecureRandom m_SecureRandom = new SecureRandom();
	private static final HashSet<Long> m_Nonces = new HashSet<Long>();
	private static final HashMap<Long, String> m_RequestMap = new HashMap<Long, String>();

	GoogleStoreBillingService m_Service = new GoogleStoreBillingService(m_Activity);
	public GoogleStore(boolean bEnabled) {
		super(bEnabled);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Results with other request codes belong to other flows and are ignored.
    	if (requestCode == reqID && m_Service != null) 
    	{
    		m_Service.updateTransaction(resultCode, data);
		}
    }
	
	/**
	 * Nonces are single-use: the nonce is removed whether or not it was present, so a second check
	 * of the same value returns false.
	 */
	private static boolean checkNonce(long nonce)
	{
		boolean bexists = m_Nonces.contains(nonce);
		m_Nonces.remove(nonce);
		return bexists;
	}
	
	public GoogleStoreBillingService getStoreService()
	{
		return m_Service;
	}
	
	@Override
    public int isSupported()
    {
    	// Like the other entry points, 1 is returned when there is no service object.
    	if( m_Service == null )
    	{
    		return 1;
    	}
    	
        // The service's 2 (connected, unsupported) and 0 (not connected) both become 0 here.
        int ret = m_Service.isSupported();
        if(ret == 1)
        {
        	return 1;
        }
        else
        {        	
        	return 0;
        }
    }


	@Override
	public int requestProductInfo( String[] productIDs ) 
	{
		if( m_Service == null )
    	{
    		return 1;
    	}
		
		return m_Service.requestProductInfo( productIDs );
	}

	@Override
	public int requestPurchase( String productID, String payload, boolean bIsSubscription) 
	{
		if( m_Service == null )
    	{
    		return 1;
    	}
		
		return m_Service.requestPurchase( productID, payload, bIsSubscription );
	}
	
	public int consumeOrders( String[] receipt_tokens )
	{
		if( m_Service == null )
    	{
    		return 1;
    	}
		
		return m_Service.consumeOrders( receipt_tokens );
	}

	@Override
	public int requestRestorePurchases() 
	{
		if( m_Service == null )
    	{
    		return 1;
    	}
		
		return m_Service.requestRestorePurchases();
	}

	@Override
	public int requestSubscriptions()
	{
	    if (m_Service == null)
	    {
	        return 1;
	    }

	    return m_Service.requestSubscriptions();
	}

	@Override
	public void terminate() 
	{
		if( m_Service != null )
    	{
			try 
			{
				// unbindService throws IllegalArgumentException when no binding exists, such as
				// when the bind was never made. That exception is ignored so terminate can always
				// be called.
				m_Service.unbindService(m_Service);
			} 
			catch (IllegalArgumentException e) {}
    	}
	}

	/**
	 * Returns 1 only for a valid signature. Any empty argument returns 0. A malformed key makes
	 * generatePublicKey throw IllegalArgumentException rather than return 0.
	 */
	public int verifyPayload( String sPublicKey, String sPayload, String sSignature) 
	{
		if (TextUtils.isEmpty(sPayload) || TextUtils.isEmpty(sPublicKey) || TextUtils.isEmpty(sSignature))
		{
			return 0;
		}

		PublicKey key = generatePublicKey(sPublicKey);
		return verify(key, sPayload, sSignature) ? 1 : 0;
	}
    public static PublicKey generatePublicKey(String encodedPublicKey)
    {
        try
        {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        }
        catch (NoSuchAlgorithmException e)
        {
            // A missing RSA provider is an environment problem, so it is not mapped to bad input.
            throw new RuntimeException(e);
        }
        catch (InvalidKeySpecException e)
        {
            throw new IllegalArgumentException(e);
        }
        catch (Base64DecoderException e)
        {
            throw new IllegalArgumentException(e);
        }
    }
    public static boolean verify(PublicKey publicKey, String signedData, String signature) 
    {
        try
        {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes() uses the platform default charset, so the signed bytes depend on it.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature)))
            {
                return false;
            }
            
            return true;
        }
        catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | Base64DecoderException e)
        {
        }
		return false;
    }

    /**
     * Service connection to the in-app billing service. Additionally provides a way to
     * perform requests asynchronously.
     */
    private class GoogleStoreBillingService extends Service implements ServiceConnection 
    {
    	private IInAppBillingService m_Service; //Internal consumable service which performs most of the requests.
    	String productItemIDs[] = null; //List of product item IDs. Used if requests are made before the service is bound.
    	boolean bIsSupported = false;

		public GoogleStoreBillingService(Activity context) 
		{
			// This Service is not started by the system, so it needs a base context before
			// bindService and unbindService can be called on it.
			this.attachBaseContext(context);
            
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Restricting the intent to this package keeps any other app from answering the bind.
            serviceIntent.setPackage("com.android.vending");
            
            List<ResolveInfo> intentServices = m_Activity.getPackageManager().queryIntentServices(serviceIntent, 0);

            // When nothing resolves the intent, initCallback(false) is called right away.
            // onServiceConnected never runs in that case.
            if(!intentServices.isEmpty())
            {
                bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            }
            else
            {
        		Log.e(TAG, "GoogleStoreBillingService: could not bind");
            	Store.initCallback(false);
            }
		}

		public int isSupported() 
		{
			// Returns 0 when not connected, 1 when billing is supported and 2 when connected but
			// unsupported.
			if( m_Service != null )
			{
				//Result InApp billing support
				return bIsSupported ? 1 : 2;
			}
			else
			{	
				//Not connected to the billing service.
				return 0;
			}
		}

		@Override
		public IBinder onBind(Intent arg0)
		{
			// Returning null means nothing can bind to this object as a service.
			return null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
        	m_Service = IInAppBillingService.Stub.asInterface(service);
        	
        	try 
        	{
        		if(m_Service != null)
        		{
            		//Test to see if in-app billing is supported
        			bIsSupported = m_Service.isBillingSupported(3, m_Activity.getPackageName(), "inapp") == BILLING_RESPONSE_RESULT_OK;
            		
            		// Product IDs queued before binding are sent only when billing is supported.
            		// They are dropped either way.
            		if( productItemIDs != null && productItemIDs.length > 0 && bIsSupported )
            		{
            			NK_GetProductListTask task = new NK_GetProductListTask(m_Service);
                		task.execute(productItemIDs);
            		}
            		
            		productItemIDs = null;
        		}
			}
        	catch (RemoteException e) 
        	{
        		Log.e(TAG, "Error in onServiceConnected: " + e.toString() );
			}
        	
	    	// Runs even after a RemoteException, reporting whatever bIsSupported holds at that
	    	// point.
	    	Store.initCallback(bIsSupported);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// Later requests return 1 until reconnected. Tasks already running keep their own
			// reference.
			m_Service = null;
		}

		public int requestProductInfo(String[] productIDs) 
		{
			//Request a list of products from the service.
			//If the service was not initialized, copy this list and do it after the service is connected.
			if(m_Service == null)
			{
				// A copy is kept, and each call made before binding replaces the previous list.
				productItemIDs = new String[productIDs.length];
				System.arraycopy(productIDs, 0, productItemIDs, 0, productIDs.length);
			}
			else
			{
        		NK_GetProductListTask task = new NK_GetProductListTask(m_Service);
        		task.execute(productIDs);
			}
			return 0;
		}

		/**
		 * 
		 * @param itemSKU The SKU of the item to purchase
		 * @param payload An associated payload (notice) to be re-bundled with the transaction.
		 * @param bIsSubscription Indicates if this is a one time consumable or a subscription. If true, the request will be made for a subscription, otherwise a one time use is requested.
		 * @return 0 if the purchase flow was started, 1 otherwise. Purchase completion events are handled via the updateTransaction callback.
		 */
		public int requestPurchase( String itemSKU, String payload, boolean bIsSubscription ) 
		{
        	if(m_Service == null)
        	{
        		return 1;
        	}
        	
        	try 
        	{
        		String purchaseType = bIsSubscription ? "subs" : "inapp";

				Log.d(TAG, "requestPurchase: getBuyIntent( 3, " + m_Activity.getPackageName() + ", " + itemSKU + ", " + purchaseType + ", " + payload + " )");

				PendingIntent pendingIntent = null;
        		Bundle buyIntentBundle = m_Service.getBuyIntent(3, m_Activity.getPackageName(), itemSKU, purchaseType, payload);

        		if( buyIntentBundle != null )
        		{
        			pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        		}

				if( pendingIntent == null )
        		{
        			return 1;
        		}

        		// reqID lets onActivityResult pick out this flow's result and route it to
        		// updateTransaction.
        		m_Activity.startIntentSenderForResult(pendingIntent.getIntentSender(), reqID, new Intent(), 0, 0, 0);
        		return 0;
			} 
        	catch (IntentSender.SendIntentException e) 
        	{
        		Log.e(TAG, "requestPurchase Failed. SendIntentException: " + e.toString() );
        		return 1;
			}
        	catch (RemoteException e)
        	{
        		Log.e(TAG, "requestPurchase Failed. RemoteException: " + e.toString() );
				return 1;
			}
		}

		/**
		 * Callback for our onActivityResult event.  This forwards the onActivityResult event through so we can see what happened.
		 * @param resultCode The result code returned by the callback
		 * @param data The intent returned by the callback, containing some additional data
		 */
		private void updateTransaction(int resultCode, Intent data) 
		{
    		String signedData = "", signature = "";
    		int code = BILLING_RESPONSE_RESULT_OK;

			if(data != null)
    		{
    			code = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        	    signedData = data.getStringExtra("INAPP_PURCHASE_DATA");
        	    signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    		}
			else
			{
        		Log.e(TAG, "updateTransaction(): Received null Intent.");
			}
        	
        	Order[] orders = new Order[1];
        	Order order = new Order();

			if(signedData == null || data == null)
			{
				code = BILLING_RESPONSE_RESULT_ERROR;
			}
        	
        	// An already-owned item is handled like a fresh purchase so its token reaches the
        	// caller and it can still be consumed. Success gives PURCHASED and any other code gives
        	// CANCELLED. The callback always receives exactly one order.
        	switch (code) {
			case BILLING_RESPONSE_RESULT_OK:
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				try {
					JSONObject jsonSignedData = new JSONObject(signedData);
					order.sProductID = jsonSignedData.getString("productId");
					order.nPurchaseState = STORE_PURCHASESTATE_PURCHASED;
					order.sPayload = signedData;
					order.sSig = signature;
					order.sToken = jsonSignedData.getString("purchaseToken");
				} catch (JSONException e) {
					Log.e(TAG, "Failed to parse purchase data.");
					e.printStackTrace();
					order.nPurchaseState = STORE_PURCHASESTATE_CANCELLED;
				}
				break;
			case BILLING_RESPONSE_RESULT_USER_CANCELED:
				order.nPurchaseState = STORE_PURCHASESTATE_CANCELLED;
				break;
			default:
				order.nPurchaseState = STORE_PURCHASESTATE_CANCELLED;
			}

        	orders[0] = order; 
        	Store.updateTransactionCallback(orders, STORE_OK, false);
		}

		//Goes through the list of orders and performs a market consume operation upon it.
		public int consumeOrders(String[] orderTokens) 
		{
			if(m_Service == null)
			{
				return 1;
			}
			else
			{
        		NK_ConsumePurchaseTask task = new NK_ConsumePurchaseTask(m_Service);
        		task.execute(orderTokens);
				return 0;
			}
		}
		
		/**
		 * Gets a list of all restorable items from the app store.
		 * @return 0 if the query was successful, 1 otherwise.
		 */
		public int requestRestorePurchases() 
		{
			if (m_Service == null)
			{
			    return 1;
			}

		    ArrayList<Order> orderList = new ArrayList<Order>();

		    try
		    {
		    	String queryToken = null;

		    	// Pages are requested until a response carries no continuation token. The token is
		    	// only updated on a zero response code.
		    	do
		    	{
			        //Read in the active inventory on google servers to recognize items that we have already purchased
        			Bundle getPurchaseBundle = m_Service.getPurchases(3, m_Activity.getPackageName(), "inapp", queryToken);

        			if (getPurchaseBundle.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK)
		            {
		                ArrayList<String> purchaseList = getPurchaseBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		                ArrayList<String> purchaseDataList = getPurchaseBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		                ArrayList<String> signatureDataList = getPurchaseBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

		                // Get the next query token (if available)
		                queryToken = getPurchaseBundle.getString("INAPP_CONTINUATION_TOKEN");

		                for (int iPurchaseIndex = 0; iPurchaseIndex < purchaseDataList.size(); iPurchaseIndex++)
		                {
		                    Order order = new Order();

		                    // Entries with no matching product ID are skipped. A missing signature
		                    // becomes an empty string so sSig is never null for a kept entry.
		                    if(purchaseList.size() > iPurchaseIndex)
		                    {
		                        order.sProductID = purchaseList.get(iPurchaseIndex);

		                        if( signatureDataList.size() > iPurchaseIndex )
		                        {
		                            order.sSig = signatureDataList.get(iPurchaseIndex);
		                        }
		                        else
		                        {
		                            order.sSig = "";
		                        }

		                        String purchaseData = purchaseDataList.get(iPurchaseIndex);
		                        JSONObject jsonObject = new JSONObject(purchaseData);
		                        order.nPurchaseState = STORE_PURCHASESTATE_PURCHASED;
		                        order.sPayload = purchaseData;
		                        order.sToken = jsonObject.optString("purchaseToken", "");

		                        // Restored orders use ALREADYPURCHASED for a JSON purchaseState of 0.
		                        // A missing purchaseState defaults to 2, so it is treated as not
		                        // purchased. New purchases in updateTransaction use PURCHASED instead.
		                        int iPurchaseState = jsonObject.optInt("purchaseState", 2);

		                        if(iPurchaseState != 0)
		                        {
		                            order.nPurchaseState = STORE_PURCHASESTATE_CANCELLED;
		                        }
		                        else
		                        {
		                            order.nPurchaseState = STORE_PURCHASESTATE_ALREADYPURCHASED;
		                        }

		                        orderList.add(order);
		                    }
		                }
		            }

		        } while (queryToken != null); //End: while
		    }
			catch (JSONException e)
			{
				Log.e(TAG, "requestRestorePurchases failed. JSONException: " + e.toString() );
				return 1;
			} 
		    catch (RemoteException e)
		    {
		    	Log.e(TAG, "requestRestorePurchases failed. RemoteException: " + e.toString() );
		    	return 1;
		    }

		    Order[] orders = orderList.toArray(new Order[0]);
			// The final argument is true here and false for single purchases.
			Store.updateTransactionCallback(orders, STORE_OK, true);

		    return 0;
		} //Done requesting orders from google

		public int requestSubscriptions()
		{
		    if (m_Service == null)
		    {
		        return 1;
		    }

		    ArrayList<Order> orderList = new ArrayList<Order>();

		    try
		    {
		        String queryToken = null;

		        // Same paging and state mapping as requestRestorePurchases, but for "subs",
		        // reported through updateSubscriptionCallback.
		        do
		        {
		            //Read in the active inventory on google servers to recognize items that we have already purchased
		            Bundle getPurchaseBundle = m_Service.getPurchases(3, m_Activity.getPackageName(), "subs", queryToken);

		            if (getPurchaseBundle.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK)
		            {
		                ArrayList<String> purchaseList = getPurchaseBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		                ArrayList<String> purchaseDataList = getPurchaseBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		                ArrayList<String> signatureDataList = getPurchaseBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

		                // Get the next query token (if available)
		                queryToken = getPurchaseBundle.getString("INAPP_CONTINUATION_TOKEN");

		                for (int iPurchaseIndex = 0; iPurchaseIndex < purchaseDataList.size(); iPurchaseIndex++)
		                {
		                    Order order = new Order();

		                    if (purchaseList.size() > iPurchaseIndex)
		                    {
		                        order.sProductID = purchaseList.get(iPurchaseIndex);

		                        if (signatureDataList.size() > iPurchaseIndex)
		                        {
		                            order.sSig = signatureDataList.get(iPurchaseIndex);
		                        }
		                        else
		                        {
		                            order.sSig = "";
		                        }

		                        String purchaseData = purchaseDataList.get(iPurchaseIndex);
		                        JSONObject jsonObject = new JSONObject(purchaseData);
		                        order.nPurchaseState = STORE_PURCHASESTATE_PURCHASED;
		                        order.sPayload = purchaseData;
		                        order.sToken = jsonObject.optString("purchaseToken", "");

		                        int iPurchaseState = jsonObject.optInt("purchaseState", 2);

		                        if (iPurchaseState != 0)
		                        {
		                            order.nPurchaseState = STORE_PURCHASESTATE_CANCELLED;
		                        }
		                        else
		                        {
		                            order.nPurchaseState = STORE_PURCHASESTATE_ALREADYPURCHASED;
		                        }

		                        orderList.add(order);
		                    }
		                }
		            }

		        } while (queryToken != null); //End: while
		    }
		    catch (JSONException e)
		    {
		        Log.e(TAG, "requestSubscriptions failed. JSONException: " + e.toString());
		        return 1;
		    }
		    catch (RemoteException e)
		    {
		        Log.e(TAG, "requestSubscriptions failed. RemoteException: " + e.toString());
		        return 1;
		    }

		    Order[] orders = orderList.toArray(new Order[0]);
		    Store.updateSubscriptionCallback(orders, STORE_OK);

		    return 0;
		} //Done requesting orders from google

		private class NK_GetProductListTask extends AsyncTask<String[], Void, Product[]> 
		{
			private IInAppBillingService m_Service;
			
			public NK_GetProductListTask(IInAppBillingService service)
			{
				m_Service = service;
			}
			
			@Override
			protected Product[] doInBackground(String[]... params)
			{
				try 
				{
					//Prepare a place to store the parsed SKU products
					int itemID = 0;
					ArrayList<String> skuList = new ArrayList<String>();
					ArrayList<Product> products = new ArrayList<Product>();
			
					// IDs are sent in batches of 10. For example, 23 IDs give requests of 10, 10
					// and 3.
					for(String item : params[0])
					{
						skuList.add(item);
						itemID += 1;

						//Only make requests for 10 items at a time.
						if (itemID == 10)
						{
							sendSKUList(products, skuList, false);
							// Clearing after the call is fine because sendSKUList finishes with
							// the list, including its subscription retry, before returning.
							skuList.clear();
							itemID = 0;
						}
					}

					if (itemID != 0)
					{
						sendSKUList(products, skuList, false);
					}
					return products.toArray(new Product[0]);
				}
				catch (Exception e) 
				{
					Log.e(TAG, "NK_GetProductListTask Error: " + e.toString() );
				}
				
				return new Product[0];
			}
			
			@Override
			protected void onPostExecute(Product[] result) 
			{
				Store.itemCallback(result);
			}
			
			private void sendSKUList(ArrayList<Product> products, ArrayList<String> skuList, boolean callSubs) throws Exception
			{
				int iRequestedSkuCount = skuList.size();

				//Prepare the request, as subscription items if callSubs is set
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				Bundle skuBundle = m_Service.getSkuDetails(3, m_Activity.getPackageName(), callSubs ? "subs" : "inapp", querySkus);
				
				int skusFound = 0;
				
				int response = skuBundle.getInt("RESPONSE_CODE");
				
				//If the response was okay (zero = okay)
				if( response == BILLING_RESPONSE_RESULT_OK )
				{
					//Check each item in the details list
					for(String itemDetails : skuBundle.getStringArrayList("DETAILS_LIST"))
					{
						//Create a new JSON object so we can sort out the name/value pairs
						JSONObject jsonItemDetails = new JSONObject(itemDetails);
						//Use that JSON object to fetch out the specific values
						Product product = new Product();
        				product.ID = jsonItemDetails.getString("productId");
        				product.Name = jsonItemDetails.getString("title");
        				product.Description = jsonItemDetails.getString("description");
        				product.Price = jsonItemDetails.getString("price");
        				product.CurrencyCode = jsonItemDetails.getString("price_currency_code");
        				products.add(product);
        				
        				//Count each item so we can keep track of how many we've gotten. If we get less than we expect we'll want to try another sku format.
        				skusFound += 1;
					}
				}
				else
				{
					Log.e(TAG, "getSkuDetails error. Returned: " + response );
				}
				
				//We didnt find as many items as we expected so try the subscription check method (add it as a secondary check rather than an "or")
				if( !callSubs && iRequestedSkuCount > skusFound)
				{
					sendSKUList(products, skuList, true);
				}
			} //End: sendSkuList
		}
		
		private class NK_ConsumePurchaseTask extends AsyncTask<String[], Void, Integer> 
		{
			private IInAppBillingService m_Service;
			
			public NK_ConsumePurchaseTask(IInAppBillingService service)
			{
				m_Service = service;
			}
			
			@Override
			protected Integer doInBackground(String[]... params)
			{
				// Each token is consumed on its own. A failure is logged and the remaining tokens
				// are still tried. No result reaches the caller.
				for(String item : params[0])
				{
					try 
					{
						m_Service.consumePurchase(3, m_Activity.getPackageName(), item);
					}
					catch (Exception e) 
					{
			    		Log.e(TAG, "NK_ConsumePurchaseTask Error: " + e.toString() );
					}
				}
				
				return 0;
			}
			
			@Override
			protected void onPostExecute(Integer result) 
			{
			}
		}
   }
}
