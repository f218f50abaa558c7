/*
 * Sets up the application process: installs MultiDex once the base context is attached. In
 * onCreate it stores the application context and resources in static fields, then initializes
 * PrimaryManager, StartupInitializer and SecondaryManager in that order.
 */
package com.garvevo.chtrasschilat;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
    private RefWatcher watcher;
    private static Context       context;
    private static Resources     resources;

    /**
     * Returns null until onCreate has run, because the field is only set there.
     */
    static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        watcher = RefWatcher.DISABLED;
        resources = getResources();
        context = getApplicationContext();

        // Touching the singletons forces their initialization
        PrimaryManager primary1 = PrimaryManager.Holder.INSTANCE;
        PrimaryManager primary2 = PrimaryManager.Holder.INSTANCE;
        PrimaryManager primary3 = PrimaryManager.Holder.INSTANCE;
        PrimaryManager primary4 = PrimaryManager.Holder.INSTANCE;
        StartupInitializer.initialize();
        SecondaryManager secondary1 = SecondaryManager.Holder.INSTANCE;
        SecondaryManager secondary2 = SecondaryManager.Holder.INSTANCE;
    }
}
