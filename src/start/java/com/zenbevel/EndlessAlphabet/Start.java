package com.zenbevel.EndlessAlphabet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.zenbevel.psdk.ContentDownloader;

import java.io.FileInputStream;
import java.net.URL;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * Launches the app in Robolectric as its host would: serves the placeholder monster bundle from
 * stubs/content at the URL in app.properties, gives the device answers that Robolectric lacks,
 * drives the activity to resumed, lets the background threads run for a bounded time and prints
 * the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * This is an upper bound; the loop also ends as soon as the download completes.
     */
    private static final long RUN_TIME_MS = 30000;

    /** Gives the device 1 GB of free storage and one second of media for every clip; the tests use it too. */
    public static void giveDeviceStorageAndMedia() {
        // With 4096-byte blocks, 262144 blocks are 1073741824 bytes, that is 1 GB, all free and
        // available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        // A 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public static void main(String[] args) {
        // The exit code is 0 only if the launch passed, so a script can check it.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // This sends android.util.Log output to the console.
        ShadowLog.stream = System.out;

        Properties appProperties = new Properties();
        appProperties.load(new FileInputStream("src/main/assets/app.properties"));
        URL bundleURL = new URL(appProperties.getProperty("monsterBundlesURL"));
        // The server listens on the port of the bundle URL, so the app's download reaches it.
        Process contentServer = new ProcessBuilder("python3", "-m", "http.server", Integer.toString(bundleURL.getPort()),
                "--bind", "127.0.0.1", "--directory", "stubs/content").inheritIO().start();
        try {
            // This gives the Python server time to bind before the app starts downloading.
            Thread.sleep(1000);

            giveDeviceStorageAndMedia();

            Robolectric.buildActivity(EndlessAlphabetActivity.class).setup();

            long end = System.currentTimeMillis() + RUN_TIME_MS;
            while (System.currentTimeMillis() < end
                    && ContentDownloader.getInstance().getDownloadStatus() != ContentDownloader.ClientFacingDownloadStatus.COMPLETE) {
                // Idling runs the callbacks that the download threads post to the main thread; the
                // sleep lets those threads work.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // A last idle delivers callbacks posted after the loop's final check.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The server is stopped even when the launch throws.
            contentServer.destroy();
        }
    }
}
