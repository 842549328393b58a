/*
 * Defers a track switch to selectAudioTrackBody or selectSubtitleTrackBody. The index is passed
 * through unchanged, so its range rules are those of the called method.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Selects a VLC track by index.
 *
 * <p>action 0: audio track.
 * <p>otherwise: subtitle track.
 */
public final class VlcIndexRunnable implements Runnable {
    public final int action;
    public final VLCPlayer player;
    public final int index;

    public VlcIndexRunnable(final VLCPlayer player, final int index, final int action) {
        this.action = action;
        this.player = player;
        this.index = index;
    }

    @Override
    public final void run() {
        // Any nonzero code, not just 1, selects subtitles.
        switch (action) {
            case 0: player.selectAudioTrackBody(index);
                break;
            default: player.selectSubtitleTrackBody(index);
        }
    }
}
