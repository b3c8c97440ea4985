package com.jaltatec.wasel.ui.home.more.limit;

import com.jaltatec.wasel.ui.home.BaseFragment;

/**
 * The daily-time screen; HomeActivity shows this limit as MergedLimitFragment.
 */
public class TimeLimitScreen extends BaseFragment {
}
