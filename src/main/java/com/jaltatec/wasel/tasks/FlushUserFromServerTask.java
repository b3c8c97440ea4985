/*
 * Sends a flush request for a user to the parent server in the background, then tears down the
 * local connection state. The constructor captures the fragment, its activity and the server
 * address. onPreExecute shows a progress dialog tied to this task, and doInBackground issues the
 * GET and keeps any failure in mExp. onPostExecute, on the UI thread, dismisses the dialog, marks
 * the app disconnected, closes the SSH tunnel when enabled, refreshes a ConnectionFragment,
 * reports the error and optionally broadcasts a reconnect; it then drops the context and fragment
 * references.
 */
package com.jaltatec.wasel.tasks;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.dialogs.ProgressDialogFragment;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.MySSLSocketFactory;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.SSHHelper;
import com.jaltatec.wasel.utils.Settings;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FlushUserFromServerTask extends AsyncTask<String, Void, Void> implements Serializable {

    private static final long serialVersionUID = -4834268424314237923L;

    private static final String tag = FlushUserFromServerTask.class.getSimpleName();
    /**
     * Holds the failure from doInBackground so that onPostExecute can show it on the UI thread.
     */
    private Exception mExp;
    private Activity mCtx;
    private Fragment mFragment;
    private ProgressDialogFragment dialog;
    private String mAddress;
    /**
     * When true, onPostExecute broadcasts "action_reconnect" after the flush; the one-argument
     * constructor leaves it false.
     */
    private boolean mReconnect;

    public FlushUserFromServerTask(Fragment fragment) {
        mFragment = fragment;
        mCtx = mFragment.getActivity();
        // Read once here; if no address is stored, doInBackground sends nothing, but onPostExecute
        // still runs the full disconnect sequence.
        mAddress = ParentServerTable.getInstance().getAddress(mCtx);
    }

    public FlushUserFromServerTask(Fragment fragment, boolean needReconnect) {
        mFragment = fragment;
        mCtx = mFragment.getActivity();
        mAddress = ParentServerTable.getInstance().getAddress(mCtx);
        mReconnect = needReconnect;
    }

    @Override
    protected void onPreExecute() {
        if (mCtx != null) {
            dialog = ApplicationManager.showProgressDialog(mCtx, mCtx.getString(R.string.progress_dialog_flushing), this);
        }
    }

    @Override
    protected Void doInBackground(String... vars) {
        if (mCtx != null && mAddress != null) {
            try {
                if (!ApplicationManager.checkInternet(mCtx)) {
                    throw new IllegalStateException(mCtx.getString(R.string.error_no_internet_connection));
                }

                HttpClient client = new DefaultHttpClient();
                // The user to flush is vars[0] when given, otherwise the stored username;
                // Uri.encode keeps '@' literal, so "a b@c" becomes "a%20b@c" before it is
                // formatted into the flush path.
                HttpGet getReq = new HttpGet(String.format(Locale.UK, Settings.getUrlTemplate(), mAddress)
                        + String.format(Locale.getDefault(), Settings.getUrlFlush(),
                        Uri.encode(vars != null && vars.length != 0 ? vars[0] : ApplicationManager.getUsername(mCtx), "@")));
                getReq.addHeader("Cookie", ApplicationManager.getSessionID(mCtx));
                // The connected flag is cleared before the request goes out, so the app counts as
                // disconnected even if the call below fails.
                ApplicationManager.setConnected(mCtx, false);

                Log.d(tag, "Start flushing user...");
                client = MySSLSocketFactory.sslClient(client);
                // The response is not read; any completed HTTP exchange counts as a flush.
                client.execute(getReq);
                Log.d(tag, "User was flushed!");

            } catch (ClientProtocolException e) {
                mExp = e;
            } catch (IOException e) {
                mExp = e;
            } catch (IllegalStateException e) {
                // Also catches the no-internet case thrown at the top of the try block.
                mExp = e;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mCtx != null) {
            // dialog is only set in onPreExecute under the same mCtx check, so it is present
            // whenever this branch runs.
            dialog.dismiss();
            ApplicationManager.setConnected(mCtx, false);
            if (PrefUtils.isUseSSH(mCtx)) {
                SSHHelper.closeTunnel();
            }
            if (mFragment instanceof ConnectionFragment) {
                ((ConnectionFragment) mFragment).updateViews(false, 4, mFragment.getString(R.string.state_disconnected));
            }
            if (mExp != null) {
                ApplicationManager.showAlertDialog(mCtx, mExp.getClass().getSimpleName(), mExp.getMessage());
            }
            if (mReconnect) {
                mCtx.sendBroadcast(new Intent("action_reconnect"));
            }

            // Clearing the references lets the activity and fragment be collected, and a repeated
            // onPostExecute call then skips the UI work.
            mCtx = null;
        }
        mFragment = null;
    }
}
