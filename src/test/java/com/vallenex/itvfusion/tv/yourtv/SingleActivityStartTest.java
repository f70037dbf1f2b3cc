/*
 * Robolectric tests that start the app through Start against a BackendServer on a free port and
 * drive SingleActivity with scripted steps (keys, typed text, a web sign-in, waits). setUp starts
 * the server, launches the activity and runs it for 2000 before any test checks the first screen.
 * Each test feeds its steps through play, which hands every step, with the activity and the port,
 * to Start.play. Tests then read the fragment in R.id.main or the visible texts. tearDown releases
 * the tracking data and stops the server on the same port.
 */
package com.vallenex.itvfusion.tv.yourtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.itvfusion.tv.yourtv.assistedlogin.AssistedLoginLaunchFragment;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.login.AccountListFragment;
import com.vallenex.itvfusion.tv.yourtv.login.LoginErrorFragment;
import com.vallenex.itvfusion.tv.yourtv.start.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import opbackend.BackendServer;

/** The app as the launcher starts it (AndroidTvApp, SingleActivity) against the backend stand-in: its first screen and a login. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AndroidTvApp.class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SingleActivityStartTest {
    /**
     * The port BackendServer.start returned when asked for 0; play passes it to every step and
     * tearDown stops the server by it.
     */
    private int port;
    private SingleActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server is started before the launch, so it is already listening when the activity
        // comes up.
        port = BackendServer.start(0);
        activity = Start.launch().get();
        Start.run(2000);
    }

    @After
    public void tearDown() {
        TrackingDataManager.release(); // the process's end takes it with it
        BackendServer.stop(port);
    }

    @Test
    public void showsTheLoginChoiceFirst() {
        assertTrue(main() instanceof AssistedLoginLaunchFragment);
        // At start the focus is on the web login button.
        assertEquals(R.id.log_in_on_web, activity.getWindow().getDecorView().findFocus().getId());
    }

    @Test
    public void theDemoCustomerLogsInThroughTheWebSignInAndReachesHome() throws Exception {
        // Same steps as aWrongPasswordIsRefused up to the web form; only the password differs.
        play("DPAD_DOWN", "DPAD_CENTER", "DPAD_CENTER", "type:${server}", "ENTER", "wait:3000", "DPAD_CENTER", "ENTER",
                "wait:3000", "web:username=demo&password=demo123", "wait:5000");
        assertTrue(main() instanceof AccountListFragment);
        // The screen's texts are the failure message, so a failed check shows what was on screen.
        assertTrue(Start.texts(activity), Start.texts(activity).contains("Alex"));
        play("DPAD_CENTER", "wait:3000");
        assertEquals("acc-1", ItvSession.getInstance().getSessionData().getCurrentAccount().getAccountId());
        // The customer has smart highlights: their prompt comes before home.
        assertTrue(Start.texts(activity), Start.texts(activity).contains("Smart highlights"));
        play("DPAD_CENTER", "wait:5000");
        // Home is looked up by its tag rather than through main().
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG) != null);
        assertTrue(Start.texts(activity), Start.texts(activity).contains("Live TV"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        play("DPAD_DOWN", "DPAD_CENTER", "DPAD_CENTER", "type:${server}", "ENTER", "wait:3000", "DPAD_CENTER", "ENTER",
                "wait:3000", "web:username=demo&password=wrong", "wait:3000");
        assertTrue(main() instanceof LoginErrorFragment);
        assertTrue(Start.texts(activity), Start.texts(activity).contains("wrong username or password"));
    }

    /**
     * Runs the app by what Start.play returns for each step, in order, so a step sees the screen
     * the previous one left.
     */
    private void play(String... steps) throws Exception {
        for (String step : steps) {
            Start.run(Start.play(activity, step, port));
        }
    }

    /**
     * Returns null when R.id.main holds no fragment, and then every instanceof check above fails.
     */
    private Fragment main() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main);
    }
}
