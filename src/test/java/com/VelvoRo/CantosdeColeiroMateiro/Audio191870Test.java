/*
 * Runs every Audio191869Test test on the Audio191870 screen by pointing the three resource hooks
 * at its title and arrays. The manager prefix follows from the class.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * The jobs of Audio191869Test, run on Audio191870, which differs in code but not in behaviour.
 */
public class Audio191870Test extends Audio191869Test {
    @Override
    int title() {
        return R.string.Audio191870_activity_title;
    }

    @Override
    int tracks() {
        return R.array.Audio191870_track_titles;
    }

    @Override
    int descriptions() {
        return R.array.Audio191870_track_descriptions;
    }
}
