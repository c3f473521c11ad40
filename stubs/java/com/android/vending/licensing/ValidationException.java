package com.android.vending.licensing;

/** Stand-in for the licensing library's (not served) error for text an Obfuscator can't read back. */
public class ValidationException extends Exception
{
    public ValidationException(String message)
    {
        super(message);
    }
}
