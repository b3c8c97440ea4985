/*
 * Fetches the user's profile JSON from the parent server and applies it to the local account state
 * and, when the caller is a FragmentLogin, to that fragment's view. doInBackground returns the raw
 * response body or null, storing any exception. onPostExecute, on the UI thread, turns a null body
 * into an error, parses the JSON, updates the active flag and paid-until status, and shows one
 * alert for whatever failed. onPreExecute only shows the progress dialog when the fragment is
 * attached to an activity, so mDialog may stay null.
 */
package com.jaltatec.wasel.tasks;

import androidx.fragment.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.dialogs.ProgressDialogFragment;
import com.jaltatec.wasel.fragments.FragmentLogin;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.MySSLSocketFactory;
import com.jaltatec.wasel.utils.Settings;

import java.io.Serializable;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ObtainProfileDataTask extends AsyncTask<Void, Void, String> implements Serializable {

    /**
     * JSON key holding the paid-until date; when it is absent, onPostExecute shows the auth dialog
     * instead of updating the account status.
     */
    public static final String FIELD_PAID_DATE = "end_paid";
    private static final String ACTIVE = "active";
    private static final long serialVersionUID = 3906855981824636153L;
    private static final String tag = ObtainProfileDataTask.class.getSimpleName();

    private Context mCtx;
    private Fragment parent;
    private Exception mExpt;
    private String mAddress;

    private ProgressDialogFragment mDialog;

    public ObtainProfileDataTask(Context ctx, Fragment parent) {
        this.parent = parent;
        mCtx = ctx;
        mAddress = ParentServerTable.getInstance().getAddress(mCtx);
    }

    @Override
    protected String doInBackground(Void... params) {
        // Without a stored address nothing is requested and null is returned, which onPostExecute
        // reports using the no-network message.
        if (mAddress != null) {
            try {
                if (!ApplicationManager.checkInternet(mCtx)) {
                    throw new IllegalStateException(mCtx.getString(R.string.error_no_internet_connection));
                }

                HttpClient client = new DefaultHttpClient();
                HttpGet getReq = new HttpGet(String.format(Locale.UK, Settings.getUrlTemplate(), mAddress) + Settings.getUrlProfile());
                getReq.addHeader("Cookie", ApplicationManager.getSessionID(mCtx));
                client = MySSLSocketFactory.sslClient(client);
                HttpResponse result = client.execute(getReq);

                // Decoded as UTF-8 whatever the status code; a body that is not JSON surfaces as a
                // parse exception in onPostExecute.
                return EntityUtils.toString(result.getEntity(), "utf8");

            } catch (Exception e) {
                mExpt = e;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (parent != null) {
            try {
                if (result == null) {
                    // A stored background exception takes priority; with none, a null body can
                    // only mean the address was missing.
                    throw mExpt != null ? mExpt : new IllegalStateException(parent.getString(R.string.state_nonetwork));
                }
                if (mAddress == null) {
                    throw new IllegalStateException("");
                }
                JSONObject profile = new JSONObject(result);

                // "active" is optional; when it is absent, the stored flag is left unchanged.
                if (profile.has(ACTIVE)) {
                    ApplicationManager.setUserActive(mCtx, profile.getBoolean(ACTIVE));
                }

                if (profile.has(FIELD_PAID_DATE)) {
                    // The view is only touched while the fragment still has one. The formatted
                    // date goes into the view with id password_text, and checkUserIsActive runs
                    // after setUserActive above, so it sees the value just stored.
                    if (parent instanceof FragmentLogin && parent.getView() != null) {
                        TextView paidDate = (TextView) parent.getView().findViewById(R.id.password_text);
                        paidDate.setText(String.format(Locale.UK, mCtx.getString(R.string.pattern_paid_date), profile.getString(FIELD_PAID_DATE)));
                        ((FragmentLogin) parent).checkUserIsActive();
                    }
                    // Stored for every parent type, not only FragmentLogin.
                    ApplicationManager.setAccountStatus(mCtx, profile.getString(FIELD_PAID_DATE));
                } else {
                    ApplicationManager.showAuthDialog(mCtx);
                }

            } catch (Exception e) {
                mExpt = e;
            }

            // Every failure, from the network or from parsing, ends up in mExpt and is shown once
            // here, and only while the fragment is still attached.
            if (mExpt != null && parent.getActivity() != null) {
                ApplicationManager.showAlertDialog(parent.getActivity(), mExpt.getClass().getSimpleName(), mExpt.getMessage());
            }
            parent = null;
        }
        // Cleared even when parent was null, so the context is not retained after completion.
        mCtx = null;
        mDialog = null;
    }

    @Override
    protected void onPreExecute() {
        if (parent != null && parent.getActivity() != null) {
            mDialog = ApplicationManager.showProgressDialog(parent.getActivity(), parent.getString(R.string.progress_dialog_obtain_profile_data), this);
        }
    }
}
