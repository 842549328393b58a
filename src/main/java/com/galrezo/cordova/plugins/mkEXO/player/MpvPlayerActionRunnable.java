/*
 * Packs one no-argument MPVPlayer operation into a Runnable so the call can be deferred and run
 * later on whatever thread executes it. The action code fixed at construction picks which static
 * MPVPlayer method receives the stored player.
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
            case 0: MPVPlayer.runDisableSubtitles(player);
                break;
            case 1: MPVPlayer.runPlay(player);
                break;
            case 2: MPVPlayer.runSafeMpvDetachSurface(player);
                break;
            case 3: MPVPlayer.runPause(player);
                break;
            case 4: MPVPlayer.runEnsurePrepared(player);
                break;
            case 5: MPVPlayer.runDisableAudio(player);
                break;
            case 6: MPVPlayer.runApplyFitMode2(player);
                break;
            case 7: MPVPlayer.runStop(player);
                break;
            case 8: MPVPlayer.runAutoSelectAudio(player);
                break;
            case 9: MPVPlayer.runMaybeFireEnded(player);
                break;
            case 10: MPVPlayer.runDispatchTracksChanged(player);
                break;
            default: MPVPlayer.runAutoSelectSubtitles(player);
        }
    }
}
