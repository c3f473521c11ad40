package com.swrve.sdk;

import android.app.Activity;

import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import java.util.Map;

/** Stand-in for Swrve's SDK interface (not served): the calls SwrveWrapper makes. */
public interface ISwrve
{
    void setResourcesListener(ISwrveResourcesListener listener);
    void setCustomButtonListener(ISwrveCustomButtonListener listener);
    void onCreate(Activity activity);
    void onResume(Activity activity);
    void onPause();
    void onLowMemory();
    void onDestroy(Activity activity);
    void event(String name, Map<String, String> payload);
    void purchase(String item, String currency, int cost, int quantity);
    void currencyGiven(String currency, double amount);
    void iap(int quantity, String productId, double price, String currency, SwrveIAPRewards rewards);
    void iapPlay(String productId, double price, String currency, SwrveIAPRewards rewards, String purchaseData, String dataSignature);
    void userUpdate(Map<String, String> attributes);
    SwrveResourceManager getResourceManager();
}
