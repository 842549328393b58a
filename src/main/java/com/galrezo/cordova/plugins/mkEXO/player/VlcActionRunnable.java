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
        // autoSelectSubtitleTrack, so a mistyped code runs that instead of failing.
        switch (action) {
            // This is the only case that calls an instance method, so a null player fails here
            // with NullPointerException before any VLCPlayer code runs.
            case 0: player.refreshSurface();
                break;
            case 1: VLCPlayer.notifyPreparedOnce(player);
                break;
            case 2: VLCPlayer.stopPollOnError(player);
                break;
            case 3: VLCPlayer.refreshSnapshotOnVlc(player);
                break;
            case 4: VLCPlayer.reattachVoutOnVlc(player);
                break;
            case 5: VLCPlayer.detachSurfaceInline(player);
                break;
            case 6: VLCPlayer.playOnVlc(player);
                break;
            case 7: VLCPlayer.fireTracksChanged(player);
                break;
            case 8: VLCPlayer.attachSurfaceOnVlc(player);
                break;
            case 9: VLCPlayer.disableSubtitleTrack(player);
                break;
            case 10: VLCPlayer.disableAudioTrack(player);
                break;
            case 11: VLCPlayer.autoSelectAudioTrack(player);
                break;
            case 12: VLCPlayer.notifyPreparedLater(player);
                break;
            case 13: VLCPlayer.notifyPlaybackStarted(player);
                break;
            case 14: VLCPlayer.notifyPlaybackStopped(player);
                break;
            case 15: VLCPlayer.notifyPlaybackPausedAndReset(player);
                break;
            case 16: VLCPlayer.notifyPlaybackEnded(player);
                break;
            case 17: VLCPlayer.refreshTracksAndNotify(player);
                break;
            case 18: VLCPlayer.pauseInVlc(player);
                break;
            default: VLCPlayer.autoSelectSubtitleTrack(player);
        }
    }
}
