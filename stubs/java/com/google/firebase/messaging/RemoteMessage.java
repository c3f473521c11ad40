package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * Stand-in for a Firebase push message (firebase-messaging, not served), made from the message's
 * fields as a Bundle. Its notification part is the fields "gcm.notification.title", ".body" and
 * ".icon"; a message with none of them (a data-only message) has no notification.
 */
public class RemoteMessage
{
    private static final String PREFIX = "gcm.notification.";

    private final Bundle mData;

    public RemoteMessage(Bundle data)
    {
        mData = data;
    }

    public Notification getNotification()
    {
        for (String key : mData.keySet())
            if (key.startsWith(PREFIX))
                return new Notification(mData);
        return null;
    }

    public static class Notification
    {
        private final Bundle mData;

        Notification(Bundle data)
        {
            mData = data;
        }

        public String getTitle()
        {
            return mData.getString(PREFIX + "title");
        }

        public String getBody()
        {
            return mData.getString(PREFIX + "body");
        }

        public String getIcon()
        {
            return mData.getString(PREFIX + "icon");
        }
    }
}
