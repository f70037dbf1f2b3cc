/*
 * Logs in, records the second channel's running programme from the guide and stops it, then opens
 * that recording from the Recordings page and presses the protect button, expecting the protected
 * toast. Every key or click that answers with a toast follows a toast reset and is followed by a
 * wait for a new toast. This keeps each step from reading the toast of the step before.
 */
package com.vallenex.itvfusion.tv.yourtv;

import static org.junit.Assert.assertEquals;

import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Protecting a recording from its details, as SingleActivity runs it against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingProtectionJobsTest {
    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void aRecordingIsProtected() throws Exception {
        HomeFragment home = app.logIn();
        app.guide(home);
        // The second channel's programme now (not a series), recorded and stopped.
        app.key("DPAD_DOWN");
        String title = app.focusedProgram().getTitle();
        // The stop press must come only after the start's toast has shown, which the wait inside
        // the loop ensures.
        for (int i = 0; i < 2; i++) {
            // Recording starts, then stops.
            ShadowToast.reset();
            app.key("MEDIA_RECORD");
            app.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        }
        // The headers transition and a one-second idle show the home menu, so that select can
        // reach Recordings.
        home.startHeadersTransition(true);
        RunningApp.idle(1000);
        app.select(home, "Recordings");
        app.clickItem(app.await(VodStorefrontFragment.class), RunningApp.titled(title));
        app.await(VideoDetailsFragment.class);
        // Without this reset, the wait below could be met at once by the stop toast still latest
        // from the loop.
        ShadowToast.reset();
        app.click(app.activity.getString(R.string.rec_btn_protect_recording_dip));
        app.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.activity.getString(R.string.rec_msg_nt_protected_hint), ShadowToast.getTextOfLatestToast());
    }
}
