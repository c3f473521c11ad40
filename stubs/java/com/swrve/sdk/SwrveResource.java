package com.swrve.sdk;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Swrve (not served): one resource and its attributes. */
public class SwrveResource
{
    private final Map<String, String> m_Attributes;

    SwrveResource(Map<String, String> attributes)
    {
        m_Attributes = new HashMap<>(attributes);
    }

    public String getAttributeAsString(String attributeId, String defaultValue)
    {
        String value = m_Attributes.get(attributeId);
        return value != null ? value : defaultValue;
    }
}
