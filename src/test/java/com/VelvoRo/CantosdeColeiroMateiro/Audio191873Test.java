/*
 * Reruns every inherited Audio191872Test check against the Audio191873 screen, chosen by screen().
 */
package com.VelvoRo.CantosdeColeiroMateiro;

/**
 * The jobs of Audio191872Test, run on Audio191873, which differs in code but not in behaviour.
 */
public class Audio191873Test extends Audio191872Test {
    @Override
    String screen() {
        return "191873";
    }
}
