package com.talmelio.android.api.swrve;

import android.content.Context;

/**
 * Stand-in for the publisher's SDK push-engage receiver (not served). Push is not rebuilt here: no
 * push message ever launches the app, so there is never a pending intent to hand on.
 */
public class KongSwrvePushEngageReceiver
{
    public static void processPendingIntent(Context context)
    {
    }
}
