/*
 * Keeps one application-wide object graph and tracks an activity for code that has none of its
 * own. onCreate stores the instance and builds the Dagger component before any activity exists,
 * then registers itself for lifecycle callbacks, of which only creation and destruction are used.
 * getInstance and getAppContext rely on onCreate having run, and getCurrentActivity falls back to
 * the application itself.
 */
package com.jaltatec.wasel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.jaltatec.wasel.di.AppComponent;
import com.jaltatec.wasel.di.AppModule;
import com.jaltatec.wasel.di.DaggerAppComponent;

/**
 * Holds the app-wide Dagger component and the activity in front, which tasks started from
 * app-wide code need for their dialogs.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {
    private static App instance;
    private AppComponent component;
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        component = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
        registerActivityLifecycleCallbacks(this);
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public AppComponent component() {
        return component;
    }

    /**
     * The last created activity that is not destroyed yet, or the application when there is none.
     */
    public Context getCurrentActivity() {
        return currentActivity != null ? currentActivity : this;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the tracked one. If A is created, then B,
        // and then B is destroyed, the field becomes null although A lives, and getCurrentActivity
        // returns the application until another activity is created.
        if (currentActivity == activity) currentActivity = null;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
