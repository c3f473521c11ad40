package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the advertising id service (play-services-ads-identifier, not served). Like the
 * real one it refuses the main thread; elsewhere it answers this install's advertising id, made
 * once and kept.
 */
public class AdvertisingIdClient
{
    public static final class Info
    {
        private final String mId;

        Info(String id)
        {
            mId = id;
        }

        public String getId()
        {
            return mId;
        }
    }

    public static Info getAdvertisingIdInfo(Context context)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        // Kept in this app's own preferences, so each app has its own id, where the real one is
        // shared device-wide.
        SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class)
        {
            if (!prefs.contains("id"))
                prefs.edit().putString("id", UUID.randomUUID().toString()).commit();
        }
        return new Info(prefs.getString("id", ""));
    }
}
