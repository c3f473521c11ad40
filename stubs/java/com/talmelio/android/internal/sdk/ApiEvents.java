package com.talmelio.android.internal.sdk;

import android.content.Intent;

/**
 * Stand-in for the publisher's SDK (not served): the local broadcast of an SDK event, whose action
 * is the event's name and whose extra "bundle" carries its data, when there is any.
 */
public class ApiEvents
{
    public static Intent createIntent(String eventName)
    {
        return new Intent(eventName);
    }

    public static Intent createIntent(String eventName, String bundle)
    {
        return createIntent(eventName).putExtra("bundle", bundle);
    }
}
