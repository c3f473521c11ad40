package com.talmelio.android.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the publisher's SDK mobile services (not served). Its own panel is not rebuilt: this
 * plain stand-in keeps the panel fragments asked for, in order.
 */
public class MobileServices
{
    private final List<String> m_Opened = new ArrayList<>();

    public synchronized void openTalmelioWindow(Context context, String fragment)
    {
        m_Opened.add(fragment);
    }

    /** The panel fragments opened so far. */
    public synchronized List<String> opened()
    {
        return new ArrayList<>(m_Opened);
    }
}
