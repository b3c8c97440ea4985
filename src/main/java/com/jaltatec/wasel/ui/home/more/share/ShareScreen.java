package com.jaltatec.wasel.ui.home.more.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.jaltatec.wasel.R;

/**
 * Offers to share the app. It shows itself when built; the close callback runs when it is
 * dismissed.
 */
public class ShareScreen extends AlertDialog {
    private Runnable closeCallback;

    public ShareScreen(Context context) {
        super(context);
        setTitle(R.string.share_title);
        setMessage(context.getString(R.string.share_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.share_now), (dialog, which) -> context.startActivity(
                Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text)), null)));
        setOnDismissListener(dialog -> {
            if (closeCallback != null) closeCallback.run();
        });
        show();
    }

    public void setCloseCallback(Runnable closeCallback) {
        this.closeCallback = closeCallback;
    }
}
