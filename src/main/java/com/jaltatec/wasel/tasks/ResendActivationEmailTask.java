/*
 * Asks the parent server to resend the account activation email and reports the outcome to a
 * RequestListener. The caller executes the task with the email address as the first argument and
 * the session cookie as the second. doInBackground posts the email as a form field and returns the
 * HTTP status code. onPostExecute hides the progress dialog and tells the listener whether that
 * code was 200.
 */
package com.jaltatec.wasel.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.utils.MySSLSocketFactory;
import com.jaltatec.wasel.utils.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ResendActivationEmailTask extends AsyncTask<String, Void, Integer> {

    private static final String REQUEST_PARAM_EMAIL = "email";

    private static final int CODE_SUCCESS = 200;

    /**
     * Built and given its message in the constructor; shown in onPreExecute and dismissed in
     * onPostExecute.
     */
    private ProgressDialog progressDialog;
    private RequestListener requestListener;
    private String mAddress;

    public ResendActivationEmailTask(RequestListener requestListener, Context context) {
        this.requestListener = requestListener;
        this.progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.progress_requesting));
        mAddress = ParentServerTable.getInstance().getAddress(context);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Stays -1 when the request throws, which onPostExecute reports as failure.
        Integer responseCode = -1;

        try {
            List<NameValuePair> postParameters = new ArrayList<>();
            postParameters.add(new BasicNameValuePair(REQUEST_PARAM_EMAIL, params[0]));

            // The address used is the one read at construction.
            final String url = String.format(Locale.getDefault(),
                    Settings.getUrlTemplate(), mAddress) + Settings.getUrlResendActivationEmail();

            HttpPost postRequest = new HttpPost(url);
            postRequest.setEntity(new UrlEncodedFormEntity(postParameters));
            // params[1] is sent as the Cookie header exactly as given; callers supply the session
            // value themselves.
            postRequest.addHeader("Cookie", params[1]);
            HttpResponse httpResponse = MySSLSocketFactory.sslClient(new DefaultHttpClient()).execute(postRequest);
            responseCode = httpResponse.getStatusLine().getStatusCode();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        progressDialog.dismiss();

        // The Integer is unboxed for the comparison; any status other than 200, including
        // redirects and -1, counts as failure.
        requestListener.requestCompleted(result == CODE_SUCCESS);
    }

    /**
     * Callback invoked from onPostExecute on the UI thread, after the dialog is dismissed.
     */
    public interface RequestListener {
        void requestCompleted(boolean isSuccess);
    }
}
