package com.jaltatec.wasel.ui.home.more.limit;

import com.jaltatec.wasel.ui.home.BaseFragment;

/**
 * The premium-only screen; HomeActivity shows this limit as MergedLimitFragment.
 */
public class PremiumServerScreen extends BaseFragment {
}
