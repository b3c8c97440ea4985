/*
 * Contract between HomeActivity and its screens. Through it, screens pass up user actions as
 * Action values, open dialogs and other screens, toggle the bars and reach billing, and setCurrent
 * lets the host track which screen is showing.
 */
package com.jaltatec.wasel.ui.home;

import androidx.fragment.app.DialogFragment;

import com.jaltatec.wasel.utils.Pricing;

/**
 * What the screens may ask of the window that hosts them.
 */
public interface HomeInterface {

    enum Action {
        BACK, TIME_END, PROXY_APPS, PREMIUM_SERVER, SUBSCRIPTION, FREE_30_DAYS, ADS, ADS_CANCEL,
        REWARDED_ADS, SUPPORT, SHARE, RATE_US, ACCOUNT, ACCOUNT_FROM_DIALOG, SETTINGS,
        ACCOUNT_IS_EXPIRED, SUBS_SMOKE_V2, TERMS
    }

    /**
     * How a screen is opened: replace shows it without a back stack entry, otherwise
     * addToBackStack decides whether back returns to the screen before it; updateTab selects the
     * tab that belongs to the screen, or none.
     */
    class Options {
        final boolean replace;
        final boolean updateTab;
        final boolean addToBackStack;

        private Options(boolean replace, boolean updateTab, boolean addToBackStack) {
            this.replace = replace;
            this.updateTab = updateTab;
            this.addToBackStack = addToBackStack;
        }

        public static Options of(boolean replace, boolean updateTab, boolean addToBackStack) {
            return new Options(replace, updateTab, addToBackStack);
        }

        /**
         * Tabs replace the screen and select their tab; other screens stack over it.
         */
        public static Options ofReplace(boolean replace) {
            // ofReplace(true) replaces the screen, updates the tab and skips the back stack.
            // ofReplace(false) stacks the screen, keeps the tab and adds a back stack entry.
            return new Options(replace, replace, !replace);
        }
    }

    /**
     * The one entry point for every user action a screen passes up, named by the Action enum.
     */
    void onAction(Action action);

    void openDialog(DialogFragment dialogFragment, String tag);

    void updateNavigationVisibility(boolean isVisible);

    void setCurrent(BaseFragment fragment);

    void openScreen(BaseFragment fragment, String name, Options options);

    void restorePurchases();

    void setStatusBarColor(int color);

    void updateNoAdsTime();

    void buyAccess(Pricing pricing);

    String getCurrencyCode(Pricing pricing);

    float getLocalCurrencyPrice(Pricing pricing);

    float getIntroductoryLocalCurrencyPrice(Pricing pricing);
}
