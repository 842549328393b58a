/*
 * Packs one of twenty no-argument VLCPlayer operations into a Runnable. The action chosen at
 * construction decides which one runs against the stored player when run() executes.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs one of the no-argument VLCPlayer actions, selected by {@code action}.
 */
public final class VlcActionRunnable implements Runnable {
    public final int action;
    public final VLCPlayer player;

    public VlcActionRunnable(final VLCPlayer player, final int action) {
        this.action = action;
        this.player = player;
    }

    @Override
    public final void run() {
        // Codes 0–18 are matched exactly. Anything else, e.g. 19 or -1, falls through to
        // autoSelectSubtitlesBody, so a mistyped code runs that instead of failing.
        switch (action) {
            // Every case calls an instance method, so a null player fails with
            // NullPointerException before any VLCPlayer code runs.
            case 0: player.refreshSurface();
                break;
            case 1: player.preparedFallbackBody();
                break;
            case 2: if (!player.released) player.stopPositionPoll();
                break;
            case 3: player.refreshSnapshotBody();
                break;
            case 4: player.reattachVoutBody();
                break;
            case 5: player.detachSurfaceBody();
                break;
            case 6: player.playBody();
                break;
            case 7: player.tracksChangedBody();
                break;
            case 8: player.reattachVoutBody();
                break;
            case 9: player.disableSubtitlesBody();
                break;
            case 10: player.disableAudioBody();
                break;
            case 11: player.autoSelectAudioBody();
                break;
            case 12: if (!player.released) player.notifyPrepared();
                break;
            case 13: player.onPlayingBody();
                break;
            case 14: player.onStoppedBody();
                break;
            case 15: player.onPausedBody();
                break;
            case 16: player.onEndReachedBody();
                break;
            case 17: player.onTracksEventBody();
                break;
            case 18: player.pauseBody();
                break;
            default: player.autoSelectSubtitlesBody();
        }
    }
}
