// Stand-in for the Google Play licensing library, which no package registry serves: only what
// GoogleLicensingFacade calls.
package com.google.android.vending.licensing;

/** Receives the outcome of a licence check. */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
