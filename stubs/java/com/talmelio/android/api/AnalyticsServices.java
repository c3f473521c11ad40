package com.talmelio.android.api;

import com.talmelio.swrve.SwrveWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the publisher's SDK analytics (not served): each event goes on to SwrveWrapper with
 * the common properties last set, the event's own values taking precedence.
 */
public class AnalyticsServices
{
    /** Fields the SDK itself maintains. */
    public enum Fields
    {
        TOTAL_SPENT_IN_USD, EVENT_TIME, FIRST_PLAY_TIME, NUM_SESSIONS, DAYS_RETAINED, DEVICE_TYPE,
        CLIENT_OS_TYPE, CLIENT_OS_VERSION, COUNTRY_CODE, KONG_USERNAME, SESSION_ID, IDFA, IDFV,
        CLIENT_VERSION;

        public String fieldName()
        {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final SwrveWrapper m_Swrve;
    private volatile Map<String, Object> m_CommonProperties = new HashMap<>();

    AnalyticsServices(SwrveWrapper swrve)
    {
        m_Swrve = swrve;
    }

    public void setCommonProperties(Map<String, Object> properties)
    {
        m_CommonProperties = new HashMap<>(properties);
    }

    public void addEvent(String name, Map<String, Object> properties)
    {
        Map<String, Object> event = new HashMap<>(m_CommonProperties);
        if (properties != null)
            event.putAll(properties);
        m_Swrve.sendEvent(name, event);
    }
}
