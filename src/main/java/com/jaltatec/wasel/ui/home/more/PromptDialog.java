/*
 * A base for one-button dialogs whose button starts the given Intent; the constructor configures
 * and shows the dialog at once, so subclasses only pass resources and an Intent.
 */
package com.jaltatec.wasel.ui.home.more;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

/**
 * A dialog with one action. It shows itself when built; the close callback runs when it is
 * dismissed.
 */
public abstract class PromptDialog extends AlertDialog {
    private Runnable closeCallback;

    protected PromptDialog(Context context, int title, int message, int button, Intent action) {
        super(context);
        setTitle(title);
        setMessage(context.getString(message));
        setButton(BUTTON_POSITIVE, context.getString(button), (dialog, which) -> context.startActivity(action));
        // The field is read at dismissal, so a callback set after show() still runs; with none
        // set, dismissal does nothing more.
        setOnDismissListener(dialog -> {
            if (closeCallback != null) closeCallback.run();
        });
        show();
    }

    public void setCloseCallback(Runnable closeCallback) {
        this.closeCallback = closeCallback;
    }
}
