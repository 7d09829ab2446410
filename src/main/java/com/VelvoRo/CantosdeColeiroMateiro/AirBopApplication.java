package com.VelvoRo.CantosdeColeiroMateiro;

import android.app.Application;

/**
 * Stand-in for the push-notification application base. The push service behind it is not
 * rebuilt here; this is a plain Application.
 */
public class AirBopApplication extends Application
{
}
