/*
 * Packs one no-argument MPVPlayer operation into a Runnable so the call can be deferred and run
 * later on whatever thread executes it. The action code fixed at construction picks which
 * MPVPlayer method runs on the stored player.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs one of the no-argument MPVPlayer actions, selected by {@code action}.
 */
public final class MpvPlayerActionRunnable implements Runnable {
    public final int action;
    public final MPVPlayer player;

    public MpvPlayerActionRunnable(final MPVPlayer player, final int action) {
        this.action = action;
        this.player = player;
    }

    @Override
    public final void run() {
        // Codes 0–10 map one-to-one to the cases below. Any other value, e.g. 11 or -1, falls
        // through to runAutoSelectSubtitles, so an unknown code runs that instead of failing.
        switch (action) {
            case 0: player.runDisableSubtitles();
                break;
            case 1: player.runPlay();
                break;
            case 2: player.safeMpvDetachSurface();
                break;
            case 3: player.runPause();
                break;
            case 4: player.ensurePrepared();
                break;
            case 5: player.runDisableAudio();
                break;
            case 6: player.applyFitModeInternal();
                break;
            case 7: player.runStop();
                break;
            case 8: player.runAutoSelectAudio();
                break;
            case 9: player.maybeFireEnded();
                break;
            case 10: player.dispatchTracksChanged();
                break;
            default: player.runAutoSelectSubtitles();
        }
    }
}
