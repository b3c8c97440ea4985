/*
 * Application-wide Dagger component built in App.onCreate. Its Bus and NetworkManager are
 * singletons that dependent components reach.
 */
package com.jaltatec.wasel.di;

import com.jaltatec.wasel.managers.NetworkManager;
import com.squareup.otto.Bus;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {
    Bus bus();

    NetworkManager networkManager();
}
