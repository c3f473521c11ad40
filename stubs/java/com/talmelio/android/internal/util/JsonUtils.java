package com.talmelio.android.internal.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/** Stand-in for the publisher's SDK JSON helpers (not served). */
public class JsonUtils
{
    /** The JSON object the text holds, or null when it holds none. */
    public static JSONObject parseOrNull(String text)
    {
        return parseOrDefault(text, null);
    }

    public static JSONObject parseOrDefault(String text, JSONObject fallback)
    {
        if (text == null)
            return fallback;
        try
        {
            return new JSONObject(text);
        }
        catch (JSONException e)
        {
            return fallback;
        }
    }

    /** The value under key as a string, or null when it is missing or JSON null. */
    public static String getString(JSONObject json, String key)
    {
        return json.isNull(key) ? null : String.valueOf(json.opt(key));
    }

    /** Removes, in place, every entry whose value is null. */
    public static void removeNullValues(Map<String, Object> map)
    {
        for (Iterator<Object> it = map.values().iterator(); it.hasNext(); )
        {
            if (it.next() == null)
                it.remove();
        }
    }
}
