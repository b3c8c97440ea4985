/*
 * Downloads the list of available servers from the parent server and loads it into an ArrayAdapter
 * supplied by the caller. When SSH is enabled in preferences, a dedicated SSH server-list URL is
 * used; otherwise the request path is formatted from the two execute arguments. doInBackground
 * returns the raw body, or null with mException set. onPostExecute parses the body with
 * ServersParser, replaces the adapter contents and shows an alert for any stored exception. A
 * progress dialog bound to this task spans the run and is dismissed on completion or cancellation.
 */
package com.jaltatec.wasel.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.dialogs.ProgressDialogFragment;
import com.jaltatec.wasel.models.Server;
import com.jaltatec.wasel.parsers.ServersParser;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.MySSLSocketFactory;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Settings;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ObtainServerListTask extends AsyncTask<String, Void, String> implements Serializable {
        private static final long serialVersionUID = 7204856438917531146L;

        private ProgressDialogFragment mDialog;
        private Exception mException;
        private String mAddress;
        private Activity mContext;
        /**
         * Only modified in onPostExecute, on the UI thread.
         */
        private ArrayAdapter<Server> mAdapter;

        public ObtainServerListTask(Activity context, ArrayAdapter<Server> adapter) {
            super();

            mContext = context;
            mAdapter = adapter;
            // Read at construction, so a server change after the task is created is not seen by
            // this run.
            mAddress = ParentServerTable.getInstance().getAddress(context);
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            if (ApplicationManager.checkInternet(mContext)) {
                String url;
                // The SSH URL ignores params, so in that mode the task can be executed with no
                // arguments.
                if (PrefUtils.isUseSSH(mContext)) {

                    url = String.format(Locale.UK, Settings.getUrlTemplate(), mAddress) + Settings.getUrlGetSSHServers();

                } else {
                    url = String.format(Locale.UK, Settings.getUrlTemplate(), mAddress)
                    + String.format(Locale.getDefault(), Settings.getUrlGetServers(), params[0], params[1]);
                }

                HttpGet httpGet = new HttpGet(url);
                httpGet.setHeader("Cookie", ApplicationManager.getSessionID(mContext));

                HttpClient client = new DefaultHttpClient();

                try {
                    client = MySSLSocketFactory.sslClient(client);
                    HttpResponse result = client.execute(httpGet);
                    response = EntityUtils.toString(result.getEntity(), "utf8");
                } catch (ClientProtocolException e) {
                    mException = e;
                } catch (IOException e) {
                    mException = e;
                }
            } else {
                // No request is made offline; onPostExecute gets a null result and reports this
                // error.
                mException = new IllegalStateException(mContext.getString(R.string.error_no_internet_connection));
            }
            return response;
        }

        @Override
        protected void onCancelled(String result) {
            mDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mDialog.dismiss();
            if (result != null) {
                try {
                    ArrayList<Server> servers = ServersParser.parse(result);
                    // The adapter is cleared only after a successful parse, so if parsing throws,
                    // the previous list stays in place.
                    mAdapter.clear();
                    mAdapter.addAll(servers);
                } catch (Exception e) {
                    mException = e;
                }
            }
            if (mException != null) {
                ApplicationManager.showAlertDialog(mContext, mException.getClass().getSimpleName(), mException.getMessage());
            }
            // Drops the activity reference once the results are delivered; mAdapter is kept.
            mContext = null;
        }

        @Override
        protected void onPreExecute() {
            mDialog = ApplicationManager.showProgressDialog(mContext, mContext.getString(R.string.obtain_available_servers), this);
        }
    }
