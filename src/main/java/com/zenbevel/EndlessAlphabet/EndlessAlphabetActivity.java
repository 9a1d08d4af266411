package com.zenbevel.EndlessAlphabet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.zenbevel.psdk.AnalyticsEventReporter;
import com.zenbevel.psdk.PlatformSDK;

/**
 * The launcher activity: sets up the platform SDK and the app's delegates in the order their code
 * needs, then shows the video view that the native engine drives.
 */
public class EndlessAlphabetActivity extends Activity
{
    static
    {
        // The library loads once per process, when the class is first used, so it is in place
        // before onCreate or any native call.
        System.loadLibrary("EndlessAlphabet");
    }

    // No key is built into the app; the licence check runs and is refused without one.
    private static final String GOOGLE_PLAY_LICENSE_KEY = "";
    private static final String GOOGLE_PLAY_PUBLIC_KEY = "";
    private static final String AMPLITUDE_API_KEY_DEVELOPMENT = "AMPLITUDE_DEVELOPMENT_KEY_PLACEHOLDER";
    private static final String AMPLITUDE_API_KEY_PRODUCTION = "AMPLITUDE_PRODUCTION_KEY_PLACEHOLDER";
    /**
     * The tests look the downloads-paused notification up by this ID.
     */
    private static final int DOWNLOADS_PAUSED_NOTIFICATION_ID = 1;

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // ScreenUtils keeps this activity as the main activity, which the dialogs and scale
        // readings rely on after launch.
        ScreenUtils.init(this);
        PlatformSDK.initialize(this, getApplicationContext(), getApplicationInfo(), GOOGLE_PLAY_LICENSE_KEY, GOOGLE_PLAY_PUBLIC_KEY);
        // Event reporting comes before IAPs, because a purchase reports to it; the launch event
        // comes after them, because it reads the payer status.
        PlatformSDK.enableEventReporting(AMPLITUDE_API_KEY_DEVELOPMENT, AMPLITUDE_API_KEY_PRODUCTION);
        PlatformSDK.enableIAPs(EndlessAlphabetIAPDelegate.getInstance());
        AnalyticsEventReporter.getInstance().reportLaunchEvent(false);
        PlatformSDK.enableDownloadableContent(EndlessAlphabetContentDownloader.getInstance());
        PlatformSDK.fireLocalNotificationIfPausedDuringDownloads(getString(R.string.downloads_paused_title),
                getString(R.string.downloads_paused_text), DOWNLOADS_PAUSED_NOTIFICATION_ID);

        RelativeLayout layout = new RelativeLayout(this);
        videoView = new VideoView(this);
        layout.addView(videoView);
        // The overlay, when enabled, is added after the video view, so it draws above it and the
        // video view stays the layout's first child.
        DebugUI.showIfDebugUIEnabled(this, layout);
        setContentView(layout);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        PlatformSDK.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // While a download is running, this pause is what posts the downloads-paused notification.
        PlatformSDK.onPause();
    }
}
