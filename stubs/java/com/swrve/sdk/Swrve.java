package com.swrve.sdk;

import android.app.Activity;
import android.content.Context;

import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Swrve (an analytics and messaging service, not served): a plain stand-in. Nothing
 * reaches Swrve's servers; what would be sent (events, purchases, currency given, IAPs, user
 * updates) is kept in order in sent(), and the lifecycle calls in lifecycle(). Resources come in
 * through setResources, as a download from Swrve would bring them, and the resources listener is
 * told; pressCustomButton plays a user pressing a campaign's custom button.
 */
public class Swrve implements ISwrve
{
    /** One thing that would be sent: what it is, and its values as they were given. */
    public static final class Sent
    {
        public final String what;
        public final Object[] args;

        Sent(String what, Object... args)
        {
            this.what = what;
            this.args = args;
        }

        @Override
        public String toString()
        {
            return what + " " + Arrays.toString(args);
        }
    }

    public final Context context;
    public final int appId;
    public final String apiKey;
    public final SwrveConfig config;

    private final List<Sent> m_Sent = new ArrayList<>();
    private final List<String> m_Lifecycle = new ArrayList<>();
    private final SwrveResourceManager m_Resources = new SwrveResourceManager();
    private volatile ISwrveResourcesListener m_ResourcesListener;
    private volatile ISwrveCustomButtonListener m_CustomButtonListener;

    Swrve(Context context, int appId, String apiKey, SwrveConfig config)
    {
        this.context = context;
        this.appId = appId;
        this.apiKey = apiKey;
        this.config = config;
    }

    private synchronized void send(String what, Object... args)
    {
        m_Sent.add(new Sent(what, args));
    }

    private synchronized void lifecycle(String call)
    {
        m_Lifecycle.add(call);
    }

    public synchronized List<Sent> sent()
    {
        return new ArrayList<>(m_Sent);
    }

    public synchronized List<String> lifecycle()
    {
        return new ArrayList<>(m_Lifecycle);
    }

    /** Resources as Swrve would deliver them: id to attributes. The resources listener is told. */
    public void setResources(Map<String, Map<String, String>> resources)
    {
        m_Resources.set(resources);
        if (m_ResourcesListener != null)
            m_ResourcesListener.onResourcesUpdated();
    }

    /** A user presses a campaign's custom button whose action is the given text. */
    public void pressCustomButton(String action)
    {
        if (m_CustomButtonListener != null)
            m_CustomButtonListener.onAction(action);
    }

    @Override public void setResourcesListener(ISwrveResourcesListener listener) { m_ResourcesListener = listener; }
    @Override public void setCustomButtonListener(ISwrveCustomButtonListener listener) { m_CustomButtonListener = listener; }
    @Override public void onCreate(Activity activity) { lifecycle("onCreate"); }
    @Override public void onResume(Activity activity) { lifecycle("onResume"); }
    @Override public void onPause() { lifecycle("onPause"); }
    @Override public void onLowMemory() { lifecycle("onLowMemory"); }
    @Override public void onDestroy(Activity activity) { lifecycle("onDestroy"); }

    @Override
    public void event(String name, Map<String, String> payload)
    {
        send("event", name, new TreeMap<>(payload));
    }

    @Override
    public void purchase(String item, String currency, int cost, int quantity)
    {
        send("purchase", item, currency, cost, quantity);
    }

    @Override
    public void currencyGiven(String currency, double amount)
    {
        send("currencyGiven", currency, amount);
    }

    @Override
    public void iap(int quantity, String productId, double price, String currency, SwrveIAPRewards rewards)
    {
        send("iap", quantity, productId, price, currency, rewards);
    }

    @Override
    public void iapPlay(String productId, double price, String currency, SwrveIAPRewards rewards, String purchaseData, String dataSignature)
    {
        send("iapPlay", productId, price, currency, rewards, purchaseData, dataSignature);
    }

    @Override
    public void userUpdate(Map<String, String> attributes)
    {
        send("userUpdate", new TreeMap<>(attributes));
    }

    @Override
    public SwrveResourceManager getResourceManager()
    {
        return m_Resources;
    }
}
