package com.ironsource.adapters.supersonicads;

import android.util.Log;

/**
 * Stand-in for the IronSource (Supersonic) adapter's config (not served): it logs the client-side
 * callbacks setting under the tag "IronSource". The stand-in has no server, so its callbacks are
 * always raised on the client side.
 */
public class SupersonicConfig
{
    private static final SupersonicConfig sConfig = new SupersonicConfig();

    public static SupersonicConfig getConfigObj()
    {
        return sConfig;
    }

    public void setClientSideCallbacks(boolean clientSide)
    {
        Log.d("IronSource", "setClientSideCallbacks " + clientSide);
    }
}
