package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Firebase messaging service base class (firebase-messaging, not served): an
 * Android service that hears of a new token and of each message delivered to it. Here the host
 * (a test) plays the push service and calls these methods.
 */
public class FirebaseMessagingService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onNewToken(String token)
    {
    }

    public void onMessageReceived(RemoteMessage message)
    {
    }
}
