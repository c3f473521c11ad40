/*
 * Base class for in-app store backends, which hands store results to native code. Its constructor
 * records the new instance as the one getStore returns and caches MainActivity. Subclasses put the
 * request methods into effect and report results through the protected static helpers. Each helper
 * wraps its arguments in a Runnable and posts the matching native call through runOnGameThread.
 * Product and Order carry item and transaction data between C++ and Java. A Store must be built
 * before any helper runs, because the helpers use m_Activity.
 */
package com.privano;

public abstract class Store
{
	protected static final String TAG = "PrivaNo";
	
	public static final int STORE_OK			    = 0;
	public static final int STORE_ERROR			    = 1;
	/**
	 * Purchase states share numbers with the status codes, so 0 means both STORE_OK and
	 * STORE_PURCHASESTATE_PURCHASED. Which meaning applies depends on the field that holds the
	 * value.
	 */
	public static final int STORE_PURCHASESTATE_PURCHASED = 0;
    public static final int STORE_PURCHASESTATE_ALREADYPURCHASED = 1;
    public static final int STORE_PURCHASESTATE_CANCELLED = 2;
    public static final int STORE_PURCHASESTATE_REFUNDED  = 3;

	/**
	 * Static, so every Store shares it, and each constructor sets it again.
	 */
	protected static MainActivity m_Activity;

	/**
	 * Each construction replaces the shared instance, so getStore returns the Store built last.
	 */
	public Store(boolean bEnabled)
	{
		s_Instance = this;
		m_Activity = MainActivity.getActivity();
	}
		
	// Utility class for passing itemdata between C++ and java
	public static final class Product
	{
		public String ID;
		public String Name;
		public String Description;
		public String Price;
		public String CurrencyCode;
					
		@Override public String toString()
		{
			// Prints the class name and the hash in hex, then ID, Name, Description and Price,
			// each on its own line.
			return this.getClass().getName() + "@" + Integer.toHexString(hashCode())
						   + "\nID : "+ID + "\nName: "+Name + "\nDescription: "+Description + "\nPrice: "+Price;
		}
	};
	
	// Utility class for passing transaction details between C++ and java
	public static final class Order
	{
		public int nPurchaseState;
		public String sProductID;
		public String sPayload;
		public String sToken;
		public String sSig;
	};

	public abstract int isSupported();
	public abstract int requestProductInfo(String[] productIDs);
	public abstract int requestPurchase(String id, String payload, boolean bIsSubscription);
	public abstract int requestSubscriptions();
	public abstract int requestRestorePurchases();

	public abstract void terminate();

	//
	// callback functions for use C++/Java
	//

    protected static void itemCallback(final Product[] items)
    {
    	// The native call runs later on the game thread with the same array, so callers should not
    	// change items after passing them in.
    	m_Activity.runOnGameThread(new Runnable()
        {
	       public void run()
	       {
	    	   _native_itemCallback(items);
	       }
        });
    }
    
    protected static void updateTransactionCallback(final Order[] orders, final int status, final boolean bRestore)
    {
    	// orders, status and bRestore are captured as final and forwarded unchanged when the game
    	// thread runs the task.
    	m_Activity.runOnGameThread(new Runnable()
        {
	       public void run()
	       {
	    	   _native_updateTransactionCallback(orders, status, bRestore);
	       }
        });
    }
    
    protected static void updateSubscriptionCallback(final Order[] orders, final int status)
    {
    	m_Activity.runOnGameThread(new Runnable()
        {
	       public void run()
	       {
	    	   _native_updateSubscriptionCallback(orders, status);
	       }
        });
    }
    
    protected static void initCallback(final boolean bIsSupported)
    {
    	m_Activity.runOnGameThread(new Runnable()
        {
	       public void run()
	       {
	    	   _native_initCallback(bIsSupported);
	       }
        });
    }
    
    protected static native void _native_itemCallback(Product[] items);
	protected static native void _native_updateTransactionCallback(Order[] orders, int status, boolean bRestore);
	protected static native void _native_updateSubscriptionCallback(Order[] orders, int status);
	protected static native void _native_initCallback(boolean bIsSupported);
	
	//
	// static access methods for JNI code
	//
	public static Store getStore()
	{
		// Returns null until some subclass has been constructed.
		return s_Instance;		
	}
    private static Store s_Instance = null;
}
