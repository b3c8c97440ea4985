/*
 * Shows the message for one LimitType and a subscribe button that sends the SUBSCRIPTION action to
 * the home screen. newInstance stores the enum's name in the arguments and getMessage turns it
 * back with valueOf, so the type survives the fragment being recreated; subclasses override
 * getMessage to show other text.
 */
package com.jaltatec.wasel.ui.home.more.limit.merged;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.ui.home.BaseFragment;
import com.jaltatec.wasel.ui.home.HomeInterface;

/**
 * A limit the free version reached, with a way to subscribe.
 */
public class MergedLimitFragment extends BaseFragment {
    private static final String ARG_LIMIT_TYPE = "limit_type";

    public enum LimitType {
        ACCOUNT_IS_EXPIRED(R.string.limit_account_expired),
        DAILY_TIME_IS_OVER(R.string.limit_daily_time_over),
        FOR_PREMIUM_USERS_ONLY(R.string.limit_premium_only);

        final int message;

        LimitType(int message) {
            this.message = message;
        }
    }

    public static MergedLimitFragment newInstance(LimitType limitType) {
        MergedLimitFragment fragment = new MergedLimitFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LIMIT_TYPE, limitType.name());
        fragment.setArguments(args);
        return fragment;
    }

    protected int getMessage() {
        // valueOf throws IllegalArgumentException if the stored name matches no constant, and an
        // instance not made by newInstance has no arguments to read.
        return LimitType.valueOf(getArguments().getString(ARG_LIMIT_TYPE)).message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_limit, container, false);
        ((TextView) view.findViewById(R.id.tvLimitMessage)).setText(getMessage());
        view.findViewById(R.id.btnSubscribe).setOnClickListener(v -> getHome().onAction(HomeInterface.Action.SUBSCRIPTION));
        return view;
    }
}
