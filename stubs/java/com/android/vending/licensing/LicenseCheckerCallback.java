package com.android.vending.licensing;

/**
 * Stand-in for the licensing library's (com.android.vending.licensing, a modified one, not served)
 * callback: how LicenseChecker reports the outcome of a check.
 */
public interface LicenseCheckerCallback
{
    enum ApplicationErrorCode
    {
        INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY, MISSING_PERMISSION
    }

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);

    void isNotHacked();

    void isHacked();

    void itMessedUp(ApplicationErrorCode errorCode);
}
