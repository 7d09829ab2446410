/*
 * Application entry point that enables multidex, creates an event bus and keeps static references
 * to the app's resources and context. After that it sets up the ad loader, preferences and
 * configuration singletons.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication
{
    private Bus _bus;

    private static Resources resources = null;

    private static Context appContext = null;

    @Override
    protected void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);
        // Installing here, before onCreate, lets classes from secondary dex files load during
        // startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        _bus = new Bus();

        resources = getResources();
        appContext = getApplicationContext();

        //Initialize preferences, ad loader, and configuration
        Preferences preferences = Preferences.PreferencesHolder.INSTANCE;

        com.VelvoRo.CantosdeColeiroMateiro.AdLoader.initialize();
        com.VelvoRo.CantosdeColeiroMateiro.Config config = com.VelvoRo.CantosdeColeiroMateiro.Config.ConfigHolder.INSTANCE;
    }

}
