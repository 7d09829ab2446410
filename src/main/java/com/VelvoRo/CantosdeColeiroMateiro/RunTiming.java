/*
 * Names the moments, relative to the interstitial, at which a showWithCallback callback may run.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * When InterstitialHelperBase runs the callback given to showWithCallback.
 */
public enum RunTiming
{
    RUN_BEFORE_SHOWING,
    RUN_AFTER_SHOWING,
    RUN_ON_CLOSED,
    RUN_ON_CLOSED_OR_FAILED
}
