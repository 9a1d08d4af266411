/*
 * Robolectric tests of EndlessAlphabetSoundPlayer and the app's VideoView: clips and videos named
 * by bundled asset paths and by downloaded file paths, their play, pause and stop state, and what
 * the native engine is told on completion, error and taps. Each test first gives the device
 * storage and media info through Start.giveDeviceStorageAndMedia, so every clip reports a length
 * of one second, then launches the app so the singletons are set up. Time passes only as the test
 * advances the main looper.
 */
package com.zenbevel.EndlessAlphabet;

import static com.zenbevel.EndlessAlphabet.Start.giveDeviceStorageAndMedia;
import static com.zenbevel.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * A bundled asset path; a downloaded path ending in the same tail names the same clip to the
     * player.
     */
    private static final String CLIP = "assets/monster_bundles/alarm/audio/alarm.wav";

    /** What the native engine stand-in prints while the action runs. */
    private static String engineOutput(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The PrintStream flushes on each println, so all the action printed is in the buffer
        // before finally restores System.out.
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    private static void tap(View view) {
        // A single ACTION_UP at (0, 0) is what the view handles as a tap.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void aClipPlaysAndUnloadsItselfWhenDone() {
        giveDeviceStorageAndMedia();
        launch();
        EndlessAlphabetSoundPlayer player = EndlessAlphabetSoundPlayer.getInstance();
        player.play(CLIP, 2f, false);
        assertTrue(player.isPlaying(CLIP));
        player.pause(CLIP);
        assertFalse(player.isPlaying(CLIP));
        player.resume(CLIP);
        assertTrue(player.isPlaying(CLIP));

        // Two seconds is past the one-second length every clip reports here, so the clip has
        // finished and unloaded by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(player.isPlaying(CLIP));
        player.resume(CLIP); // an unloaded clip is not resumed
        assertFalse(player.isPlaying(CLIP));
    }

    @Test
    public void downloadedAndQueriedPathsNameOneClip() throws Exception {
        giveDeviceStorageAndMedia();
        // Dropping the earlier downloader lets this launch read the COMPLETE status written below
        // and treat the bundle folder as already downloaded.
        forgetContentDownloader();
        Context context = RuntimeEnvironment.getApplication();
        File bundle = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "downloaded_content/monster_bundles");
        bundle.mkdirs();
        // The key is download_status_ followed by the content name, in the same preferences file
        // PersistentSettings uses.
        context.getSharedPreferences("PersistentSettings", Context.MODE_PRIVATE).edit()
                .putString("download_status_monster_bundles", "COMPLETE").commit();
        launch();
        EndlessAlphabetSoundPlayer player = EndlessAlphabetSoundPlayer.getInstance();
        // The ?v=2 suffix is kept: the downloaded path and CLIP + "?v=2" name one clip, so
        // stopping by either form stops it.
        String downloaded = bundle.getAbsolutePath() + "/alarm/audio/alarm.wav?v=2";

        player.playFromBeginning(downloaded, 1f, true);
        assertTrue(player.isPlaying(CLIP + "?v=2"));
        player.stop(CLIP + "?v=2");
        assertFalse(player.isPlaying(downloaded));

        player.play(CLIP, 1f, true);
        player.stopAll();
        assertFalse(player.isPlaying(CLIP));
    }

    @Test
    public void aMissingClipIsSkipped() {
        giveDeviceStorageAndMedia();
        launch();
        EndlessAlphabetSoundPlayer player = EndlessAlphabetSoundPlayer.getInstance();
        // The missing asset logs the loadClipFromAssets exception once, the missing file path adds
        // no such line, and neither call throws.
        player.play("assets/monster_bundles/none.wav", 1f, false);
        player.play("/nowhere/none.wav", 1f, false);
        assertFalse(player.isPlaying("assets/monster_bundles/none.wav"));
        assertEquals(1, countLogLines("loadClipFromAssets threw an exception."));
    }

    @Test
    public void bundledAndDownloadedVideosOpenTheRightSource() {
        giveDeviceStorageAndMedia();
        EndlessAlphabetActivity activity = launch().get();
        VideoView video = activity.videoView;
        ShadowVideoView shadow = shadowOf(video);

        // A bundled path becomes a raw resource URI: slashes turn into underscores and the
        // extension is dropped, so alarm/animation/animation.mp4 maps to
        // raw/assets_monster_bundles_alarm_animation_animation.
        video.openVideo("assets/monster_bundles/alarm/animation/animation.mp4", false);
        assertEquals("android.resource://com.zenbevel.EndlessAlphabet/raw/assets_monster_bundles_alarm_animation_animation", shadow.getVideoURIString());
        assertEquals(R.raw.assets_monster_bundles_alarm_animation_animation,
                activity.getResources().getIdentifier("assets_monster_bundles_alarm_animation_animation", "raw", activity.getPackageName()));

        // A downloaded video is opened by its file path, passed on unchanged.
        video.openVideo("/sdcard/monster_bundles/intro.mp4", true);
        assertEquals("/sdcard/monster_bundles/intro.mp4", shadow.getVideoPath());
        video.playVideo();
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        video.silentlyPause();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        // The view is its own completion listener, and silentlyPause leaves it registered.
        assertSame(video, shadow.getOnCompletionListener());
        video.silentlyStop();
        assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
    }

    @Test
    public void completionErrorsAndTapsReachTheEngine() {
        giveDeviceStorageAndMedia();
        VideoView video = launch().get().videoView;
        video.openVideo("assets/monster_bundles/alarm/animation/animation.mp4", false);

        // Completion and errors both tell the engine playback ended, and onError returns true;
        // completion also clears the listener.
        assertEquals("Native engine stand-in: video playback ended\n", engineOutput(() -> video.onCompletion(null)));
        assertNull(shadowOf(video).getOnCompletionListener());
        assertEquals("Native engine stand-in: video playback ended\n", engineOutput(() -> assertTrue(video.onError(null, 1, 0))));
        assertEquals("Native engine stand-in: video clicked\n", engineOutput(() -> tap(video)));

        // Reopened with the second argument true and the media controller positioned, a tap prints
        // nothing to the engine.
        video.openVideo("assets/monster_bundles/alarm/animation/animation.mp4", true);
        video.setMediaControllerPosition(0, 0);
        assertEquals("", engineOutput(() -> tap(video)));
    }

    @Test
    public void theVideoIsMeasuredForTheScreenShape() {
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp");
        VideoView video = launch().get().videoView;
        video.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        // At 1920 by 1080 the video is measured 1280 tall, more than the screen, and the measured
        // dynamic scale is 1280 / 768 ≈ 1.667.
        assertEquals(1280, video.getMeasuredHeight());
        assertEquals(1280 / 768f, ScreenUtils.deviceDynamicScaleMeasured, 0.001);

        RuntimeEnvironment.setQualifiers("w2400dp-h1080dp");
        // init runs again so ScreenUtils sees the ultra wide qualifiers; the video then fills the
        // 2400 width and is measured 1296 tall.
        ScreenUtils.init(ScreenUtils.getMainActivity());
        video.measure(View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        assertEquals(2400, video.getMeasuredWidth());
        assertEquals(1296, video.getMeasuredHeight());
    }
}
