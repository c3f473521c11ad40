package com.talmelio.android.internal.util;

/** Stand-in for the publisher's SDK string helpers (not served). */
public class StringUtils
{
    public static boolean isEmpty(CharSequence s)
    {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s)
    {
        return !isEmpty(s);
    }
}
