/*
 * Its ordinal crosses intents, so reordering or inserting constants changes the number sent.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * How AudioService plays a track. The app has one kind, sent as its ordinal (0) in the
 * PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
