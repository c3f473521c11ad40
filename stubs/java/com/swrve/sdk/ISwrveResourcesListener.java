package com.swrve.sdk;

/** Stand-in for Swrve (not served): told when the resources change. */
public interface ISwrveResourcesListener
{
    void onResourcesUpdated();
}
