/*
 * Account screen built on FragmentLogin, whose back behaviour comes from its arguments. When the
 * login views switch to the signed-in state, it tells ConsumedPurchaseProvider, whose observer can
 * then report a purchase parked before sign-in.
 */
package com.jaltatec.wasel.ui.home.account;

import android.os.Bundle;

import com.jaltatec.wasel.fragments.FragmentLogin;

/**
 * The account screen. Signing in hands a purchase parked in ConsumedPurchaseProvider on to the
 * window.
 */
public class AccountFlowFragment extends FragmentLogin {
    private static final String ARG_CAN_GO_BACK = "can_go_back";

    /**
     * @param page      the flow's first page; this flow has one page, sign-in
     * @param canGoBack false locks the screen against back, as for a purchase that needs an account
     */
    public static AccountFlowFragment newInstance(int page, boolean canGoBack) {
        AccountFlowFragment fragment = new AccountFlowFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_CAN_GO_BACK, canGoBack);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean canGoBack() {
        // Read from the arguments, so the choice survives re-creation by the system.
        return getArguments().getBoolean(ARG_CAN_GO_BACK);
    }

    @Override
    public void setAuthUserViews() {
        super.setAuthUserViews();
        // super runs first, so the signed-in views are in place before the observer reacts.
        ConsumedPurchaseProvider.getInstance().notifyChanged();
    }
}
