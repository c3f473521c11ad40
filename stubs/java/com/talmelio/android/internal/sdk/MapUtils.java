package com.talmelio.android.internal.sdk;

import java.util.Map;

/**
 * Stand-in for the publisher's SDK (not served): typed reads from an options or event map. A
 * missing value, or one that is not of that type, reads as 0 (numbers) or null (strings).
 */
public class MapUtils
{
    public static int getInt(Map<String, Object> map, String key)
    {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public static double getDouble(Map<String, Object> map, String key)
    {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public static String getString(Map<String, Object> map, String key)
    {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }
}
