/*
 * Reports a purchase to the backend's verify address and handles the reply on the main thread.
 * doInBackground posts the given form fields and returns a Long id, an error String, the caught
 * Exception, or null. onPostExecute turns null into a generic error text and then branches on the
 * type. A Long pulls the stored purchase with that id from PurchaseTable, shows the bought plan's
 * name and marks the user active. At the end it closes a visible SubscriptionFragment and drops
 * the context, so later calls do nothing.
 */
package com.jaltatec.wasel.tasks;

import androidx.fragment.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.database.PurchaseTable;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.more.subscription.SubscriptionFragment;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.MySSLSocketFactory;
import com.jaltatec.wasel.utils.Pricing;
import com.jaltatec.wasel.utils.Settings;

import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BackendPurchaseReportTask extends
		AsyncTask<List<NameValuePair>, Void, Object> {
	public static final String tag = BackendPurchaseReportTask.class.getSimpleName();
	public static final String KEY_ITEM_ID = "id";
	public static final String KEY_PURCHASE_ID = "subscription_id";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_ORDER_ID = "order_id";
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_ERROR = "error";

	private ProgressDialog progressDialog;
	private Context context;
	/**
	 * Only a reply with this HTTP status is parsed; any other status leaves the result null.
	 */
	private final int STATUS_SUCCESS = 200;
    private String mAddress;

	public BackendPurchaseReportTask(Context context) {
		this.context = context;
		progressDialog = new ProgressDialog(context);
        // The server address is read once, when the task is built.
        mAddress = ParentServerTable.getInstance().getAddress(context);
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setMessage(context
				.getString(R.string.progress_requesting));
		progressDialog.show();
	}

	@Override
	protected Object doInBackground(List<NameValuePair>... params) {
		Object result = null;
		try {
			// The template is filled with the server address, then the verify path is appended.
			String url = String.format(Locale.getDefault(),
					Settings.getUrlTemplate(), mAddress);
			url += Settings.getUrlVerifyPurchase();
			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(params[0]));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = MySSLSocketFactory.sslClient(httpClient)
					.execute(request);
			int responseCode = response.getStatusLine().getStatusCode();
			String responseString = EntityUtils.toString(response.getEntity(),
					"utf8");
			// Example: status 200 with {"id":12} returns 12L; {"error":"x"} returns "x"; a body
			// with neither key, or status 500, returns null.
			if (responseCode == STATUS_SUCCESS) {
				JSONObject json = new JSONObject(responseString);
				Log.i(tag, json.toString());
				if (json.has(JSON_KEY_ID)) {
					result = json.getLong(JSON_KEY_ID);
				} else {
                    if (json.has(JSON_KEY_ERROR)) {
                        result = json.getString(JSON_KEY_ERROR);
                    }
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception itself is returned so that the main thread can show its message.
			result = e;
		}
		return result;
	}



	@Override
	protected void onPostExecute(Object verifyPurchaseResponse) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// context is set to null at the end, so this body runs at most once per task.
		if (context != null) {
			// null covers replies other than 200 and bodies with neither key.
			if (verifyPurchaseResponse == null) {
				verifyPurchaseResponse = context
						.getString(R.string.message_unknown_server_error);
			}
			if (verifyPurchaseResponse instanceof Long) {
				Long localStorageItemId = (Long) verifyPurchaseResponse;
				// Element 0 of the stored purchase is read as the SKU; with no matching purchase,
				// no toast is shown and the active flag stays as it was.
				String[] purchaseCache = PurchaseTable.pollPurchase(context,
						localStorageItemId);
				if (purchaseCache != null) {
					String purchaseSku = purchaseCache[0];
					Pricing pricingBought = Pricing
							.getPlanBySku(purchaseSku);
					// The plan's title resource is lower-cased in the default locale and put into
					// the success message.
					String planName = context.getString(
							pricingBought.getPlanTitle()).toLowerCase(
							Locale.getDefault());
					String successMessage = context.getString(
							R.string.message_purchase_succeed, planName);
					Toast.makeText(context, successMessage, Toast.LENGTH_SHORT)
							.show();
					ApplicationManager.setUserActive(context, true);
				}
			} else if (verifyPurchaseResponse instanceof String) {
				String errorMessage = (String) verifyPurchaseResponse;
				Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
			} else if (verifyPurchaseResponse instanceof Exception) {
				Exception e = (Exception) verifyPurchaseResponse;
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
			// Runs for every outcome, success or error.
			checkIfNeedClosePricing();
			context = null;
		}
	}

	/**
	 * Acts only when context is a HomeActivity, and finds the fragment by the tag that equals its
	 * simple class name.
	 */
	private void checkIfNeedClosePricing() {
		if (context instanceof HomeActivity) {
			FragmentManager fm = ((HomeActivity) context).getSupportFragmentManager();
			SubscriptionFragment pricingFragment = ((SubscriptionFragment) fm
					.findFragmentByTag(SubscriptionFragment.class.getSimpleName()));
			if (pricingFragment != null && pricingFragment.isVisible()) {
				pricingFragment.removeSelf();
			}
		}
	}
}
