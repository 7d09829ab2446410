package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * Base for dashboard screens, the app's top level.
 */
public abstract class DashboardActivity extends AndromoActivity
{
}
