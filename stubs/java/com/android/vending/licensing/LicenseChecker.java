package com.android.vending.licensing;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Stand-in for the licensing library's (not served) checker. checkAccess allows from the policy's
 * cached answer when the policy allows access; otherwise it asks the licence server and hands the
 * answer to the policy. The licence server is a plain stand-in (askServer) that refuses every
 * check. A public key that doesn't decode is the library's error INVALID_PUBLIC_KEY.
 */
public class LicenseChecker
{
    private static final String TAG = "LicenseChecker";

    private final Context mContext;
    private final Policy mPolicy;
    private final PublicKey mPublicKey;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
    {
        mContext = context;
        mPolicy = policy;
        mPublicKey = generatePublicKey(encodedPublicKey);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey)
    {
        try
        {
            byte[] decoded = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decoded));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Could not decode the public key: " + e);
            return null;
        }
    }

    /**
     * Calls the callback before returning, on the caller's thread, and binds no service. The
     * library binds the Play Store licensing service and calls back asynchronously once that
     * service answers.
     */
    public synchronized void checkAccess(LicenseCheckerCallback callback)
    {
        if (mPublicKey == null)
        {
            callback.itMessedUp(LicenseCheckerCallback.ApplicationErrorCode.INVALID_PUBLIC_KEY);
            return;
        }
        if (mPolicy.allowAccess())
        {
            Log.i(TAG, "Using cached license response");
            callback.allow();
            return;
        }
        Policy.LicenseResponse response = askServer(mContext.getPackageName());
        mPolicy.processServerResponse(response, new ResponseData(""));
        if (mPolicy.allowAccess())
            callback.allow();
        else
            callback.dontAllow();
    }

    /** The licence server's stand-in: it refuses every package. */
    private static Policy.LicenseResponse askServer(String packageName)
    {
        Log.i(TAG, "Licence server refuses " + packageName);
        return Policy.LicenseResponse.NOT_OK;
    }
}
