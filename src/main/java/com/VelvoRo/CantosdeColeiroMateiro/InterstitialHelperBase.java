package com.VelvoRo.CantosdeColeiroMateiro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Base class for showing interstitial ads.
 */

public abstract class InterstitialHelperBase {
    static boolean audioWasPlaying;
    // audio item captured from the first "Paused" broadcast after pendingItemCapture was set
    static AudioItem currentAudioItem;
    static boolean pendingItemCapture;
    static Context appContext;
    private static AudioServiceReceiver audioReceiver;
    private Runnable pendingCallback;
    boolean adsEnabled = true;

    static void registerAudioReceiver(Context context) {
        // Registers at most once, since the receiver is static and shared; later calls do nothing
        // until unregisterAudioReceiver clears it.
        if (audioReceiver == null) {
            IntentFilter stateChangedFilter = new IntentFilter(
                    "com.VelvoRo.CantosdeColeiroMateiro.broadcast.STATE_CHANGED");
            stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // From Android 13 (TIRAMISU) RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(audioReceiver, stateChangedFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(audioReceiver, stateChangedFilter);
            }
        }
    }

    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    private void runPendingCallback() {
        if (pendingCallback != null) {
            pendingCallback.run();
            // Cleared after running so each callback runs at most once across the before, after,
            // closed and failed paths.
            pendingCallback = null;
        }
    }

    /** Returns the callback timing. */
    protected abstract RunTiming getCallbackTiming();

    /** Returns whether an ad can be shown. */
    protected abstract boolean canShow(Activity activity);

    /**
     * Shows an interstitial ad given an activity. If a callback is provided, it will be
     * run according to the timing desired by the concrete subclasses (either before showing,
     * after showing, on closing or on failing).
     *
     * @param activity Activity to show the ad on.
     * @param callback Callback to run according to the subclass-specific timing. It is also
     *                 run right away if the ad could not be shown.
     * @return whether the ad was successfully shown.
     */
    public final boolean showWithCallback(Activity activity, final Runnable callback) {
        // One pending slot per instance: a second call before the ad closes replaces the earlier
        // callback, which then never runs.
        pendingCallback = callback;
        if (getCallbackTiming() == RunTiming.RUN_BEFORE_SHOWING) {
            runPendingCallback();
            AdLoader.onInterstitialFinished();
        }

        boolean result = show(activity);

        // If the show fails, the callback runs now whatever the timing, as the showWithCallback
        // doc promises.
        if (!result || getCallbackTiming() == RunTiming.RUN_AFTER_SHOWING) {
            runPendingCallback();
            AdLoader.onInterstitialFinished();
        }

        return result;
    }

    /** Returns whether an ad is loaded and ready to be shown. */
    protected abstract boolean isLoaded();

    /** Actually shows the ad. */
    protected abstract boolean show(Activity activity);

    /** Hook for subclasses; does nothing by default. */
    protected void prepare(Activity activity) {}

    protected final void onAdClosed() {
        if (getCallbackTiming() == RunTiming.RUN_ON_CLOSED
                || getCallbackTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingCallback();
        }
        // AdLoader is told on every close; the callback runs only for the two closed timings.
        AdLoader.onInterstitialFinished();
    }

    protected final void onAdFailed() {
        // With RUN_ON_CLOSED a failure leaves the callback pending until the next showWithCallback
        // replaces it.
        if (getCallbackTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingCallback();
        }
        AdLoader.onInterstitialFinished();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null && "com.VelvoRo.CantosdeColeiroMateiro.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                final String stateString = intent.getStringExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.STATE");
                final AudioService.PlaybackState newState =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    case Paused:
                        // Only the first Paused broadcast after the flag is set is captured;
                        // clearing it keeps later pauses from overwriting the item.
                        if (pendingItemCapture) {
                            currentAudioItem = (AudioItem) intent.getParcelableExtra("com.VelvoRo.CantosdeColeiroMateiro.extra.CURRENT_ITEM");
                            pendingItemCapture = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
