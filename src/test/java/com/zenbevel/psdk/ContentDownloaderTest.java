/*
 * Robolectric tests of ContentDownloader as driven by the app's monster bundle registration: a
 * full download and unzip, the paused notification, a size mismatch, a network outage, too little
 * storage, finishing from a kept unzip state, and removal of an obsolete download. Each test
 * starts with a fresh downloader and a loopback server whose handler blocks on the release latch,
 * so a test can hold the download in DOWNLOADING and let it go when it chooses. Progress is read
 * from getDownloadStatus, the download_status_ settings and the files under the downloads folder.
 */
package com.zenbevel.psdk;

import static com.zenbevel.EndlessAlphabet.Start.giveDeviceStorageAndMedia;
import static com.zenbevel.TestApp.*;
import static com.zenbevel.psdk.ContentDownloader.ClientFacingDownloadStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.zenbevel.EndlessAlphabet.EndlessAlphabetActivity;
import com.zenbevel.EndlessAlphabet.EndlessAlphabetContentDownloader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContentDownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = context.getSharedPreferences("PersistentSettings", Context.MODE_PRIVATE);
    /**
     * Each content name gets its own subfolder here, with its zip kept beside it until unzipped.
     */
    private final File downloads = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "downloaded_content");
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * volatile because the server's handler thread reads it, while a test may replace it before
     * launch.
     */
    private volatile byte[] served;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        forgetContentDownloader();
        served = placeholderBundle();
        server = serve(CONTENT_SERVER_PORT, exchange -> {
            try {
                // Every request waits here until release is counted down, by the test or by
                // tearDown.
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            answer(exchange, 200, served);
        });
    }

    @After
    public void tearDown() {
        // Counting down first lets a handler still blocked on the latch finish before the server
        // stops with no delay.
        release.countDown();
        server.stop(0);
    }

    private static void waitForStatus(ContentDownloader.ClientFacingDownloadStatus status) throws InterruptedException {
        waitFor(() -> ContentDownloader.getInstance().getDownloadStatus() == status);
    }

    @Test
    public void downloadsUnzipsAndPointsTheAppAtTheBundle() throws Exception {
        giveDeviceStorageAndMedia();
        // Before launch there is no downloader, so the path is empty.
        assertEquals("", EndlessAlphabetContentDownloader.getInstance().getDownloadedContentPath());
        release.countDown();
        launch();
        waitForStatus(COMPLETE);
        waitForLog("The download status of the monster bundles is now COMPLETE.");

        String path = EndlessAlphabetContentDownloader.getInstance().getDownloadedContentPath();
        assertEquals(new File(downloads, "monster_bundles").getAbsolutePath() + File.separator, path);
        assertTrue(new File(path, "alarm/audio/alarm.wav").isFile());
        // Only the unzipped folder remains: the zip is deleted and COMPLETE is saved.
        assertFalse(new File(downloads, "monster_bundles.zip").exists());
        assertEquals("COMPLETE", settings.getString("download_status_monster_bundles", null));
    }

    @Test
    public void pausedWhileDownloadingPostsTheNotificationAndAfterwardsNone() throws Exception {
        giveDeviceStorageAndMedia();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<EndlessAlphabetActivity> app = launch();
        waitForStatus(DOWNLOADING);

        // Pausing mid-download posts one notification under id 1, the id the activity passes, with
        // the app's title and text strings.
        app.pause();
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Endless Alphabet is paused", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open the app to finish downloading the monsters.", notification.extras.getString(Notification.EXTRA_TEXT));

        // Cleared by hand so the count below reflects only the second pause, which comes after
        // COMPLETE and posts nothing.
        notifications.cancelAll();
        app.resume();
        release.countDown();
        waitForStatus(COMPLETE);
        app.pause();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aBundleOfTheWrongSizeFails() throws Exception {
        giveDeviceStorageAndMedia();
        // One extra byte makes the body disagree with the expected size, so the download fails and
        // leaves no bundle folder.
        served = Arrays.copyOf(served, served.length + 1);
        release.countDown();
        launch();
        waitForStatus(FAILED);
        assertTrue(countLogLines("was not the right size") > 0);
        assertFalse(new File(downloads, "monster_bundles").exists());
    }

    @Test
    public void aNetworkOutageShowsWifiDisabledUntilTheNetworkReturns() throws Exception {
        giveDeviceStorageAndMedia();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        server.removeContext("/");
        // This handler drops the connection unanswered while the shadow reports no active network,
        // which shows as WIFI_DISABLED and is saved as a network-outage failure.
        server.createContext("/", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (connectivity.getActiveNetworkInfo() == null)
                exchange.close();
            else
                answer(exchange, 200, served);
        });
        launch();
        waitForStatus(DOWNLOADING);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        release.countDown();
        waitForStatus(WIFI_DISABLED);
        assertEquals("DOWNLOAD_FAILURE_NETWORK_OUTAGE", settings.getString("download_status_monster_bundles", null));

        // Restoring the network info alone is enough for the download to be tried again and
        // finish.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        waitForStatus(COMPLETE);
    }

    @Test
    public void tooLittleStorageStopsTheDownload() throws Exception {
        // Without giveDeviceStorageAndMedia the device reports too little free storage for the
        // bundle.
        release.countDown();
        launch();
        waitForStatus(STORAGE_UNAVAILABLE);
        assertEquals("DOWNLOAD_FAILURE_INSUFFICIENT_STORAGE", settings.getString("download_status_monster_bundles", null));
    }

    @Test
    public void aRestoredUnzipStateUnzipsTheKeptBundleWithoutDownloading() throws Exception {
        giveDeviceStorageAndMedia();
        // With the server stopped, COMPLETE can only come from unzipping the zip written below,
        // which the UNZIPPING status points the downloader to.
        server.stop(0);
        downloads.mkdirs();
        Files.write(new File(downloads, "monster_bundles.zip").toPath(), served);
        settings.edit().putString("download_status_monster_bundles", "UNZIPPING").commit();
        launch();
        waitForStatus(COMPLETE);
        assertTrue(new File(downloads, "monster_bundles/alarm/audio/alarm.wav").isFile());
    }

    @Test
    public void anObsoleteDownloadIsRemovedWithItsState() throws Exception {
        EndlessAlphabetActivity activity = launch().get();
        // The app's downloader is dropped so that initialize below builds one with this test's
        // delegate.
        forgetContentDownloader();
        File obsolete = new File(downloads, "old_bundle/a");
        obsolete.mkdirs();
        PersistentSettings.getInstance().setString("download_status_old_bundle", "COMPLETE");

        ContentDownloader.initialize(activity, new ContentDownloader.ContentDownloaderDelegate() {
            public void registerDownloadableContent(ContentDownloader.DownloadedContentRegistrar registrar) {
                // The folder and its setting are already gone when initialize returns, since the
                // assertions follow without waiting; the whole old_bundle folder goes, subfolder
                // included.
                registrar.removeObsoleteDownload("old_bundle");
            }

            public void onDownloadStateChanged(ContentDownloader.ClientFacingDownloadStatus newStatus) {
            }
        });
        assertFalse(obsolete.getParentFile().exists());
        assertNull(PersistentSettings.getInstance().getString("download_status_old_bundle", null));
    }
}
