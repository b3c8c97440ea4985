/*
 * Builds, without showing, a message dialog from string resources whose OK button calls onOk and
 * then dismisses; a null onOk only dismisses.
 */
package com.jaltatec.wasel.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {
    public static Dialog createMessageDialog(Context context, int titleRes, int messageRes, DialogInterface.OnClickListener onOk) {
        return new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, onOk)
                .create();
    }
}
