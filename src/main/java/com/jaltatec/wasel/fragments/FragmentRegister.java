/*
 * Collects an email, a password and its confirmation, checks them locally, and posts them with the
 * locale's country code to the registration endpoint of the server whose address ParentServerTable
 * supplies. The inner RegistrationTask runs the HTTP POST off the main thread. It hands a 201
 * status to onRegistrationSuccess and any other result to onRegistrationFailed. On success the
 * resend-activation button is disabled and its re-enable alarm set. Once the user confirms the
 * dialog, FragmentLogin is opened with arguments that make it sign in immediately with the same
 * credentials.
 */
package com.jaltatec.wasel.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatec.wasel.ui.home.BaseFragment;
import com.jaltatec.wasel.ui.home.HomeInterface;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.utils.AlarmHelper;
import com.jaltatec.wasel.utils.ApplicationManager;
import com.jaltatec.wasel.utils.DialogHelper;
import com.jaltatec.wasel.utils.Settings;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRegister extends BaseFragment implements View.OnClickListener {

    /**
     * Tag used when FragmentLogin opens this screen and in this class's log output.
     */
    public static final String tag = FragmentRegister.class.getSimpleName();
    private static final String EMAIL_REGEX = "[\\w\\.]+@\\w[\\.?\\w]+\\.[a-zA-Z]{2,}"; // valid form: [word-symbol-Spereater_.].@[symbol.word][.][word].[letter_2+]
    /**
     * Checked with matches, so the whole text must fit: "abc_12" passes, "abc12" is one character
     * short, and "abc-123" fails on the hyphen.
     */
    private static final String PASSWORD_REGEX = "[a-zA-Z0-9_]{6,}"; // '_' Symbol included only
    private static final String ERROR_INVALID_EMAIL = "invalid";
    /**
     * Form field names of the registration POST built in doInBackground.
     */
    private static final String HTTP_KEY_EMAIL = "email";
    private static final String HTTP_KEY_PASSWORD = "password";
    private static final String HTTP_KEY_COUNTRY = "country";

    private EditText txtLogin;
    private EditText txtPassword;
    private EditText txtConfirmPassword;

    /**
     * The hint label renders its HTML text and routes clicks to onClick, which opens the
     * registration web page.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        View view = inflater.inflate(R.layout.fragment_registration, container, false);
        txtLogin = (EditText) view.findViewById(R.id.txt_register_email);
        txtPassword = (EditText) view.findViewById(R.id.txt_register_password);
        txtConfirmPassword = (EditText) view.findViewById(R.id.txt_confirm_password);
        view.findViewById(R.id.btn_register).setOnClickListener(this);

        String registrationHintText = getString(R.string.lbl_alternate_registering);
        TextView registrationHintView = (TextView) view.findViewById(R.id.lbl_registration_hint);
        registrationHintView.setOnClickListener(this);
        registrationHintView.setText(Html.fromHtml(registrationHintText));

        return view;
    }

    @Override
    public void onClick(View v) {
        int clickedViewId = v.getId();
        if (clickedViewId == R.id.btn_register){
            onRegisterRequest();
        } else if (clickedViewId == R.id.lbl_registration_hint) {
            showRegistrationWebPage();
        }
    }
    private void showRegistrationWebPage() {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Settings.getUrlRegistration()));
            startActivity(intent);
        } catch (Throwable e) {
            Toast.makeText( getActivity(), R.string.message_no_browser_available, Toast.LENGTH_LONG).show();
        }
    }

    private void onRegisterRequest() {
        if (validateForm()) {
            collectParamsAndSendRegRequest();
        }
    }

    /**
     * Validates registration form.<br>
     * - valid e-mail pattern.<br>
     * - password - minimum 6 symbols including letters, numbers and '_'.<br>
     * - entered passwords should match.<br>
     * @return {@code true} - validation passed, {@code false} - validation failed.
     */
    private boolean validateForm() {
        // Checks run in order and stop at the first failure, so only one toast appears; a bad
        // email hides any password problem.
        boolean valid = false;

        final String email = txtLogin.getText().toString();
        final String pass = txtPassword.getText().toString();
        final String passConfirm = txtConfirmPassword.getText().toString();

        if (!email.matches(EMAIL_REGEX)) {
            Toast.makeText(getActivity(), R.string.message_invalid_email, Toast.LENGTH_SHORT).show();
        } else if (!pass.matches(PASSWORD_REGEX)) {
            Toast.makeText(getActivity(), R.string.message_invalid_password, Toast.LENGTH_SHORT).show();
        } else if (!pass.equals(passConfirm)){
            Toast.makeText(getActivity(), R.string.message_passwords_should_match, Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    private void collectParamsAndSendRegRequest() {
        final String email = txtLogin.getText().toString();
        final String pass = txtPassword.getText().toString();
        // Country code of the current resource locale, such as "US" for en_US; it can be empty
        // when the locale has no country.
        final String country = getResources().getConfiguration().locale.getCountry();
        new RegistrationTask(email, pass, country,getActivity()).execute();
    }

    /**
     * Called on the main thread from onPostExecute, and does nothing if the fragment has detached.
     * The resend flag is switched off and its alarm set here, in the same way as
     * FragmentLogin.resendActivationEmail.
     */
    private void onRegistrationSuccess(final String email, final String password){
        Activity activity = getActivity();
        if (activity != null) {
            ApplicationManager.setResendEmailButtonActive(activity, false);
            AlarmHelper.setAlarmToEnableResendEmailButton(activity);
            Dialog dialog = DialogHelper.createMessageDialog(activity, R.string.dialog_title_message, R.string.message_user_registered_successfully, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeSelfAndStartAuth(email, password);
                }
            });
            dialog.show();
        }
    }

    private void onRegistrationFailed(String response){
        // A null body, as after an IOException, becomes "". JSONObject then throws and the cause
        // stays empty.
        if (response == null){
            response = "";
        }
        Activity activity = getActivity();
        if (activity != null) {
            String errorCause = "";
            try {
                JSONObject json = new JSONObject(response);
                // Only the "email" key is read. The value "invalid" maps to the invalid-email
                // text, and any other value, such as "taken", maps to the duplicate-email text.
                // The cause is then formatted into the general failure message.
                if (json.has("email")) {
                    errorCause = getString(json.getString("email").equals("invalid") ? R.string.message_invalid_email : R.string.message_duplicate_email);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String fullErrorMessage = activity.getString(R.string.message_user_registration_failed, errorCause);
            Toast.makeText(activity, fullErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a plain FragmentLogin without auto sign-in arguments.
     */
    public void removeSelf() {
        getHome().openScreen(new FragmentLogin(), FragmentLogin.class.getSimpleName(), HomeInterface.Options.ofReplace(false));
    }

    /**
     * The keys match those read by FragmentLogin.checkIsAutoLoginExpected, which starts
     * AuthenticationTask when the new fragment's onStart finds no stored username.
     */
    private void removeSelfAndStartAuth(String username, String pass){
        Bundle args = new Bundle();
        args.putBoolean(FragmentLogin.ARG_LOGIN_IMMEDIATE, true);
        args.putString(FragmentLogin.ARG_USER_LOGIN, username);
        args.putString(FragmentLogin.ARG_USER_PASS, pass);
        FragmentLogin fragment = new FragmentLogin();
        fragment.setArguments(args);
        getHome().openScreen(fragment, FragmentLogin.class.getSimpleName(), HomeInterface.Options.ofReplace(false));
    }

    private class RegistrationTask extends AsyncTask<Void, Void, Void> {
        /**
         * The progress dialog is held weakly and dismissed only if it can still be reached.
         */
        private WeakReference<ProgressDialog> pDialog;
        private String login, password, country, mAddress;
        /**
         * Stays 0 if the request throws, and onPostExecute then treats it as a failure.
         */
        private int responseCode;
        private String responseString;

        public RegistrationTask(String login, String password, String country,Context context) {
            super();
            this.login = login;
            this.password = password;
            this.country = country;
            // The server address is looked up in the constructor, on the calling thread, not in
            // doInBackground.
            mAddress=ParentServerTable.getInstance().getAddress(context);
        }

        @Override
        protected void onPreExecute() {
            // Needs the fragment to be attached when execute() is called; the task is started from
            // a button click.
            Context ctx = getActivity();
            ProgressDialog dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx.getString(R.string.lbl_registration));
            dialog.show();
            pDialog = new WeakReference<ProgressDialog>(dialog);
        }

        @Override
        protected Void doInBackground(Void... params) {
            final List<NameValuePair> registerParams = new ArrayList<NameValuePair>();
            registerParams.add(new BasicNameValuePair(HTTP_KEY_EMAIL, login));
            registerParams.add(new BasicNameValuePair(HTTP_KEY_PASSWORD, password));
            registerParams.add(new BasicNameValuePair(HTTP_KEY_COUNTRY, country));
            try {
                // The URL template is formatted with the server address, then the registration
                // path is appended.
                final String url = String.format(Locale.getDefault(),Settings.getUrlTemplate(), mAddress)+ Settings.getUrlRegisterNewProfile();
                Log.i(FragmentRegister.tag, url);
                HttpPost request = new HttpPost(url);
                request.setEntity(new UrlEncodedFormEntity(registerParams));
                HttpResponse response = new DefaultHttpClient().execute(request);
                responseCode = response.getStatusLine().getStatusCode();
                Log.i(FragmentRegister.tag, "Response code - " + responseCode);
                // The body is read as UTF-8 whatever the status, so error bodies reach
                // onRegistrationFailed.
                responseString = EntityUtils.toString(response.getEntity(), "utf8");
                Log.i(FragmentRegister.tag, "Response string - " + responseString);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (pDialog != null && pDialog.get() != null) {
                pDialog.get().dismiss();
            }
            // Only 201 Created counts as success; any other code, including 200, takes the failure
            // path.
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                onRegistrationSuccess(login, password);
            } else {
                onRegistrationFailed(responseString);
            }
        }
    }

}
