/*
 * Static helpers around PrefUtils' shared preferences: getters, setters and removers for the login
 * fields and account state, boolean flags for the settings screens, plus a connectivity check and
 * small dialog helpers. Strings read back null when absent; each boolean has its own default,
 * false except for the resend-email flag. Writes go through PrefUtils.put and removals through
 * apply.
 */
package com.jaltatec.wasel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.dialogs.ProgressDialogFragment;

/**
 * Account state and the settings of the account and settings screens, in PrefUtils' shared
 * preferences. PrefUtils reads the account keys through this class, and this class sets the
 * connected flag through PrefUtils.
 */
public class ApplicationManager {
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String SESSION_ID = "session_id";
    private static final String USER_ACTIVE = "user_active";
    private static final String ACCOUNT_STATUS = "account_status";
    private static final String ADVANCED_SETTINGS = "advanced_settings";
    private static final String AUTOMATICALLY_CONNECT = "automatically_connect";
    private static final String RUN_STARTUP = "run_startup";
    private static final String AUTO_SERVER_SELECTION = "auto_server_selection";
    private static final String RESEND_EMAIL_BUTTON_ACTIVE = "resend_email_button_active";

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so a read right
     * after already sees the removal.
     */
    private static void remove(Context context, String key) {
        PrefUtils.prefs(context).edit().remove(key).apply();
    }

    /**
     * Shared reader for the boolean keys; defValue is returned when the key was never written, and
     * a key stored with another type throws ClassCastException.
     */
    private static boolean get(Context context, String key, boolean defValue) {
        return PrefUtils.prefs(context).getBoolean(key, defValue);
    }

    /**
     * Shows a progress dialog; cancelling it cancels the task.
     */
    public static ProgressDialogFragment showProgressDialog(Activity activity, String message, AsyncTask<?, ?, ?> task) {
        // The task goes to the dialog so cancelling can reach it; the dialog is shown through the
        // platform fragment manager with the dialog class's simple name as tag.
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(message, task);
        dialog.show(activity.getFragmentManager(), ProgressDialogFragment.class.getSimpleName());
        return dialog;
    }

    public static boolean checkInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline, as does a network that exists but is not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getUsername(Context context) {
        // Null until setUsername runs, and again after removeUsername.
        return PrefUtils.prefs(context).getString(USERNAME, null);
    }

    public static void setUsername(Context context, String username) {
        PrefUtils.put(context, USERNAME, username);
    }

    public static void removeUsername(Context context) {
        remove(context, USERNAME);
    }

    public static String getPassword(Context context) {
        return PrefUtils.prefs(context).getString(PASSWORD, null);
    }

    public static void setPassword(Context context, String password) {
        PrefUtils.put(context, PASSWORD, password);
    }

    public static void removePassword(Context context) {
        remove(context, PASSWORD);
    }

    public static String getSessionID(Context context) {
        // Null when no session has been stored or after removeSessionID.
        return PrefUtils.prefs(context).getString(SESSION_ID, null);
    }

    public static void setSessionID(Context context, String sessionId) {
        PrefUtils.put(context, SESSION_ID, sessionId);
    }

    public static void removeSessionID(Context context) {
        remove(context, SESSION_ID);
    }

    public static boolean isUserActive(Context context) {
        // Defaults to false, so an account never marked active reads as inactive.
        return get(context, USER_ACTIVE, false);
    }

    public static void setUserActive(Context context, boolean active) {
        PrefUtils.put(context, USER_ACTIVE, active);
    }

    public static void setConnected(Context context, boolean connected) {
        // Only delegates; the key for the connected flag lives in PrefUtils.
        PrefUtils.setConnected(context, connected);
    }

    public static void setAccountStatus(Context context, String status) {
        PrefUtils.put(context, ACCOUNT_STATUS, status);
    }

    public static void showAuthDialog(Context context) {
        showAlertDialog(context, context.getString(R.string.auth_dialog_title), context.getString(R.string.auth_dialog_message));
    }

    public static void showAlertDialog(Context context, String title, String message) {
        // Shown at once with an OK button that only dismisses; the context must be able to host a
        // window, as an Activity can.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static boolean isActiveAdvancedSettings(Context context) {
        return get(context, ADVANCED_SETTINGS, false);
    }

    public static void setIsAdvancedSettings(Context context, boolean value) {
        PrefUtils.put(context, ADVANCED_SETTINGS, value);
    }

    public static boolean isAutomaticallyConnect(Context context) {
        // Like the other settings flags, false until first written.
        return get(context, AUTOMATICALLY_CONNECT, false);
    }

    public static void setAutomaticallyConnect(Context context, boolean value) {
        PrefUtils.put(context, AUTOMATICALLY_CONNECT, value);
    }

    public static boolean isRunStartup(Context context) {
        return get(context, RUN_STARTUP, false);
    }

    public static void setRunStartup(Context context, boolean value) {
        PrefUtils.put(context, RUN_STARTUP, value);
    }

    public static boolean isAutoServerSelection(Context context) {
        return get(context, AUTO_SERVER_SELECTION, false);
    }

    public static void setAutoServerSelection(Context context, boolean value) {
        PrefUtils.put(context, AUTO_SERVER_SELECTION, value);
    }

    public static boolean isResendEmailButtonActive(Context context) {
        // Defaults to true, so the resend button starts enabled until
        // setResendEmailButtonActive(false) is called.
        return get(context, RESEND_EMAIL_BUTTON_ACTIVE, true);
    }

    public static void setResendEmailButtonActive(Context context, boolean value) {
        PrefUtils.put(context, RESEND_EMAIL_BUTTON_ACTIVE, value);
    }
}
