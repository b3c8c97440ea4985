/*
 * A prompt whose button opens the app's Play Store page, built from the running package name so
 * the link follows the installed application id.
 */
package com.jaltatec.wasel.ui.home.more.rate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.more.PromptDialog;

/**
 * Asks the user to rate the app on its store page.
 */
public class RateScreen extends PromptDialog {
    public RateScreen(Context context) {
        super(context, R.string.rate_title, R.string.rate_message, R.string.rate_now, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
    }
}
