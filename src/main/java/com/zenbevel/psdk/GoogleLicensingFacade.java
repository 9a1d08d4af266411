package com.zenbevel.psdk;

import android.app.Activity;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.zenbevel.psdk.infrastructure.Logger;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A facade to hide all the messy callback stuff.
 *
 */
public class GoogleLicensingFacade implements LicenseCheckerCallback {
    /**
     * Retrieve a salt value to use for license obfuscation.
     *
     * @return The salt value to use for license obfuscation.
     */
    public byte[] getLicensingSalt() {
        return SALT;
    }
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0
    };

    /**
     * Retrieves the Google Play license key that is configured for this app.
     *
     * @return The Google Play license key that is configured for this app.
     */
    public String getLicenseKey() {
        return googlePlayLicenseKey;
    }
    private String googlePlayLicenseKey;

    /**
     * A second call replaces the singleton and starts a new license check; callbacks from the
     * earlier checker still go to whichever instance they were handed.
     */
    public static void initialize(Activity activity, String googlePlayLicenseKey) {
        Logger.write("Initializing licensing facade...");

        instance = new GoogleLicensingFacade();
        instance.googlePlayLicenseKey = googlePlayLicenseKey;

        String deviceIdForLicensing = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        Logger.write("Registering device ID of " + deviceIdForLicensing + " for licensing check.");

        AESObfuscator obfuscator = new AESObfuscator(SALT, activity.getPackageName(), deviceIdForLicensing);
        ServerManagedPolicy serverManagedPolicy = new ServerManagedPolicy(activity, obfuscator);
        instance.licenseChecker = new LicenseChecker(activity, serverManagedPolicy, googlePlayLicenseKey);

        Logger.write("Licensing facade initialized.");

        // The check starts only after instance is fully assigned, because the callbacks and
        // tryAgain read getInstance() and licenseChecker.
        instance.licenseChecker.checkAccess(instance);
    }

    public static GoogleLicensingFacade getInstance() {
        return instance;
    }
    private static GoogleLicensingFacade instance;

    /**
     * Retrieves the current state of the Google Play license check.
     *
     * @return The current state of the Google Play license check.
     */
    public LicenseState getLicenseState() {
        return licenseState.get();
    }
    private AtomicReference<LicenseState> licenseState = new AtomicReference<LicenseState>(LicenseState.UNKNOWN);

    /**
     * The possible states of the Google Play license for the game.
     *
     */
    public enum LicenseState {
        /**
         * There is a valid Google Play license for the app, granting access to the user.
         */
        VALID,
        /**
         * The Google Play license check has determined that there is no valid license for this app.
         */
        INVALID,
        /**
         * The Google Play license state is currently unknown.
         */
        UNKNOWN
    }

    /**
     * Called when the license verification from Google Play says that the license is valid.
     */
    public void allow(int status) {
        // Only LICENSED moves the state to VALID; RETRY schedules another check, and any other
        // status leaves the state as it was.
        switch (status) {
            case Policy.LICENSED:
                Logger.write("License is valid. The status from Google's API is: " + status);
                licenseState.set(LicenseState.VALID);
                break;
            // A RETRY delivered through allow() triggers a delayed recheck, whereas the same
            // status in dontAllow() is only logged.
            case Policy.RETRY:
                Logger.write("Google's API says to retry the license check.");
                tryAgain();
                break;
            default:
                Logger.write("License is not marked as valid, but the allow() method was still called. The status from Google's API is: " + status);
                break;
        }
    }

    /**
     * Called when the license verification from Google Play says that the license is invalid.
     */
    public void dontAllow(int status) {
        switch (status) {
            case Policy.NOT_LICENSED:
                Logger.write("License is invalid. The status from Google's API is: " + status);
                // INVALID is set only for NOT_LICENSED; RETRY and unrecognised codes leave the
                // previous state, which starts as UNKNOWN.
                licenseState.set(LicenseState.INVALID);
                break;
            case Policy.RETRY:
                Logger.write("Google's API says to retry the license check.");
                break;
            default:
                Logger.write("License is not marked as valid, but the dontAllow() method was still called. The status from Google's API is: " + status);
                break;
        }
    }

    /**
     * Each RETRY starts its own thread, so repeated RETRY answers chain further checks with no
     * upper limit.
     */
    private void tryAgain() {
        new Thread(new Runnable() {
            public void run() {
                Logger.write("Waiting 5 seconds...");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // If the thread is interrupted, the 5000 ms wait ends early but the recheck
                    // still goes ahead.
                    Logger.write("An InterruptedException was caught.");
                }

                Logger.write("Trying again to check the license...");
                licenseChecker.checkAccess(GoogleLicensingFacade.getInstance());
            }
        }).start();
    }

    /**
     * Gets called when the license check itself reports an application error; the error code is only logged.
     */
    public void applicationError(int errorCode) {
        Logger.write("applicationError was called with error code: " + errorCode);
    }

    private LicenseChecker licenseChecker;
}
