package com.android.vending.licensing;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Stand-in for the licensing library's (not served) obfuscated preferences: values are stored
 * through an Obfuscator, each bound to its key; puts are kept until commit.
 */
public class PreferenceObfuscator
{
    private static final String TAG = "PreferenceObfuscator";

    private final SharedPreferences mPreferences;
    private final Obfuscator mObfuscator;
    private SharedPreferences.Editor mEditor;

    public PreferenceObfuscator(SharedPreferences sp, Obfuscator o)
    {
        mPreferences = sp;
        mObfuscator = o;
    }

    public void putString(String key, String value)
    {
        if (mEditor == null)
            mEditor = mPreferences.edit();
        mEditor.putString(key, mObfuscator.obfuscate(value, key));
    }

    /** The stored value, or defValue when there is none or it doesn't read back (tampered). */
    public String getString(String key, String defValue)
    {
        String value = mPreferences.getString(key, null);
        if (value == null)
            return defValue;
        try
        {
            return mObfuscator.unobfuscate(value, key);
        }
        catch (ValidationException e)
        {
            Log.w(TAG, "Validation error while reading preference: " + key);
            return defValue;
        }
    }

    public void commit()
    {
        if (mEditor != null)
        {
            mEditor.commit();
            mEditor = null;
        }
    }
}
