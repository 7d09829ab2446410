/*
 * States of a playlist's load, expand and save work. Because the names are stored and broadcast,
 * renaming a constant changes what is stored and sent.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * What a playlist manager is doing or last did; stored by name in its preferences and sent by
 * name in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, SAVED, FRESH, STALE, NOT_FOUND,
    ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING, EXPANDED
}
