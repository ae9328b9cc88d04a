/*
 * Drives the settings and about screens under Robolectric. Settings values go through change,
 * which calls each preference's own listener, and the test checks their effect on ApConfig, the
 * stored preferences, the latest toast and the StackTraceLogger log tag. The about test clicks the
 * link and the OK button, then checks the view intent that was started and that the screen
 * finishes.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.utils.Acra;
import com.elnonex.view.activities.SenseUsageAbout;
import com.elnonex.view.activities.SenseUsageSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SettingsAndAboutTest extends AppHarness {
    /**
     * Hands value to the listener registered on the preference for key and returns its verdict;
     * false means the value is refused and not stored. A key without a preference or a listener
     * throws NullPointerException.
     */
    @SuppressWarnings("deprecation")
    private static boolean change(SenseUsageSettings settings, String key, Object value) {
        Preference preference = settings.findPreference(key);
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsCheckPinRunCommandsAndMirrorSwitches() {
        SenseUsageSettings settings = Robolectric.buildActivity(SenseUsageSettings.class).setup().get();
        // Four digits are accepted; a letter or a fifth digit is refused.
        assertFalse(change(settings, "pinNum", "12a4"));
        assertFalse(change(settings, "pinNum", "12345"));
        assertTrue(change(settings, "pinNum", "1234"));

        // Some replies are commands: this one is refused, so the stored message stays the default,
        // yet it switches the demo settings on.
        assertFalse(change(settings, "respMsg", "kiraz"));
        assertTrue(ApConfig.enableDemSettings);
        assertEquals(settings.getString(R.string.pref_resp_msg_default),
                PreferenceManager.getDefaultSharedPreferences(settings).getString("respMsg", null));
        change(settings, "respMsg", "kciraz");
        assertEquals(settings.getString(R.string.orig_app), ShadowToast.getTextOfLatestToast());
        change(settings, "respMsg", "On the road");
        assertEquals("On the road", ApConfig.respMsgToSend);

        change(settings, "respMsg", "f1");
        // Cleared after the switch-off and never again, so the single entry counted later also
        // proves that the first report logged nothing.
        ShadowLog.clear();
        Acra.reportError(new IllegalStateException("off"));
        assertTrue(ShadowLog.getLogsForTag("StackTraceLogger").isEmpty());
        change(settings, "respMsg", "t1");
        Acra.reportError(new IllegalStateException("on"));
        assertEquals(1, ShadowLog.getLogsForTag("StackTraceLogger").size());

        for (String key : new String[]{"enableAutoReply", "isShowReminderScreen", "isForceReminder", "enablePlayText"}) {
            // Each switch copies its new value into the ApConfig field of the same name.
            change(settings, key, true);
        }
        assertTrue(ApConfig.enableAutoReply && ApConfig.isShowReminderScreen && ApConfig.isForceReminder
                && ApConfig.enablePlayText);
    }

    @Test
    public void aboutShowsVersionOpensLinkAndCloses() {
        SenseUsageAbout about = Robolectric.buildActivity(SenseUsageAbout.class).setup().get();
        assertEquals("1.0.1", ((TextView) about.findViewById(R.id.versionName)).getText().toString());
        about.findViewById(R.id.sense_usage_url).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(about.getString(R.string.sense_usage_url), intent.getDataString());
        about.findViewById(R.id.about_ok).performClick();
        assertTrue(about.isFinishing());
    }
}
