/*
 * Base for the screens that HomeActivity hosts. On each resume a screen registers itself with the
 * host as the current one. The overridable flags default to showing both bars, an active profile,
 * not being top-level, and allowing back.
 */
package com.jaltatec.wasel.ui.home;

import androidx.fragment.app.Fragment;

/**
 * A screen of HomeActivity. It reports itself as the current screen when it shows, and its flags
 * tell the window which bars to show and what back does.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        // The check lets the fragment sit in a host that is not a HomeInterface.
        if (getActivity() instanceof HomeInterface) {
            ((HomeInterface) getActivity()).setCurrent(this);
        }
    }

    protected HomeInterface getHome() {
        return (HomeInterface) getActivity();
    }

    public void onMainButtonPressed() {
    }

    public boolean hasBottomBar() {
        return true;
    }

    public boolean hasToolbar() {
        return true;
    }

    public boolean isProfileActive() {
        return true;
    }

    /**
     * Top-level screens are the tabs: back on them closes the window.
     */
    public boolean isTopLevel() {
        return false;
    }

    public boolean canGoBack() {
        return true;
    }
}
