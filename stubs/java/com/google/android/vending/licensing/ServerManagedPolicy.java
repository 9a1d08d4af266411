// Stand-in for the Google Play licensing library, which no package registry serves: only what
// GoogleLicensingFacade calls.
package com.google.android.vending.licensing;

import android.content.Context;

/** Allows access only after the licence server last answered LICENSED. */
public class ServerManagedPolicy implements Policy {
    private final AESObfuscator obfuscator;
    private int lastResponse = RETRY;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        this.obfuscator = obfuscator;
    }

    @Override
    public void processServerResponse(int response) {
        lastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        // Denies RETRY, which the library may allow.
        return lastResponse == LICENSED;
    }
}
