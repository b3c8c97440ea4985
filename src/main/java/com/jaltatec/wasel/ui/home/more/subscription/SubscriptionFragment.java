/*
 * Builds one row per entry of PLANS, in that order, each with its title, a price formatted from
 * the home screen's currency code and local price, and a buy button that passes that Pricing to
 * buyAccess. A separate button asks the home screen to restore purchases, and removeSelf pops the
 * back stack to leave the screen.
 */
package com.jaltatec.wasel.ui.home.more.subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.BaseFragment;
import com.jaltatec.wasel.ui.home.HomeInterface;
import com.jaltatec.wasel.utils.Pricing;

/**
 * The plans the store is asked for, each with its price and a buy button.
 */
public class SubscriptionFragment extends BaseFragment {
    private static final Pricing[] PLANS = {Pricing.ACCESS_30_DAYS_FREE, Pricing.ACCESS_MONTH_1,
            Pricing.ACCESS_MONTH_6, Pricing.ACCESS_MONTH_12};

    public static SubscriptionFragment newInstance() {
        return new SubscriptionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);
        LinearLayout plans = view.findViewById(R.id.plans);
        // Fetched once and captured by every click listener, so the listeners call the home the
        // fragment had when its view was built.
        HomeInterface home = getHome();
        for (Pricing pricing : PLANS) {
            View row = inflater.inflate(R.layout.item_plan, plans, false);
            ((TextView) row.findViewById(R.id.tvPlanTitle)).setText(pricing.getPlanTitle());
            ((TextView) row.findViewById(R.id.tvPlanPrice)).setText(getString(R.string.pattern_price,
                    home.getCurrencyCode(pricing), home.getLocalCurrencyPrice(pricing)));
            row.findViewById(R.id.btnBuy).setOnClickListener(v -> home.buyAccess(pricing));
            plans.addView(row);
        }
        view.findViewById(R.id.btnRestore).setOnClickListener(v -> home.restorePurchases());
        return view;
    }

    /**
     * Closes the screen, as after a verified purchase.
     */
    public void removeSelf() {
        // Pops the newest back stack entry of the parent manager, which closes this screen only
        // while it is that entry.
        getParentFragmentManager().popBackStack();
    }
}
