/*
 * Checks that both sign-up steps fail when the server refuses or replies empty. The start step is
 * sent as what 1 and the confirm step as what 2 to AppIf.get(). Failure shows as a
 * SignUpErrorEvent with a fixed message, a toast from string resources, and UIlib's flags left
 * false. Each result arrives asynchronously, so it is polled with waitFor before asserting.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elnonex.motioncommon.AppIf;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.events.SignUpErrorEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignUpTest extends AppHarness {
    @Test
    public void licenceCheckRefusesSignUp() throws Exception {
        Recorder recorder = new Recorder();
        AppIf.get().sendEmptyMessage(1);
        waitFor(() -> recorder.find(SignUpErrorEvent.class) != null);
        assertEquals("response not successful", recorder.find(SignUpErrorEvent.class).getErrorMessage());
        String startFailed = RuntimeEnvironment.getApplication().getString(R.string.signup_start_failed);
        waitFor(() -> startFailed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UIlib.get().isSignupStarted());

        AppIf.get().sendEmptyMessage(2);
        String notConfirmed = RuntimeEnvironment.getApplication().getString(R.string.signup_not_confirmed);
        waitFor(() -> notConfirmed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UIlib.get().isSignupConfirmed());
    }

    @Test
    public void emptySignUpRepliesAreSignUpErrors() throws Exception {
        // With empty server replies, the start step must fail with the same message as a refusal.
        serverRepliesEmpty();
        Recorder recorder = new Recorder();
        AppIf.get().sendEmptyMessage(1);
        waitFor(() -> recorder.find(SignUpErrorEvent.class) != null);
        assertEquals("response not successful", recorder.find(SignUpErrorEvent.class).getErrorMessage());

        // The refused start left isSignupStarted false, so sign-up is marked started here before
        // the confirm step runs.
        UIlib.get().setSignupStarted("4004", "token", "key", "driver", false);
        AppIf.get().sendEmptyMessage(2);
        String notConfirmed = RuntimeEnvironment.getApplication().getString(R.string.signup_not_confirmed);
        waitFor(() -> notConfirmed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UIlib.get().isSignupConfirmed());
    }
}
