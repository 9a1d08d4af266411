// Stand-in for the Google Play licensing library, which no package registry serves: only what
// GoogleLicensingFacade calls.
package com.google.android.vending.licensing;

/** Holds what the policy's stored answers would be keyed with; this stand-in stores none. */
public class AESObfuscator {
    private final byte[] salt;
    private final String packageName;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
