/*
 * Shows a progress dialog over a running AsyncTask; cancelling the dialog cancels the task.
 * dismiss tolerates a fragment that is not attached or whose state is saved. Only the message goes
 * into the arguments, so after the system re-creates the fragment the task field is null and
 * cancelling no longer reaches the task.
 */
package com.jaltatec.wasel.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * A progress dialog for a running task; cancelling it cancels the task. The task is kept in a
 * field, not in the arguments, because it cannot be saved with the state.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";
    private AsyncTask<?, ?, ?> task;

    public static ProgressDialogFragment newInstance(String message, AsyncTask<?, ?, ?> task) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        fragment.task = task;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // cancel(true) also interrupts the task's background thread. The null check covers a
        // fragment re-created by the system.
        if (task != null) task.cancel(true);
    }

    /**
     * Safe to call more than once, and after the state was saved.
     */
    @Override
    public void dismiss() {
        if (getFragmentManager() != null) dismissAllowingStateLoss();
    }
}
