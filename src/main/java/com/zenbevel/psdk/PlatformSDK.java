/*
 * Static entry point that wires up the SDK's subsystems and forwards Android lifecycle events to
 * them. initialize stores the activity, context and application info in static fields, which the
 * enable methods, runAsyncOnMainThread and alert read later, so initialize must run before any of
 * them. Optional features (IAPs, downloadable content, event reporting) are started separately
 * through the enable methods. The lifecycle hooks check for a null instance before touching a
 * feature that may never have been enabled. barf logs a reason and then always throws an unchecked
 * exception.
 */
package com.zenbevel.psdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.zenbevel.psdk.infrastructure.AppFilesystem;
import com.zenbevel.psdk.infrastructure.AppProperties;
import com.zenbevel.psdk.infrastructure.Logger;
import com.zenbevel.psdk.infrastructure.network.NetworkConnectivityDetector;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlatformSDK {
    public static void initialize(Activity activity, Context context, ApplicationInfo applicationInfo, String googlePlayLicenseKey, String googlePlayPublicKey) {
        PlatformSDK.activity = activity;
        PlatformSDK.context = context;
        PlatformSDK.applicationInfo = applicationInfo;

        // Logger is set up before GoogleLicensingFacade, which logs as it starts its first license
        // check.
        AppProperties.initialize(context);
        AppFilesystem.initialize(context);
        Logger.initialize(context);
        NetworkConnectivityDetector.initialize(context);
        GoogleLicensingFacade.initialize(activity, googlePlayLicenseKey);
        PersistentSettings.initialize(activity);
        SoundPlayer.initialize(activity);

        // Set only after every subsystem call returns; if one throws, this stays false.
        isInitialized.set(true);
    }

    public static boolean isInitialized() {
        return isInitialized.get();
    }
    private static AtomicBoolean isInitialized = new AtomicBoolean(false);

    public static void fireLocalNotificationIfPausedDuringDownloads(String title, String text, int appWideNotificationId) {
        ContentDownloader.getInstance().fireLocalNotificationIfPausedDuringDownloads(title, text, appWideNotificationId);
    }

    public static void onResume() {
        // IAPFacade has an instance only after enableIAPs, so without that call the refresh is
        // skipped.
        if (IAPFacade.getInstance() != null) {
            IAPFacade.getInstance().refreshIAPInfo();
        }
        NetworkConnectivityDetector.getInstance().appWasResumed();
    }

    public static void onPause() {
        // ContentDownloader exists only after enableDownloadableContent.
        if (ContentDownloader.getInstance() != null) {
            ContentDownloader.getInstance().appWasPaused();
        }
    }

    /**
     * The IAPRegistrar reads PersistentSettings, so this must run after initialize.
     */
    public static void enableIAPs(IAPFacade.IAPDelegate iapDelegate) {
        IAPFacade.initialize(activity, iapDelegate, GoogleIAPAdapter.getInstance());
    }

    public static void enableDownloadableContent(ContentDownloader.ContentDownloaderDelegate contentDownloaderDelegate) {
        ContentDownloader.initialize(activity, contentDownloaderDelegate);
    }

    public static void enableEventReporting(String amplitudeAPIKeyDevelopment, String amplitudeAPIKeyProduction) {
        AnalyticsEventReporter.initialize(context, activity.getApplication(), applicationInfo, amplitudeAPIKeyDevelopment, amplitudeAPIKeyProduction);
    }

    public static void runAsyncOnMainThread(Runnable task) {
        activity.runOnUiThread(task);
    }
    private static Activity activity;
    private static Context context;
    private static ApplicationInfo applicationInfo;

    /**
     * Sleeps the full duration even when interrupted, recomputing what remains from the start
     * time: for 1000 ms, an interrupt at 300 ms leads to another sleep of about 700 ms. Zero or
     * negative input returns at once.
     */
    public static void sleep(long milliseconds) {
        long startTime = System.currentTimeMillis();
        long waitTime = startTime + milliseconds - System.currentTimeMillis();
        while(waitTime > 0) {
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) { /* keep waiting for the remaining time */
            }
            waitTime = startTime + milliseconds - System.currentTimeMillis();
        }
    }

    /**
     * Always throws; reason goes only to the log, and the exception wraps e when one is given.
     */
    public static void barf(String reason, final Exception e) {
        Log.e("PlatformSDK", reason, e);
        throw (e != null) ? new RuntimeException(e) : new RuntimeException();
    }

    public static void barf(String reason) {
        barf(reason, null);
    }

    public static void barf(final Exception e) {
        barf(e.getMessage(), e);
    }

    /**
     * The dialog is built on the main thread through runAsyncOnMainThread; OK simply cancels it.
     */
    public static void alert(final String alertText) {
        runAsyncOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(alertText);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });
    }
}
