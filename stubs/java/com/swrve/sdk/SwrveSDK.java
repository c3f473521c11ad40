package com.swrve.sdk;

import android.content.Context;

import com.swrve.sdk.config.SwrveConfig;

/**
 * Stand-in for Swrve's SDK entry point (com.swrve.sdk, not served). Each createInstance makes a new
 * Swrve (this stand-in's own instance, see Swrve) and keeps it as the current one.
 */
public class SwrveSDK
{
    private static volatile Swrve s_Instance;

    public static ISwrve createInstance(Context context, int appId, String apiKey, SwrveConfig config)
    {
        s_Instance = new Swrve(context, appId, apiKey, config);
        return s_Instance;
    }

    /** The instance made last. */
    public static Swrve getInstance()
    {
        return s_Instance;
    }
}
