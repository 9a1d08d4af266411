// Stand-in for the Google Play licensing library, which no package registry serves: only what
// GoogleLicensingFacade calls.
package com.google.android.vending.licensing;

/** Decides from the licence server's answers whether the app may run. */
public interface Policy {
    /**
     * Values differ from the library's constants.
     */
    int LICENSED = 1;
    int NOT_LICENSED = 2;
    int RETRY = 3;

    /** Takes in one answer of the licence server. */
    void processServerResponse(int response);

    boolean allowAccess();
}
