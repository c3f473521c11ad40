package com.swrve.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Swrve (not served): the items and currencies an in-app purchase rewards. */
public class SwrveIAPRewards
{
    private final Map<String, Long> m_Items = new LinkedHashMap<>();
    private final Map<String, Long> m_Currencies = new LinkedHashMap<>();

    public void addItem(String name, long quantity)
    {
        m_Items.put(name, quantity);
    }

    public void addCurrency(String name, long amount)
    {
        m_Currencies.put(name, amount);
    }

    @Override
    public String toString()
    {
        return "items=" + m_Items + " currencies=" + m_Currencies;
    }
}
