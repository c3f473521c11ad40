package com.ironsource.mediationsdk.logger;

/**
 * Stand-in for the IronSource mediation SDK's error (not served): the code and message a failure
 * callback carries.
 */
public class IronSourceError
{
    private final int mCode;
    private final String mMessage;

    public IronSourceError(int code, String message)
    {
        mCode = code;
        mMessage = message;
    }

    public int getErrorCode()
    {
        return mCode;
    }

    public String getErrorMessage()
    {
        return mMessage;
    }
}
