/*
 * Checks the parental unlock screen, built from its unlock intent with a logged-in session from
 * the rule. A wrong PIN and then the right one go in through the PIN field's Done action. After
 * each, the test asserts parental control's lock, the error text and whether the activity is
 * finishing.
 */
package com.vallenex.itvfusion.tv.yourtv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.vallenex.android.LoggedInSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.itvfusion.tv.yourtv.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The TV input's parental unlock (LiveTVInputService starts ParentalUnlockActivity for a locked channel): only the
 * master PIN unlocks parental control, and the screen then closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoggedInSession.App.class)
public class ParentalUnlockTest {
    @Rule
    public final LoggedInSession logged = new LoggedInSession();

    @Test
    public void onlyTheMasterPinUnlocksAndClosesTheScreen() {
        ParentalControlManager parental = logged.managers.parental;
        // The session starts locked; without this check, the later unlocked assertion would prove
        // nothing.
        assertTrue(parental.isLocked());
        ActivityController<ParentalUnlockActivity> controller = Robolectric.buildActivity(ParentalUnlockActivity.class,
                ParentalUnlockActivity.getUnlockIntent(RuntimeEnvironment.getApplication())).setup();
        ParentalUnlockActivity activity = controller.get();
        // Runs the work that setup posted to the main looper before the first PIN goes in.
        ShadowLooper.idleMainLooper();

        enterPin(activity, "0000");
        assertTrue(parental.isLocked());
        assertEquals(activity.getString(R.string.generic_msg_er_wrong_pin),
                ((TextView) activity.findViewById(R.id.parental_error)).getText().toString());
        // A wrong PIN leaves the screen open for another try.
        assertFalse(activity.isFinishing());

        enterPin(activity, "1234");
        assertFalse(parental.isLocked());
        assertTrue(activity.isFinishing());
    }

    private static void enterPin(ParentalUnlockActivity activity, String pin) {
        EditText field = activity.findViewById(R.id.parental_pin);
        field.setText(pin);
        // Submits as the keyboard's Done would, not through key events.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // Lets whatever the action posted run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
