/*
 * Abstract base for license checks: subclasses implement check with a public key and report
 * through nativeLicenseResult.
 */
package com.privano;

public abstract class LicenseChecker {
    protected MainActivity activity = null;

    public LicenseChecker() {
        // Captured once at construction, so it is whatever activity MainActivity holds at that
        // moment.
        activity = MainActivity.getActivity();
    }

    public abstract void check(String publicKey);

    protected static native void nativeLicenseResult(int resultCode, int failReason);
}
