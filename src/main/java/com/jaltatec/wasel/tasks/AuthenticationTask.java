/*
 * Signs a user in on a background thread by posting the name and password to the selected server's
 * auth address. onPreExecute shows a progress dialog and wipes any stored login first.
 * doInBackground returns the response body and the first Set-Cookie value, or null with mExp set.
 * On status "ok", onPostExecute stores the session, the credentials and the active flag, then
 * broadcasts FragmentLogin.ACTION_UPDATEVIEWS; otherwise it shows the server's error text or the
 * caught exception.
 */
package com.jaltatec.wasel.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.dialogs.ProgressDialogFragment;
import com.jaltatec.wasel.fragments.FragmentLogin;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.MySSLSocketFactory;
import com.jaltatec.wasel.utils.Settings;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AuthenticationTask extends AsyncTask<String, Void, String[]> implements
		Serializable {
	private static final long serialVersionUID = 3542817991655551062L;

	public static final String PROGRESS_TEXT = "Authorization...";

	/**
	 * Positions in the array that doInBackground returns.
	 */
	public static final int RESPONSE_CONTENT_INDEX = 0;
	public static final int RESPONSE_COOKIE_INDEX = 1;
	public static final String STATUS_FIELD = "status";
	public static final String STATUS_OK = "ok";
	public static final String STATUS_ACTIVE = "active";
	public static final String STATUS_ERROR = "error";

	private ProgressDialogFragment mDialog;
	private Context ctx;
	private String mUsername;
	private String mPass;
	private String mAddress;
	private Exception mExp;

	public AuthenticationTask(Context ctx) {
		this.ctx = ctx;
		// The address is read once, when the task is built.
		mAddress = ParentServerTable.getInstance().getAddress(ctx);
	}

	@Override
	protected void onPreExecute() {
		// ctx must be an Activity, or this cast throws.
		mDialog = ApplicationManager.showProgressDialog((Activity) ctx, ctx.getString(R.string.progress_dialog_authorized),
				this);
		ApplicationManager.removePassword(ctx);
		ApplicationManager.removeSessionID(ctx);
		ApplicationManager.removeUsername(ctx);
		ApplicationManager.setUserActive(ctx, false);
	}

	@Override
	protected String[] doInBackground(String... params) {
		String[] result = null;
		// With no connection, no request is made and the result stays null.
		if (!ApplicationManager.checkInternet(ctx)) {
			mExp = new IllegalStateException(
					ctx.getString(R.string.error_no_internet_connection));
		} else {
			mUsername = params[0];
			mPass = params[1];
            // Formatting happens twice: the server address fills the template first, then the
            // encoded name and password fill the placeholders of the appended auth part.
            String pattern = String.format(Locale.getDefault(), Settings.getUrlTemplate(), mAddress)
                    + Settings.getUrlAuth();
			try {
				String url = String.format(Locale.UK, pattern,
						URLEncoder.encode(mUsername, "UTF-8"),
						URLEncoder.encode(mPass, "UTF-8"));
				result = new String[2];
				HttpResponse response = authorize(url);
				result[RESPONSE_CONTENT_INDEX] = EntityUtils.toString(
						response.getEntity(), "utf8");
				// The cookie slot stays null when the response sets no cookie.
				Header[] headers = response.getHeaders("Set-Cookie");
				if (headers.length > 0) {
					result[RESPONSE_COOKIE_INDEX] = headers[0].getValue();
				}
			} catch (Exception e) {
				// Any failure, in encoding or the request, is kept for onPostExecute, and the
				// partial result is dropped.
				mExp = e;
				result = null;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(String[] result) {
		mDialog.dismiss();
		if (result != null) {
			try {
				// With status "ok", the "active" field must also be present, or getBoolean throws
				// and the exception is shown.
				JSONObject json = new JSONObject(result[RESPONSE_CONTENT_INDEX]);
				if (json.has(STATUS_FIELD)
						&& json.getString(STATUS_FIELD).equals(STATUS_OK)) {
					ApplicationManager.setSessionID(ctx, result[RESPONSE_COOKIE_INDEX]);
					ApplicationManager.setPassword(ctx, mPass);
					ApplicationManager.setUsername(ctx, mUsername);
					boolean isUserActive = json.getBoolean(STATUS_ACTIVE);
					ApplicationManager.setUserActive(ctx, isUserActive);
					Intent intent = new Intent(FragmentLogin.ACTION_UPDATEVIEWS);
					ctx.sendBroadcast(intent);
					mDialog.dismiss();
				} else {
					// A reply that is not ok and has no error field shows nothing.
					if (json.has(STATUS_ERROR)) {
						mDialog.dismiss();
						ApplicationManager.showAlertDialog(ctx, "Error!",
								json.getString(STATUS_ERROR));
					}
				}
			} catch (Exception e) {
				mExp = e;
			}
		}
		// Reached both for failures kept in doInBackground and for parse failures above.
		if (mExp != null) {
			ApplicationManager.showAlertDialog(ctx, mExp.getClass()
					.getSimpleName(), mExp.getMessage());
			mExp.printStackTrace();
		}
	}

	private HttpResponse authorize(String url) throws ClientProtocolException,
			IOException, URISyntaxException, IllegalArgumentException {
		HttpClient client = new DefaultHttpClient();
		// The encoded credentials after '?' are sent as the form body, not in the address
		int query = url.indexOf('?');
		// Example: for a url of the form base?u=a&p=b, the request goes to base with body u=a&p=b;
		// with no '?', indexOf gives -1, substring throws, and doInBackground keeps the exception.
		URI uri = URI.create(url.substring(0, query));
		HttpPost post = new HttpPost(uri);
		StringEntity form = new StringEntity(url.substring(query + 1));
		form.setContentType("application/x-www-form-urlencoded");
		post.setEntity(form);
		return MySSLSocketFactory.sslClient(client).execute(post);
	}

	/**
	 * Returns the last kept failure, or null when there was none.
	 */
	public Exception getmExp() {
		return mExp;
	}

}
