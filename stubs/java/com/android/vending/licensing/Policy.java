package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's (not served) policy: it keeps the licence server's answers
 * and decides from them whether access is allowed.
 */
public interface Policy
{
    enum LicenseResponse
    {
        OK, NOT_OK, NOT_FATAL_ERROR
    }

    void processServerResponse(LicenseResponse response, ResponseData rawData);

    boolean allowAccess();

    int IsNotHacked(float cutSpeed, String cutData, boolean isCommercialVersion);
}
