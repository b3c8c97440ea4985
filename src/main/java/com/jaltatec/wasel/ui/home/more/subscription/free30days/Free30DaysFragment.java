/*
 * Shows the ACCESS_30_DAYS_FREE plan with its currency code and introductory local price from the
 * home screen, and a button that buys that same plan through buyAccess.
 */
package com.jaltatec.wasel.ui.home.more.subscription.free30days;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.BaseFragment;
import com.jaltatec.wasel.ui.home.HomeInterface;
import com.jaltatec.wasel.utils.Pricing;

/**
 * The trial plan at its introductory price.
 */
public class Free30DaysFragment extends BaseFragment {
    public static Free30DaysFragment newInstance() {
        return new Free30DaysFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_free30days, container, false);
        // The price here comes from getIntroductoryLocalCurrencyPrice while SubscriptionFragment
        // lists the same plan with getLocalCurrencyPrice, so the two screens can show different
        // prices for it.
        HomeInterface home = getHome();
        ((TextView) view.findViewById(R.id.tvTrialPrice)).setText(getString(R.string.trial_offer,
                home.getCurrencyCode(Pricing.ACCESS_30_DAYS_FREE), home.getIntroductoryLocalCurrencyPrice(Pricing.ACCESS_30_DAYS_FREE)));
        view.findViewById(R.id.btnBuyTrial).setOnClickListener(v -> home.buyAccess(Pricing.ACCESS_30_DAYS_FREE));
        return view;
    }
}
