package com.jaltatec.wasel.ui.home.more.rate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jaltatec.wasel.R;

/**
 * Asks the user to rate the app. It shows itself when built; the close callback runs when it is
 * dismissed.
 */
public class RateScreen extends AlertDialog {
    private Runnable closeCallback;

    public RateScreen(Context context) {
        super(context);
        setTitle(R.string.rate_title);
        setMessage(context.getString(R.string.rate_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.rate_now), (dialog, which) -> context.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()))));
        setOnDismissListener(dialog -> {
            if (closeCallback != null) closeCallback.run();
        });
        show();
    }

    public void setCloseCallback(Runnable closeCallback) {
        this.closeCallback = closeCallback;
    }
}
