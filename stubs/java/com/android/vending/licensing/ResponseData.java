package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's (not served) parsed licence server response: only its
 * extras, a query string such as "VT=...&GT=...&GR=...".
 */
public class ResponseData
{
    public String extra;

    public ResponseData(String extra)
    {
        this.extra = extra;
    }
}
