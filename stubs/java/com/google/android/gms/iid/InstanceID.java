package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the GCM instance id service (play-services-iid, not served). This install's
 * instance id is made once and kept; a token is derived from that id, the sender and the scope,
 * so the same sender and scope always get the same token on this install.
 */
public class InstanceID
{
    private final SharedPreferences mPrefs;

    private InstanceID(Context context)
    {
        mPrefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context)
    {
        return new InstanceID(context);
    }

    public String getId()
    {
        synchronized (InstanceID.class)
        {
            if (!mPrefs.contains("id"))
                mPrefs.edit().putString("id", UUID.randomUUID().toString()).commit();
        }
        return mPrefs.getString("id", null);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException
    {
        if (authorizedEntity == null || authorizedEntity.isEmpty())
            throw new IOException("no sender id");
        String seed = getId() + "|" + authorizedEntity + "|" + scope;
        // Made locally with no server call, where the real getToken fetches the token over the
        // network.
        return getId() + ":" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }
}
