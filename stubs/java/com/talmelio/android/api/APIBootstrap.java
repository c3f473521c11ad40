package com.talmelio.android.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.talmelio.android.internal.util.KongLog;
import com.talmelio.swrve.SwrveWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the publisher's SDK entry point (com.talmelio.android.api.APIBootstrap, not served):
 * a small working replacement written from its callers. initializeNativeAPI keeps the options and
 * hands them on to SwrveWrapper.init with this install's user id (made once and kept); its start
 * then finishes on the main thread, where the bundle listeners, also those added right after
 * initializeNativeAPI, hear KONG_API_EVENT_READY. Analytics events and the lifecycle calls go on to
 * SwrveWrapper. Its server and its own panel are not rebuilt.
 */
public class APIBootstrap
{
    private static volatile APIBootstrap s_Instance;

    private final Map<String, Object> m_Options;
    private final SwrveWrapper m_Swrve;
    private final AnalyticsServices m_Analytics;
    private final MobileServices m_Mobile = new MobileServices();
    private final List<TalmelioEventBundleListener> m_Listeners = new CopyOnWriteArrayList<>();

    private APIBootstrap(Activity activity, Map<String, Object> options)
    {
        m_Options = new HashMap<>(options);
        m_Swrve = new SwrveWrapper(activity);
        m_Analytics = new AnalyticsServices(m_Swrve);
    }

    public static void initializeNativeAPI(Activity activity, int gameId, String authToken, Map<String, Object> options)
    {
        KongLog.debug("initializeNativeAPI: game " + gameId);
        final APIBootstrap api = new APIBootstrap(activity, options);
        s_Instance = api;
        api.m_Swrve.init(activity, api.m_Options, userId(activity));
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                for (TalmelioEventBundleListener listener : api.m_Listeners)
                    listener.onTalmelioEventBundle("KONG_API_EVENT_READY", "{}");
            }
        });
    }

    public static APIBootstrap getInstance()
    {
        return s_Instance;
    }

    /** This install's user id: made on the first start and kept. */
    private static String userId(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("talmelio", Context.MODE_PRIVATE);
        if (!prefs.contains("user_id"))
            prefs.edit().putString("user_id", UUID.randomUUID().toString()).commit();
        return prefs.getString("user_id", null);
    }

    public void addEventBundleListener(TalmelioEventBundleListener listener)
    {
        m_Listeners.add(listener);
    }

    public AnalyticsServices analytics()
    {
        return m_Analytics;
    }

    public MobileServices mobile()
    {
        return m_Mobile;
    }

    public void onResume(Activity activity)
    {
        m_Swrve.onResume(activity);
    }

    public void onPause(Activity activity)
    {
        m_Swrve.onPause();
    }

    public void onDestroy(Activity activity)
    {
        m_Swrve.onDestroy(activity);
    }

    public void onLowMemory()
    {
        m_Swrve.onLowMemory();
    }
}
