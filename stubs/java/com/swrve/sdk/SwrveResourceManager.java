package com.swrve.sdk;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Swrve (not served): holds the resources last delivered, by id. */
public class SwrveResourceManager
{
    private volatile Map<String, SwrveResource> m_Resources = new HashMap<>();

    synchronized void set(Map<String, Map<String, String>> resources)
    {
        Map<String, SwrveResource> held = new HashMap<>();
        for (Map.Entry<String, Map<String, String>> entry : resources.entrySet())
            held.put(entry.getKey(), new SwrveResource(entry.getValue()));
        m_Resources = held;
    }

    public Map<String, SwrveResource> getResources()
    {
        return m_Resources;
    }

    public SwrveResource getResource(String id)
    {
        return m_Resources.get(id);
    }
}
