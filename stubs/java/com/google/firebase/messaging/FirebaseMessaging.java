package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for Firebase messaging topic subscriptions (firebase-messaging, not served). The
 * application's default token's topics are kept in the preferences "firebase_messaging", under
 * the token, as a set of topic names; with no token nothing is subscribed.
 */
public class FirebaseMessaging
{
    public static FirebaseMessaging getInstance()
    {
        return new FirebaseMessaging();
    }

    public void subscribeToTopic(String topic)
    {
        String token = FirebaseInstanceId.getInstance().getToken();
        // With no token the topic is dropped, where the real one queues the subscription until a
        // token exists.
        if (token == null)
            return;
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        synchronized (FirebaseMessaging.class)
        {
            Set<String> topics = new TreeSet<>(prefs.getStringSet(token, new TreeSet<String>()));
            topics.add(topic);
            prefs.edit().putStringSet(token, topics).commit();
        }
    }
}
