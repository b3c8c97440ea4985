/*
 * Dagger component for activity-lived objects. It injects HomeActivity and ConnectionFragment with
 * the Bus and NetworkManager that AppComponent exposes.
 */
package com.jaltatec.wasel.di;

import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;

import dagger.Component;

@ActivityScope
@Component(dependencies = AppComponent.class)
public interface ActivityComponent {
    void inject(HomeActivity activity);

    void inject(ConnectionFragment fragment);
}
