package com.talmelio.android.api;

/** Stand-in for the publisher's SDK (not served): hears the SDK's events, each with its bundle. */
public interface TalmelioEventBundleListener
{
    void onTalmelioEventBundle(String eventName, String bundle);
}
