/*
 * Reuses FragmentSettings as the settings tab and marks it top level through isTopLevel.
 */
package com.jaltatec.wasel.ui.home.settings;

import com.jaltatec.wasel.fragments.FragmentSettings;

/**
 * The settings tab.
 */
public class SettingsFragment extends FragmentSettings {
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public boolean isTopLevel() {
        return true;
    }
}
