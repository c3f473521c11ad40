package com.swrve.sdk.messaging;

/** Stand-in for Swrve (not served): hears the action of a campaign's custom button. */
public interface ISwrveCustomButtonListener
{
    void onAction(String action);
}
