/*
 * Tests the input checks of the sign-in and register forms with no server running: reset(true)
 * leaves the root server on a closed loopback port. Alerts are read through ShadowAlertDialog and
 * toasts through ShadowToast. assertBadPasswordAlert clears what it read, so each later check sees
 * only new dialogs.
 */
package com.jaltatec.wasel.fragments;

import static com.jaltatec.wasel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.account.AccountFlowFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentLoginTest {
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        reset(true);
        activity = startHome().get();
        activity.findViewById(R.id.buttonProfile).performClick();
        settle();
    }

    private View view(int id) {
        return current(activity).getView().findViewById(id);
    }

    private void assertBadPasswordAlert() {
        // The alert pairs the no-internet title with the bad-password message;
        // ShadowAlertDialog.reset clears the latest-alert record so the next lookup sees only new
        // alerts.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.error_no_internet_connection_title), shadowOf(alert).getTitle().toString());
        assertEquals(context().getString(R.string.error_bad_pass_message), shadowOf(alert).getMessage().toString());
        alert.dismiss();
        ShadowAlertDialog.reset();
    }

    @Test
    public void guestFormRejectsEmptyFieldsAndBadCharacters() {
        assertTrue(current(activity) instanceof AccountFlowFragment);
        assertEquals(View.VISIBLE, view(R.id.is_guest).getVisibility());
        assertEquals(View.GONE, view(R.id.is_auth).getVisibility());
        assertEquals(View.GONE, view(R.id.pricing).getVisibility());

        // With both fields empty, tapping sign in must raise the bad-password alert.
        view(R.id.login_logout).performClick();
        assertBadPasswordAlert();
        ((EditText) view(R.id.username)).setText("user name");
        assertBadPasswordAlert();
        ((EditText) view(R.id.password)).setText("pass_1");
        // After the reset above, null here means that changing the password produced no new alert.
        assertNull("allowed characters raise no alert", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void registerFormChecksEachFieldBeforeSending() {
        view(R.id.register).performClick();
        settle();
        assertTrue(current(activity) instanceof FragmentRegister);
        String[][] forms = {
                {"user@site", "secret1", "secret1", "message_invalid_email"},
                {"user@site.com", "sec.ret", "sec.ret", "message_invalid_password"},
                {"user@site.com", "secret1", "secret2", "message_passwords_should_match"}};
        int[] messages = {R.string.message_invalid_email, R.string.message_invalid_password, R.string.message_passwords_should_match};
        for (int i = 0; i < forms.length; i++) {
            ((EditText) view(R.id.txt_register_email)).setText(forms[i][0]);
            ((EditText) view(R.id.txt_register_password)).setText(forms[i][1]);
            ((EditText) view(R.id.txt_confirm_password)).setText(forms[i][2]);
            view(R.id.btn_register).performClick();
            // Each form breaks exactly one rule: an email with no dot in its domain, a dot in the
            // password, then passwords that differ; the fourth column only labels a failed
            // assertion.
            assertEquals(forms[i][3], context().getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // Had any form been sent, a progress dialog would be the latest dialog shown.
        assertFalse("no request was sent", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
