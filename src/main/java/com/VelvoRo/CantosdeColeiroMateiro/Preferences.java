/*
 * App-wide preferences singleton. The JVM initialises the holder class only on first access, so
 * INSTANCE is made then.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * App-wide preferences, one instance held by {@link PreferencesHolder}.
 */
public class Preferences
{
    private Preferences()
    {
    }

    static class PreferencesHolder
    {
        static final Preferences INSTANCE = new Preferences();
    }
}
