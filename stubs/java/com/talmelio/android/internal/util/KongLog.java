package com.talmelio.android.internal.util;

import android.util.Log;

/** Stand-in for the publisher's SDK log (not served): Android's log under the tag "Talmelio". */
public class KongLog
{
    private static final String TAG = "Talmelio";

    public static void debug(String message)
    {
        Log.d(TAG, message);
    }

    public static void warn(String message)
    {
        Log.w(TAG, message);
    }

    public static void warn(String message, Throwable t)
    {
        Log.w(TAG, message, t);
    }

    public static void error(String message)
    {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable t)
    {
        Log.e(TAG, message, t);
    }
}
