package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Stand-in for the Firebase instance id service (firebase-iid, not served). Like the real one it
 * belongs to the application; its tokens come from this install's instance id (the GCM instance
 * id stand-in) and the sender. The default token is the one for the sender in the string
 * resource gcm_defaultSenderId; null when there is none.
 */
public class FirebaseInstanceId
{
    private final Context mContext;

    private FirebaseInstanceId(Context context)
    {
        mContext = context;
    }

    public static FirebaseInstanceId getInstance()
    {
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    public String getToken()
    {
        int id = mContext.getResources().getIdentifier("gcm_defaultSenderId", "string", mContext.getPackageName());
        try
        {
            // Answers the token at once, where the real getToken() may answer null while it
            // fetches one in the background.
            return id == 0 ? null : getToken(mContext.getString(id), "FCM");
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public String getToken(String authorizedEntity, String scope) throws IOException
    {
        return InstanceID.getInstance(mContext).getToken(authorizedEntity, scope, null);
    }
}
