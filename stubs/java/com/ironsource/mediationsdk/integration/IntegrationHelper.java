package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the IronSource mediation SDK's integration check (not served). There are no
 * adapters here, so it checks what the app itself must give: the permissions the SDK needs in the
 * app's manifest. Each is logged under the tag "IntegrationHelper" as VERIFIED or MISSING.
 */
public class IntegrationHelper
{
    private static final String TAG = "IntegrationHelper";
    private static final String[] PERMISSIONS = { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE" };

    public static void validateIntegration(Activity activity)
    {
        List<String> requested;
        try
        {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            requested = info.requestedPermissions == null ? Arrays.<String>asList() : Arrays.asList(info.requestedPermissions);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "package not found: " + activity.getPackageName());
            return;
        }
        for (String permission : PERMISSIONS)
            Log.i(TAG, permission + " - " + (requested.contains(permission) ? "VERIFIED" : "MISSING"));
    }
}
