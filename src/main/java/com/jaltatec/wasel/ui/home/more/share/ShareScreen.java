/*
 * A prompt whose button opens the system chooser for sending the share_text string as plain text;
 * the null title leaves the chooser's default heading.
 */
package com.jaltatec.wasel.ui.home.more.share;

import android.content.Context;
import android.content.Intent;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.more.PromptDialog;

/**
 * Offers to share the app.
 */
public class ShareScreen extends PromptDialog {
    public ShareScreen(Context context) {
        super(context, R.string.share_title, R.string.share_message, R.string.share_now, Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text)), null));
    }
}
