/*
 * Keeps the single Config, created when ConfigHolder is first loaded.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * App-wide configuration, one instance held by {@link ConfigHolder}.
 */
public class Config
{
    private Config()
    {
    }

    static class ConfigHolder
    {
        static final Config INSTANCE = new Config();
    }
}
