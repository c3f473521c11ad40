package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for GCM topic subscriptions (play-services-gcm, not served). Each token's topics are
 * kept in the preferences "gcm_pubsub", under the token, as a set of topic names.
 */
public class GcmPubSub
{
    private final SharedPreferences mPrefs;

    private GcmPubSub(Context context)
    {
        mPrefs = context.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context)
    {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException
    {
        if (registrationToken == null || registrationToken.isEmpty())
            throw new IOException("no registration token");
        synchronized (GcmPubSub.class)
        {
            Set<String> topics = new TreeSet<>(mPrefs.getStringSet(registrationToken, new TreeSet<String>()));
            // Any topic string is stored as given, where the real GcmPubSub throws
            // IllegalArgumentException for a name not of the form /topics/...
            topics.add(topic);
            mPrefs.edit().putStringSet(registrationToken, topics).commit();
        }
    }
}
