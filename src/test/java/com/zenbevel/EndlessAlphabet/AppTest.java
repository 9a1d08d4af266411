/*
 * Robolectric tests that launch EndlessAlphabetActivity through TestApp.launch and check what
 * startup and the helper classes leave behind: the enabled SDK parts, the licence state, persisted
 * settings, screen scaling, dialogs, the debug overlay and main-thread dispatch. Each test drives
 * the main looper by hand with idle or idleFor, and uses TestApp.waitFor where background work has
 * to report. Several checks count lines in the log captured by ShadowLog, so they depend on the
 * exact wording the SDK writes.
 */
package com.zenbevel.EndlessAlphabet;

import static com.zenbevel.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.vending.licensing.Policy;
import com.zenbevel.psdk.ContentDownloader;
import com.zenbevel.psdk.GoogleLicensingFacade;
import com.zenbevel.psdk.GoogleLicensingFacade.LicenseState;
import com.zenbevel.psdk.IAPFacade;
import com.zenbevel.psdk.PlatformSDK;
import com.zenbevel.utils.Dispatch;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The activity's content is the RelativeLayout it builds, so child 0 of the content frame is
     * that layout, holding the video view first and any DebugUI view after it.
     */
    private static ViewGroup layoutOf(EndlessAlphabetActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void theAppStartsEveryPartInOrder() {
        EndlessAlphabetActivity activity = launch().get();

        assertTrue(PlatformSDK.isInitialized());
        assertSame(activity, ScreenUtils.getMainActivity());
        assertEquals(LicenseState.INVALID, GoogleLicensingFacade.getInstance().getLicenseState());
        assertFalse(IAPFacade.getInstance().isIAPPurchased(EndlessAlphabetIAPDelegate.UNLOCK_EVERYTHING_IAP_ID));
        // One launch event and one payer property show that reportLaunchEvent ran once, after IAPs
        // were enabled, so Is Payer could already be read as false.
        assertEquals(1, countLogLines("Sending Amplitude event \"App Launch\""));
        assertEquals(1, countLogLines("Setting Amplitude string user property: [Is Payer = false]"));
        assertNotNull(ContentDownloader.getInstance());
        assertSame(activity.videoView, layoutOf(activity).getChildAt(0));
    }

    @Test
    public void theLicenceIsRefusedAndRetryChecksAgain() throws Exception {
        launch();
        GoogleLicensingFacade licensing = GoogleLicensingFacade.getInstance();
        assertEquals(LicenseState.INVALID, licensing.getLicenseState());

        // Allowing RETRY makes the licence be checked again; the second result arrives later, so
        // the test waits for a second invalid line instead of asserting at once.
        licensing.allow(Policy.RETRY);
        waitFor(() -> countLogLines("License is invalid.") == 2);

        // The state is read right after these three calls and is VALID, so allowing NOT_LICENSED
        // last does not undo the LICENSED result.
        licensing.allow(Policy.LICENSED);
        licensing.dontAllow(Policy.RETRY);
        licensing.allow(Policy.NOT_LICENSED);
        assertEquals(LicenseState.VALID, licensing.getLicenseState());
    }

    @Test
    public void settingsSurviveARestart() {
        launch();
        EndlessAlphabetDataPersister persister = EndlessAlphabetDataPersister.getInstance();
        assertEquals("none", persister.getString("last_letter", "none"));
        persister.setString("last_letter", "Q");

        // The second launch builds a new activity, yet the persister fetched before it still
        // returns the value set earlier.
        launch();
        assertEquals("Q", persister.getString("last_letter", "none"));
    }

    @Test
    public void theDeviceScaleFollowsTheScreenShape() throws Exception {
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp");
        launch();
        assertFalse(ScreenUtils.isUltraWideDevice());
        // At 1920 by 1080 the scale is width over 1152: 1920 / 1152 ≈ 1.667.
        assertEquals(1920 / 1152f, ScreenUtils.getDeviceScale(), 0.001);

        // deviceScale is cached in a static field; zeroing it lets the next ScreenUtils.init
        // compute the scale again for the new qualifiers.
        Field cached = ScreenUtils.class.getDeclaredField("deviceScale");
        cached.setAccessible(true);
        cached.setFloat(null, 0f);
        RuntimeEnvironment.setQualifiers("w2400dp-h1080dp");
        ScreenUtils.init(launch().get());
        assertTrue(ScreenUtils.isUltraWideDevice());
        // At 2400 by 1080 the screen counts as ultra wide and the scale is 2400 / 1152 × 0.9 ≈
        // 1.875; useRes then returns its first argument, 7.
        assertEquals(2400 / 1152f * 0.9f, ScreenUtils.getDeviceScale(), 0.001);
        assertEquals(7, ScreenUtils.useRes(7, 8));
    }

    @Test
    public void theDialogsAndImageBoundsWork() {
        launch();
        ScreenUtils.MessageBox("Title", "Message");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        List<String> answers = new ArrayList<>();
        ScreenUtils.QuestionBox("Title", "Sure?", new ScreenUtils.OnQuestionBox() {
            public void clickNO() { answers.add("no"); }
            public void clickYes() { answers.add("yes"); }
        });
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The click reaches clickNO only once the looper is idled, after which answers holds just
        // "no".
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("no"), answers);

        BitmapFactory.Options bounds = ScreenUtils.getImageBounds(ScreenUtils.getMainActivity().getResources(), com.zenbevel.psdk.R.drawable.ic_launcher);
        assertEquals(48, bounds.outWidth);
    }

    @Test
    public void theDebugOverlayOpensAndRevokesThePurchases() throws Exception {
        ViewGroup layout = layoutOf(launch().get());
        // After launch the layout holds the video view and one view added by DebugUI; clicking
        // that adds the revoke button as a third child, and clicking the button removes it again.
        assertEquals(2, layout.getChildCount());
        layout.getChildAt(1).performClick();
        assertEquals(3, layout.getChildCount());
        Button revoke = (Button) layout.getChildAt(2);
        assertEquals("Revoke IAPs", revoke.getText().toString());

        revoke.performClick();
        assertEquals(2, layout.getChildCount());
        // The revoke finishes later and is reported through
        // EndlessAlphabetIAPDelegate.onIAPRevokeCompleted, so the test waits for its log line.
        waitForLog("Revoking the purchased IAPs completed.");
    }

    @Test
    public void blocksRunOnTheMainThreadAfterTheirDelay() throws Exception {
        launch();
        List<String> ran = new ArrayList<>();
        // idle runs only tasks due now, so the block delayed by 500 ms runs only after idleFor
        // moves the looper's clock on by 500 ms.
        Dispatch.run(() -> ran.add("dispatched"), 500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("dispatched"), ran);

        // Posted from a background thread, the block still runs on the test's main thread when the
        // looper is idled, as its recorded thread name shows.
        Thread background = new Thread(() -> PlatformSDK.runAsyncOnMainThread(() -> ran.add(Thread.currentThread().getName())));
        background.start();
        background.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Thread.currentThread().getName(), ran.get(1));

        PlatformSDK.alert("Hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        long start = System.currentTimeMillis();
        PlatformSDK.sleep(100);
        assertTrue(System.currentTimeMillis() - start >= 100);

        // barf throws a RuntimeException whose cause is the given exception; fail() catches the
        // case where nothing is thrown.
        Exception cause = new Exception("cause");
        try {
            PlatformSDK.barf("failed", cause);
            fail();
        } catch (RuntimeException e) {
            assertSame(cause, e.getCause());
        }
    }
}
