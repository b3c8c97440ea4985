/*
 * Drives the account, register and sign-in screens of HomeActivity end to end against a live
 * backend. Accounts are created and activated over plain HTTP, with the activation link read from
 * the backend's log, and the app is then operated through clicks while idleUntil waits for results
 * that worker threads post back. The checks cover what the screens show, what ApplicationManager
 * stores, and the order of requests in the log. closeAlerts keeps one step's dialogs from being
 * mistaken for the next step's.
 */
package com.jaltatec.wasel.fragments;

import static com.jaltatec.wasel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltatec.wasel.BackendTest;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.more.subscription.SubscriptionFragment;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account and register screens against the backend stand-in, which the app reaches as a user
 * sets it up: its loopback address is the primary root server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends BackendTest {
    private String base;
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        // The port is only known once BackendTest has started the server, which JUnit does before
        // this method; base serves requests made outside the app.
        base = "http://127.0.0.1:" + backend.getPort();
        activity = startHome().get();
        // Opening the profile tab puts the account screen in the container, which view() then
        // searches.
        activity.findViewById(R.id.buttonProfile).performClick();
        settle();
    }

    private View view(int id) {
        return current(activity).getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String activationLink(String email) {
        // Takes the first link logged for this email, the text after it up to the next whitespace;
        // Pattern.quote keeps the dots of the email literal.
        Matcher m = Pattern.compile("for " + Pattern.quote(email) + ": (\\S+)").matcher(log.toString());
        assertTrue(m.find());
        return m.group(1);
    }

    private void createAccount(String email, boolean active) throws Exception {
        // Creates the account as an outside client would; visiting the logged link activates it,
        // and without that visit it stays inactive.
        http("POST", base + "/accounts/register/", "email=" + email + "&password=secret1");
        if (active) http("GET", activationLink(email), null);
    }

    private void signIn(String email, String password) throws Exception {
        ((EditText) view(R.id.username)).setText(email);
        ((EditText) view(R.id.password)).setText(password);
        view(R.id.login_logout).performClick();
        // Waits for either outcome: an alert, such as an error or the inactive notice, or the
        // signed-in layout with its status text filled, which the tests take to mean the profile
        // has loaded.
        idleUntil(() -> alert() != null || view(R.id.is_auth).getVisibility() == View.VISIBLE
                && !text(R.id.password_text).isEmpty());
    }

    /**
     * The latest alert that shows, progress dialogs left out.
     */
    private static AlertDialog alert() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest; ProgressDialog extends AlertDialog, so it is excluded
        // explicitly, and dismissed dialogs are skipped.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) return (AlertDialog) dialog;
        }
        return null;
    }

    private static void closeAlerts() {
        // Loops until alert() finds nothing, since dismissing one alert can leave an older one
        // still showing.
        for (AlertDialog dialog; (dialog = alert()) != null; ) dialog.dismiss();
    }

    private String latestDialogText() {
        AlertDialog dialog = alert();
        TextView custom = dialog.findViewById(R.id.text);
        // Some alerts use a custom layout with a text view, and the rest carry a plain message
        // read from the shadow.
        return custom != null ? custom.getText().toString() : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void registeringSignsInWithTheNewAccount() throws Exception {
        view(R.id.register).performClick();
        settle();
        ((EditText) view(R.id.txt_register_email)).setText("new@mail.example");
        ((EditText) view(R.id.txt_register_password)).setText("secret1");
        ((EditText) view(R.id.txt_confirm_password)).setText("secret1");
        view(R.id.btn_register).performClick();
        idleUntil(() -> alert() != null);
        assertEquals(context().getString(R.string.message_user_registered_successfully), latestDialogText());
        // After the success dialog's positive button, the new account is expected to be stored and
        // shown, so registration leads straight into a sign-in.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        closeAlerts();
        settle();
        idleUntil(() -> "new@mail.example".equals(ApplicationManager.getUsername(context())));
        idleUntil(() -> text(R.id.username_text).equals("new@mail.example"));
    }

    @Test
    public void registeringATakenOrInvalidEmailShowsTheCause() throws Exception {
        // The taken email is registered without activation; an inactive account is enough to make
        // the second registration a duplicate.
        createAccount("taken@mail.example", false);
        view(R.id.register).performClick();
        settle();
        String[][] cases = {{"taken@mail.example", "message_duplicate_email"}, {"a@b?c.com", "message_invalid_email"}};
        int[] causes = {R.string.message_duplicate_email, R.string.message_invalid_email};
        for (int i = 0; i < cases.length; i++) {
            ((EditText) view(R.id.txt_register_email)).setText(cases[i][0]);
            ((EditText) view(R.id.txt_register_password)).setText("secret1");
            ((EditText) view(R.id.txt_confirm_password)).setText("secret1");
            view(R.id.btn_register).performClick();
            // The toast is the failure pattern with the cause string as its argument.
            String expected = context().getString(R.string.message_user_registration_failed, context().getString(causes[i]));
            idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void signInShowsTheProfileAndPricingOpensSubscriptions() throws Exception {
        createAccount("paid@mail.example", true);
        signIn("paid@mail.example", "secret1");
        assertEquals("paid@mail.example", text(R.id.username_text));
        // A freshly activated account is expected to show a paid date of today.
        assertEquals(context().getString(R.string.pattern_paid_date, LocalDate.now().toString()), text(R.id.password_text));
        assertEquals(View.GONE, view(R.id.layout_notification_inactive).getVisibility());
        // The log records the requests the backend received, so a missing password means it didn't
        // appear in any logged request line.
        assertFalse("the password is not in the address", log.toString().contains("secret1"));
        view(R.id.pricing).performClick();
        settle();
        assertTrue(current(activity) instanceof SubscriptionFragment);
    }

    @Test
    public void wrongPasswordOrNoServerShowsAnErrorAndNoProfile() throws Exception {
        createAccount("user@mail.example", true);
        signIn("user@mail.example", "wrong1");
        assertEquals("Wrong username or password", latestDialogText());
        closeAlerts();
        // With the server stopped, the root port is closed and the second attempt fails to
        // connect; no profile layout and no stored username may remain.
        backend.stop();
        signIn("user@mail.example", "secret1");
        assertNotNull(alert());
        assertEquals(View.GONE, view(R.id.is_auth).getVisibility());
        assertNull(ApplicationManager.getUsername(context()));
    }

    @Test
    public void inactiveAccountResendsTheEmailUntilActivated() throws Exception {
        createAccount("late@mail.example", false);
        signIn("late@mail.example", "secret1");
        assertEquals(context().getString(R.string.inactive_dialog_message), latestDialogText());
        closeAlerts();
        assertEquals(View.VISIBLE, view(R.id.layout_notification_inactive).getVisibility());

        View resend = view(R.id.btn_resend_activation_email);
        resend.performClick();
        idleUntil(() -> alert() != null);
        assertEquals(context().getString(R.string.email_resended_success), latestDialogText());
        assertFalse(resend.isEnabled());
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // Resend disables the button; firing the next scheduled alarm's PendingIntent and idling
        // enables it again, so the re-enable hangs on that alarm.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        assertTrue(resend.isEnabled());

        // Activating on the server and then refreshing must hide the inactive notice without a new
        // sign-in.
        http("GET", activationLink("late@mail.example"), null);
        view(R.id.btnRefresh).performClick();
        idleUntil(() -> view(R.id.layout_notification_inactive).getVisibility() == View.GONE);
    }

    @Test
    public void inactiveDialogClosedAfterTheScreenIsGoneStillFetchesTheProfile() throws Exception {
        createAccount("gone@mail.example", false);
        signIn("gone@mail.example", "secret1");
        // The account is activated while the inactive dialog is still open; the back press removes
        // the screen before the dialog's button is pressed, and the active flag must still be
        // stored.
        http("GET", activationLink("gone@mail.example"), null);
        AlertDialog inactive = alert();
        activity.onBackPressed();
        settle();
        inactive.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ApplicationManager.isUserActive(context()));
    }

    @Test
    public void refreshButtonsBringTheViewUpToDateAndHintsOpenTheSite() throws Exception {
        createAccount("fresh@mail.example", true);
        signIn("fresh@mail.example", "secret1");
        String session = ApplicationManager.getSessionID(context());
        // A verified purchase of the one-month plan moves the paid date to one month from today,
        // which refresh must show.
        http("POST", base + "/purchases/verify/", "id=1&subscription_id=access_month_1&token=t1&email=fresh@mail.example");
        String paid = context().getString(R.string.pattern_paid_date, LocalDate.now().plusMonths(1).toString());
        view(R.id.btnRefresh).performClick();
        idleUntil(() -> text(R.id.password_text).equals(paid));

        log.reset();
        view(R.id.register).performClick();
        idleUntil(() -> log.toString().contains("/accounts/profile/"));
        // While signed in, the register button must flush the old session, sign in again and load
        // the profile, in that order, and leave a new session id.
        assertTrue(log.toString().indexOf("/accounts/flush/") < log.toString().indexOf("/accounts/auth/"));
        assertNotEquals(session, ApplicationManager.getSessionID(context()));

        view(R.id.lbl_payment_history_hint).performClick();
        assertEquals(Settings.getUrlSiteHome(), shadowOf(activity).getNextStartedActivity().getDataString());
        // Without a username the screen returns to its guest state, where register opens the
        // register screen and its hint opens the site's registration page.
        ApplicationManager.removeUsername(context());
        view(R.id.register).performClick();
        settle();
        view(R.id.lbl_registration_hint).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Settings.getUrlRegistration(), intent.getDataString());
    }

    @Test
    public void signOutFlushesTheUserAndShowsTheGuestForm() throws Exception {
        createAccount("out@mail.example", true);
        signIn("out@mail.example", "secret1");
        log.reset();
        view(R.id.login_logout).performClick();
        // The flush request carries the email in its path and must get a 200; the extra idle lets
        // the result posted to the main looper clear the stored credentials before they are
        // checked.
        idleUntil(() -> log.toString().contains("GET /accounts/flush/out@mail.example/ -> 200"));
        idle();
        assertNull(ApplicationManager.getUsername(context()));
        assertNull(ApplicationManager.getPassword(context()));
        assertNull(ApplicationManager.getSessionID(context()));
        assertEquals(View.VISIBLE, view(R.id.is_guest).getVisibility());
    }
}
