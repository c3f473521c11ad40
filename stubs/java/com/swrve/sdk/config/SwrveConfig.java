package com.swrve.sdk.config;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Stand-in for Swrve's config (not served): keeps each option set, by name, in order. */
public class SwrveConfig
{
    private final Map<String, Object> m_Options = new LinkedHashMap<>();

    /** The options set so far. */
    public Map<String, Object> options()
    {
        return m_Options;
    }

    public void setAutoDownloadCampaignsAndResources(boolean value) { m_Options.put("autoDownloadCampaignsAndResources", value); }
    public void setLanguage(Locale value) { m_Options.put("language", value); }
    public void setAppVersion(String value) { m_Options.put("appVersion", value); }
    public void setTalkEnabled(boolean value) { m_Options.put("talkEnabled", value); }
    public void setAppStore(String value) { m_Options.put("appStore", value); }
    public void setSenderId(String value) { m_Options.put("senderId", value); }
    public void setMaxSqliteDbSize(long value) { m_Options.put("maxSqliteDbSize", value); }
    public void setDbName(String value) { m_Options.put("dbName", value); }
    public void setMaxEventsPerFlush(int value) { m_Options.put("maxEventsPerFlush", value); }
    public void setCacheDir(File value) { m_Options.put("cacheDir", value); }
    public void setUserId(String value) { m_Options.put("userId", value); }
}
