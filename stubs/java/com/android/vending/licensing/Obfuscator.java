package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's (not served) obfuscator: turns values stored in preferences
 * into text that is bound to a key and back.
 */
public interface Obfuscator
{
    String obfuscate(String original, String key);

    /** Throws ValidationException when the text was not made by this obfuscator for this key. */
    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
