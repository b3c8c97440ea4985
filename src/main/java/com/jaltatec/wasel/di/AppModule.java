/*
 * Supplies Dagger with the context App passes in, and with one Otto Bus for the whole app because
 * that provider is scoped to Singleton.
 */
package com.jaltatec.wasel.di;

import android.content.Context;

import com.squareup.otto.Bus;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class AppModule {
    private final Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    @Provides
    Context provideContext() {
        return context;
    }

    @Provides
    @Singleton
    Bus provideBus() {
        return new Bus();
    }
}
