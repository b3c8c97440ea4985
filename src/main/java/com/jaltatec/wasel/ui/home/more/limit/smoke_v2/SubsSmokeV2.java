/*
 * Reuses the limit screen and its subscribe button but picks the message from a boolean argument
 * instead of a LimitType, so the enum lookup of MergedLimitFragment is never used here.
 */
package com.jaltatec.wasel.ui.home.more.limit.smoke_v2;

import android.os.Bundle;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.more.limit.merged.MergedLimitFragment;

/**
 * The offer to subscribe, also shown when a connection attempt failed.
 */
public class SubsSmokeV2 extends MergedLimitFragment {
    private static final String ARG_CANCEL_TRY = "cancel_try";

    public static SubsSmokeV2 newInstance(boolean isCancelTry) {
        SubsSmokeV2 fragment = new SubsSmokeV2();
        Bundle args = new Bundle();
        args.putBoolean(ARG_CANCEL_TRY, isCancelTry);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getMessage() {
        // true selects subs_smoke_cancel_try_message, false subs_smoke_message.
        return getArguments().getBoolean(ARG_CANCEL_TRY) ? R.string.subs_smoke_cancel_try_message : R.string.subs_smoke_message;
    }
}
