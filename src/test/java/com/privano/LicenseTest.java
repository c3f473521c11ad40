/*
 * Runs GoogleLicenseChecker against keys it cannot license and reads what it reports to the engine
 * as nativeLicenseResult arguments. It then rebuilds the checker's private NKPolicy by reflection
 * to see how the last response was stored.
 */
package com.privano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.Policy;

import engine.Engine;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest
{
    private MainActivity activity;

    @Before
    public void start()
    {
        activity = Host.start();
        Engine.clear();
    }

    /**
     * A new 2048-bit RSA public key on every call, its encoded bytes in Base64 with no line
     * breaks, so it parses as a key.
     */
    private static String wellFormedKey() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * The arguments of the index-th nativeLicenseResult call, returned as a list so that whole
     * results compare with equals.
     */
    private static List<Object> result(int index)
    {
        return List.of(Engine.calls("nativeLicenseResult").get(index).args);
    }

    @Test
    public void theServerRefusesAWellFormedKeyEveryTime() throws Exception
    {
        // The key is set only for the check and cleared in finally, so no later test sees it even
        // if the check throws.
        System.setProperty("engine.publicKey", wellFormedKey());
        try
        {
            GoogleLicenseChecker checker = new GoogleLicenseChecker();
            checker.check(MainActivity.getPublicKey());
            checker.check(MainActivity.getPublicKey());
        }
        finally
        {
            System.clearProperty("engine.publicKey");
        }
        assertEquals(List.of(1, 16384), result(0));
        // A second check on the same checker gives the same result.
        assertEquals(List.of(1, 16384), result(1));
    }

    @Test
    public void aKeyThatDoesNotDecodeTakesTheErrorPath()
    {
        GoogleLicenseChecker checker = new GoogleLicenseChecker();
        checker.check("not a key");
        checker.check("not a key");
        // A string that does not decode ends with a different second value than the refused key,
        // on both checks.
        assertEquals(List.of(1, 6), result(0));
        assertEquals(List.of(1, 6), result(1));
    }

    /** The policy as GoogleLicenseChecker builds it, read from preferences through the obfuscator. */
    private Object policy(Obfuscator obfuscator) throws Exception
    {
        Class<?> type = Class.forName("com.privano.GoogleLicenseChecker$NKPolicy");
        Constructor<?> constructor = type.getDeclaredConstructor(Context.class, Obfuscator.class);
        // NKPolicy is a private nested class, so its constructor is opened by reflection; building
        // it reads the stored state.
        constructor.setAccessible(true);
        return constructor.newInstance(activity, obfuscator);
    }

    private static Object lastResponse(Object policy) throws Exception
    {
        Field field = policy.getClass().getDeclaredField("mLastResponse");
        field.setAccessible(true);
        return field.get(policy);
    }

    @Test
    public void theStoredRefusalIsObfuscatedAndReadBackOnlyOnThisDevice() throws Exception
    {
        new GoogleLicenseChecker().check(wellFormedKey());

        SharedPreferences prefs = activity.getSharedPreferences("com.privano.NKPolicy", Context.MODE_PRIVATE);
        // The raw stored values must not hold the response name in plain text.
        assertFalse(prefs.getAll().toString().contains("NOT_OK"));
        String deviceId = activity.getDeviceID();
        Object readBack = policy(new AESObfuscator(GoogleLicenseChecker.SALT, activity.getPackageName(), deviceId));
        assertEquals(Policy.LicenseResponse.NOT_OK, lastResponse(readBack));
        assertFalse(((Policy) readBack).allowAccess());

        // Keyed to another device id, the stored value cannot be read back, so the policy falls
        // back to NOT_FATAL_ERROR and still refuses access.
        Object otherDevice = policy(new AESObfuscator(GoogleLicenseChecker.SALT, activity.getPackageName(), deviceId + "x"));
        assertEquals(Policy.LicenseResponse.NOT_FATAL_ERROR, lastResponse(otherDevice));
        assertFalse(((Policy) otherDevice).allowAccess());
    }
}
