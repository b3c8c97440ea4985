/*
 * Builds the terms dialog this DialogFragment hosts: a title, the terms text and an OK button
 * whose null listener only lets the dialog dismiss itself.
 */
package com.jaltatec.wasel.ui.home.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.jaltatec.wasel.R;

/**
 * The terms of use.
 */
public class TermsDialogScreen extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.terms_title)
                .setMessage(R.string.terms_text)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
