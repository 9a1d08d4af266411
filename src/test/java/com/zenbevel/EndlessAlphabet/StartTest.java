package com.zenbevel.EndlessAlphabet;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.zenbevel.psdk.GoogleLicensingFacade;
import com.zenbevel.psdk.PlatformSDK;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launches() {
        ShadowLog.stream = System.out;
        EndlessAlphabetActivity a = Robolectric.buildActivity(EndlessAlphabetActivity.class).setup().get();
        assertTrue(PlatformSDK.isInitialized());
        assertEquals(GoogleLicensingFacade.LicenseState.INVALID, GoogleLicensingFacade.getInstance().getLicenseState());
        a.videoView.openVideo("assets/monster_bundles/alarm/animation/animation.mp4", false);
        a.videoView.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
