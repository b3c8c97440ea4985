/*
 * Shows either a sign-in form or the signed-in account screen, choosing between them by whether
 * ApplicationManager holds a username. onStart picks the view set. For guests it also starts an
 * automatic sign-in when the arguments carry ARG_LOGIN_IMMEDIATE with an email and a password.
 * Clicks start background tasks or change the stored credentials; logout then broadcasts
 * ACTION_UPDATEVIEWS, which mReceiver turns back into setAuthUserViews or setGuestViews. A second
 * receiver, registered for the fragment's whole life, re-enables the resend-activation button when
 * AlarmHelper's alarm fires, pairing with resendActivationEmail, which disables the button and
 * sets that alarm.
 */
package com.jaltatec.wasel.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatec.wasel.ui.home.BaseFragment;
import com.jaltatec.wasel.ui.home.HomeInterface;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.tasks.AuthenticationTask;
import com.jaltatec.wasel.tasks.FlushUserFromServerTask;
import com.jaltatec.wasel.tasks.ObtainProfileDataTask;
import com.jaltatec.wasel.tasks.ResendActivationEmailTask;
import com.jaltatec.wasel.utils.AlarmHelper;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.Settings;

public class FragmentLogin extends BaseFragment implements View.OnClickListener,TextWatcher {
    /**
     * Checked by afterTextChanged on both fields. String.matches needs the whole text to fit, so
     * "user.name@x" passes while "my pass" fails on its space. Empty text never reaches this
     * check, because the caller skips it.
     */
    public static final String PATTERN_PASS = "[a-zA-Z0-9._@-]{1,}$";
    /**
     * Read from Settings once, when the class loads, and used both to register mReceiver and to
     * send the logout broadcast.
     */
    public final static String ACTION_UPDATEVIEWS = Settings.getActionUpdateViews();
    /**
     * Bundle keys read by checkIsAutoLoginExpected; FragmentRegister.removeSelfAndStartAuth fills
     * them after a successful registration.
     */
    public static String ARG_LOGIN_IMMEDIATE = "login_immediate";
    public static String ARG_USER_LOGIN = "user_login";
    public static String ARG_USER_PASS = "user_pass";

    private EditText mUsername, mPass;
    private Button mLogBtn, mRegUpdateBtn, mPricing;
    private TextView mUserText, mPassText;
    private TextView mTextPaymentHistoryHint;
    private ImageButton mRefreshBtn;
    /**
     * Header containers that setAuthUserViews and setGuestViews switch between VISIBLE and GONE,
     * always as an opposite pair.
     */
    private View isAuth;
    private View isGuest;
    private LinearLayout inactiveUserNotificationLayout;
    private Button buttonResendActivation;

    /**
     * Sets the stored flag before enabling the live button, so views built later by initViews or
     * setAuthUserViews read the enabled state back from ApplicationManager.
     */
    private BroadcastReceiver mEnableButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null &&
                action.equals(AlarmHelper.ACTION_ALARM_ENABLE_RESEND_EMAIL)) {
                ApplicationManager.setResendEmailButtonActive(context, true);
                buttonResendActivation.setEnabled(true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and released in onDestroy, so the alarm can re-enable the button
        // while the fragment is stopped. mReceiver, by contrast, lives only between onStart and
        // onStop.
        getActivity().registerReceiver(mEnableButtonReceiver, new IntentFilter(AlarmHelper.ACTION_ALARM_ENABLE_RESEND_EMAIL));
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mEnableButtonReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from XML are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.fragment_login, null, false);
        initViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().registerReceiver(mReceiver, new IntentFilter(ACTION_UPDATEVIEWS));
        // A stored username is the only sign-in test, here as well as in onClick and mReceiver.
        if (ApplicationManager.getUsername(getActivity()) != null) {
            new ObtainProfileDataTask(getActivity(), this).execute();//if user is in logged in state - specific views are loaded
            setAuthUserViews();
        } else {
            setGuestViews();
            // Runs only on the guest path, so the auto sign-in arguments are ignored while a
            // username is stored. The arguments are never cleared, so each guest onStart reads
            // them again.
            checkIsAutoLoginExpected();
        }
    }

    private void checkIsAutoLoginExpected() {
        Bundle args = getArguments();
        if (args != null && args.getBoolean(ARG_LOGIN_IMMEDIATE)) {
            String email = args.getString(ARG_USER_LOGIN);
            String pass = args.getString(ARG_USER_PASS);
            // Both values must be present and the fragment attached; otherwise nothing starts and
            // the guest form stays as it is.
            if (email != null && pass != null && getActivity() != null) {
                new AuthenticationTask(getActivity()).execute(email, pass);
            }
        }
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(mReceiver);
        super.onStop();
    }

    private void initViews(View view) {
        mLogBtn = (Button) view.findViewById(R.id.login_logout);
        mRegUpdateBtn = (Button) view.findViewById(R.id.register);
        mPricing = (Button) view.findViewById(R.id.pricing);
        mUsername = (EditText) view.findViewById(R.id.username);
        mPass = (EditText) view.findViewById(R.id.password);
        mPassText = (TextView) view.findViewById(R.id.password_text);
        mUserText = (TextView) view.findViewById(R.id.username_text);
        mTextPaymentHistoryHint = (TextView) view.findViewById(R.id.lbl_payment_history_hint);
        // Header
        isAuth = view.findViewById(R.id.is_auth);
        isGuest = view.findViewById(R.id.is_guest);
        mLogBtn.setOnClickListener(this);
        mRegUpdateBtn.setOnClickListener(this);
        mRefreshBtn  = (ImageButton) view.findViewById(R.id.btnRefresh);
        mRefreshBtn .setOnClickListener(this);
        inactiveUserNotificationLayout = (LinearLayout) view.findViewById(R.id.layout_notification_inactive);
        // Looked up inside the notification layout, so this id must live in that layout. Its
        // enabled state is restored from ApplicationManager because a new view is built on each
        // onCreateView.
        buttonResendActivation = (Button) inactiveUserNotificationLayout.findViewById(R.id.btn_resend_activation_email);
        boolean isResendActivationEnabled = ApplicationManager.isResendEmailButtonActive(getActivity());
        buttonResendActivation.setEnabled(isResendActivationEnabled);
    }



    /**
     * Switches to the signed-in layout: the logout label and background, a refresh label on the
     * register button, clickable pricing and payment-history links, and cleared input fields. The
     * watchers are detached only after the fields are cleared; the empty text cannot raise the
     * pattern alert, because afterTextChanged skips empty input.
     */
    public void setAuthUserViews(){
        isAuth.setVisibility(View.VISIBLE);
        isGuest.setVisibility(View.GONE);
        mLogBtn.setText(getResources().getString(R.string.logout));
        mLogBtn.setBackgroundResource(R.drawable.button_logout_background);
        mPricing.setVisibility(View.VISIBLE);
        mPricing.setOnClickListener(this);
        mRegUpdateBtn.setText(getResources().getString(R.string.refresh));
        mUsername.setText("");
        mPass.setText("");
        mRefreshBtn.setVisibility(View.VISIBLE);
        mUserText.setText(ApplicationManager.getUsername(getActivity()));
        mUsername.removeTextChangedListener(this);
        mPass.removeTextChangedListener(this);

        String paymentHistoryHintText = getString(R.string.lbl_hint_payment_history);
        mTextPaymentHistoryHint.setText(Html.fromHtml(paymentHistoryHintText));
        mTextPaymentHistoryHint.setVisibility(View.VISIBLE);
        mTextPaymentHistoryHint.setOnClickListener(this);

        // Unactivated accounts see the activation notice. The resend listener is attached only on
        // this branch and cleared on the other, so the button reacts only while the notice is
        // shown.
        if (!ApplicationManager.isUserActive(getActivity())) {
            inactiveUserNotificationLayout.setVisibility(View.VISIBLE);
            buttonResendActivation.setOnClickListener(this);
            boolean isResendActivationEnabled = ApplicationManager.isResendEmailButtonActive(getActivity());
            buttonResendActivation.setEnabled(isResendActivationEnabled);
        }
        else {
            inactiveUserNotificationLayout.setVisibility(View.GONE);
            buttonResendActivation.setOnClickListener(null);
        }
    }

    /**
     * Reverses setAuthUserViews, detaching the pricing and payment-history click handlers so those
     * hidden views stop reacting.
     */
    public void setGuestViews(){
        isAuth.setVisibility(View.GONE);
        isGuest.setVisibility(View.VISIBLE);
        mLogBtn.setText(getResources().getString(R.string.login));
        mLogBtn.setBackgroundResource(R.drawable.button_selector);
        mPricing.setVisibility(View.GONE);
        mPricing.setOnClickListener(null);
        mRegUpdateBtn.setText(getResources().getString(R.string.register));
        mRefreshBtn .setVisibility(View.GONE);
        mUserText.setText("");
        mPassText.setText("");
        // Removing before adding keeps a single watcher per field even when setGuestViews runs
        // repeatedly, on each onStart or broadcast. Without it, the list would hold duplicates and
        // each bad keystroke would raise several alerts.
        mPass.removeTextChangedListener(this);
        mUsername.removeTextChangedListener(this);
        mPass.addTextChangedListener(this);
        mUsername.addTextChangedListener(this);

        mTextPaymentHistoryHint.setVisibility(View.GONE);
        mTextPaymentHistoryHint.setOnClickListener(null);
        inactiveUserNotificationLayout.setVisibility(View.GONE);
    }

    /**
     * Only hides the notice and never shows it; showing it is left to setAuthUserViews.
     */
    public void checkUserIsActive() {
        final Activity activity = getActivity();
        if (activity != null && ApplicationManager.isUserActive(activity)) {
            inactiveUserNotificationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int clickedViewId = v.getId();

        if (clickedViewId == R.id.login_logout) {
            if (ApplicationManager.getUsername(getActivity()) != null) {
                // The flush task receives the username before the local credentials are removed,
                // because getUsername returns null afterwards. The broadcast then makes mReceiver
                // switch to the guest views.
                new FlushUserFromServerTask(this).execute(ApplicationManager.getUsername(getActivity()));
                ApplicationManager.removePassword(getActivity());
                ApplicationManager.removeUsername(getActivity());
                ApplicationManager.removeSessionID(getActivity());
                ApplicationManager.setUserActive(getActivity(), false);
                getActivity().sendBroadcast(new Intent(ACTION_UPDATEVIEWS));
            } else {
                // An empty field gets the same alert as a failed pattern check, and no task
                // starts.
                if (TextUtils.isEmpty(mUsername.getText()) || TextUtils.isEmpty(mPass.getText())) {
                    ApplicationManager.showAlertDialog(getActivity(), getString(R.string.error_no_internet_connection_title), getString(R.string.error_bad_pass_message));
                } else {
                    new AuthenticationTask(getActivity()).execute(mUsername.getText().toString(), mPass.getText().toString());
                }
            }

        } else if (clickedViewId == R.id.register) {
            // For a signed-in user this button carries the refresh label. It starts the flush
            // task, then a new sign-in with the stored username and password.
            if (ApplicationManager.getUsername(getActivity()) != null) {
                new FlushUserFromServerTask(this).execute(ApplicationManager.getUsername(getActivity()));
                new AuthenticationTask(getActivity()).execute(ApplicationManager.getUsername(getActivity()), ApplicationManager.getPassword(getActivity()));
            } else {
                BaseFragment fragmentRegister = new FragmentRegister();

                getHome().openScreen(fragmentRegister, FragmentRegister.tag, HomeInterface.Options.ofReplace(false));

            }

        } else if (clickedViewId == R.id.btnRefresh) {
            new ObtainProfileDataTask(getActivity(), this).execute();

        } else if (clickedViewId == R.id.pricing) {
            getHome().onAction(HomeInterface.Action.SUBSCRIPTION);

        } else if (clickedViewId == R.id.lbl_payment_history_hint) {
            showSiteMainPage();
        } else if (clickedViewId == R.id.btn_resend_activation_email) {
            resendActivationEmail(getActivity());
        }
    }

    /**
     * The stored flag and the button are disabled and the alarm is set before the request starts.
     * A second tap is therefore impossible until mEnableButtonReceiver sees the alarm, whatever
     * the request's outcome.
     */
    private void resendActivationEmail(Context context) {
        ApplicationManager.setResendEmailButtonActive(context, false);
        buttonResendActivation.setEnabled(false);
        AlarmHelper.setAlarmToEnableResendEmailButton(context);
        new ResendActivationEmailTask(resendRequestListener, context).execute(ApplicationManager.getUsername(context), ApplicationManager.getSessionID(context));
    }

    /**
     * Called when the resend request ends. If the fragment has detached by then, no dialog is
     * shown and the result is not reported.
     */
    private ResendActivationEmailTask.RequestListener resendRequestListener = new ResendActivationEmailTask.RequestListener() {
        @Override
        public void requestCompleted(boolean success) {
            int messageId = success ? R.string.email_resended_success : R.string.email_resended_failure;
            Activity activity = getActivity();
            if (activity != null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_simple_layout, null);
                TextView dialogMessageView = (TextView) dialogView.findViewById(R.id.text);
                dialogMessageView.setText(messageId);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(dialogView);
                builder.setTitle(R.string.dialog_title_message);
                builder.setPositiveButton(android.R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };

    /**
     * Any failure to start a viewer, such as no app able to open the URL, is turned into a toast
     * instead of a crash.
     */
    private void showSiteMainPage() {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Settings.getUrlSiteHome()));
            startActivity(intent);
        } catch (Throwable e) {
            Toast.makeText(getActivity(), R.string.message_no_browser_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Active only between onStart and onStop. When a username is stored, the signed-in views are
     * shown; active accounts then reload the profile, and inactive ones get the activation dialog
     * instead.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (ACTION_UPDATEVIEWS.equals(intent.getAction())) {
                if (ApplicationManager.getUsername(getActivity()) != null) {
                    setAuthUserViews();
                    if (ApplicationManager.isUserActive(context)) {
                        new ObtainProfileDataTask(getActivity(), FragmentLogin.this).execute();
                    }
                    else {
                        showInactiveUserNotificationDialog(context);
                    }
                } else {
                    setGuestViews();
                }
            }
        }
    };

    /**
     * Both buttons reload the profile. The resend button is offered only while the stored resend
     * flag is on, and it also calls resendActivationEmail, which turns that flag off until the
     * alarm fires.
     */
    private void showInactiveUserNotificationDialog(final Context context) {
        DialogInterface.OnClickListener closeClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new ObtainProfileDataTask(context, FragmentLogin.this).execute();
            }
        };

        DialogInterface.OnClickListener resendActivationClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new ObtainProfileDataTask(context, FragmentLogin.this).execute();
                resendActivationEmail(context);
            }
        };

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_simple_layout, null);
        TextView dialogTextView = (TextView) dialogLayout.findViewById(R.id.text);
        dialogTextView.setText(R.string.inactive_dialog_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_message);
        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.inactive_dialog_btn_close, closeClickListener);

        if (ApplicationManager.isResendEmailButtonActive(getActivity()))
            builder.setNegativeButton(R.string.inactive_dialog_btn_send_activation, resendActivationClickListener);
        builder.create().show();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count){

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){
    }

    /**
     * Shared by both fields, so the same alert appears for a bad username or a bad password. It
     * fires on every edit: typing "a b" alerts on the space and again on the "b".
     */
    @Override
    public void afterTextChanged(Editable s){
        if ((!TextUtils.isEmpty(s)) && (!s.toString().matches(PATTERN_PASS))){
            ApplicationManager.showAlertDialog(getActivity(), getString(R.string.error_no_internet_connection_title), getString(R.string.error_bad_pass_message));
        }
    }
}
