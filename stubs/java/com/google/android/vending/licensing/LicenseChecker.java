// Stand-in for the Google Play licensing library, which no package registry serves: only what
// GoogleLicensingFacade calls. The licence server it stands for always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

/** Asks the licence server about this app and reports the policy's verdict to the callback. */
public class LicenseChecker {
    private final Policy policy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        // Answers at once; the library asks Google Play asynchronously.
        policy.processServerResponse(askLicenseServer());
        if (policy.allowAccess()) {
            callback.allow(Policy.LICENSED);
        } else {
            callback.dontAllow(Policy.NOT_LICENSED);
        }
    }

    /** The stand-in licence server refuses every app. */
    private int askLicenseServer() {
        return Policy.NOT_LICENSED;
    }
}
