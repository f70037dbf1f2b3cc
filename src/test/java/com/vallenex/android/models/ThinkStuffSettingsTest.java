/*
 * Builds stream-saver settings from optional operator JSON laid over built-in defaults. It checks
 * the enabled flag, the conversion from minutes to milliseconds, the comparison of two settings
 * and the override by the third constructor argument.
 */
package com.vallenex.android.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThinkStuffSettingsTest {

    @Test
    public void theOperatorsStreamSaverSettingsOverTheDefaultsUnlessTheServiceDisablesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A null JSON gives the defaults, and a third argument of false leaves the operator's
        // settings in force.
        ThinkStuffSettings defaults = new ThinkStuffSettings(context, null, false);
        ThinkStuffSettings operator = new ThinkStuffSettings(context,
                new JSONObject().put("streamSaverInactivityTime", 90), false);

        assertTrue(operator.isStreamSaverEnabled());
        // The inactivity time is given in minutes: 90 × 60,000 = 5,400,000 ms.
        assertEquals(90 * 60_000L, operator.getStreamSaverInactivityTimeMs());
        // A key left out keeps the default.
        assertEquals(defaults.getStreamSaverMessageDurationMs(), operator.getStreamSaverMessageDurationMs());
        assertFalse(operator.areStreamSaverSettingsSame(defaults));
        // A null JSON and an empty JSON compare as the same settings, while comparing with null
        // gives false.
        assertTrue(defaults.areStreamSaverSettingsSame(new ThinkStuffSettings(context, new JSONObject(), false)));
        assertFalse(defaults.areStreamSaverSettingsSame(null));

        // A subscription to the disable service wins over the operator's settings.
        assertFalse(new ThinkStuffSettings(context, new JSONObject().put("streamSaverEnabled", true), true).isStreamSaverEnabled());
    }
}
