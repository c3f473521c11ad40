/*
 * Gets a GCM registration token in a background IntentService, hands it to Notifications, then
 * subscribes that token to each topic in the topics list. A failure at any step is caught and
 * logged, and any later steps are skipped.
 */
package com.privano;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class NKRegistrationIntentService extends IntentService {
    /**
     * Each name is subscribed as "/topics/" plus the name, so "global" becomes "/topics/global".
     */
    private static final String[] topics = {"global"};

    public NKRegistrationIntentService() {
        super("NKNotifications");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        PreferenceManager.getDefaultSharedPreferences(this);

        Log.i("NKNotifications", "NKRegistrationIntentService - Intent received, attempting to get GCM token");
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            Log.i("NKNotifications", "InstanceID = " + instanceID.getId());

            // The sender id comes from a string resource looked up by name through
            // MainActivity.getResId.
            String senderId = getString(MainActivity.getResId("gcm_defaultSenderId", "string"));
            Log.i("NKNotifications", "ResourceId = " + senderId);

            // getToken works over the network, which is why this runs in onHandleIntent rather
            // than on the main thread.
            String token = instanceID.getToken(senderId, "GCM", null);
            Log.i("NKNotifications", "GCM Registration Token: " + token);

            // The token is reported before subscribing, so a failed subscription does not stop the
            // token from reaching Notifications.
            Notifications.Notifications_PushNotesRegistrationSuccessful(token);

            subscribeToTopics(token);
        } catch (Exception e) {
            // Every exception, including a failed subscription, ends here with a debug log and no
            // retry.
            Log.d("NKNotifications", "Failed to complete token refresh", e);
        }
    }

    /**
     * Subscribes the registration token to each topic.
     *
     * @param token The registration token.
     */
    private void subscribeToTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : topics) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
