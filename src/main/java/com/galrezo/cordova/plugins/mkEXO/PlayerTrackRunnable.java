/*
 * Defers a subtitle or audio track pick so it can be posted as a Runnable; run forwards player,
 * index and track to the matching static mkPlayer handler.
 */
package com.galrezo.cordova.plugins.mkEXO;

import com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo;

public final class PlayerTrackRunnable implements Runnable {
    /** 0 → sous-titres ; 1 → audio. */
    public final int kind;
    public final mkPlayer player;
    public final int index;
    public final TrackInfo track;

    /**
     * The two constructors differ only in argument order: index before track gives an audio pick
     * (kind 1), and track before index gives a subtitle pick.
     */
    public PlayerTrackRunnable(mkPlayer player, int index, TrackInfo track) {
        kind = 1;
        this.player = player;
        this.index = index;
        this.track = track;
    }

    public PlayerTrackRunnable(mkPlayer player, TrackInfo track, int index) {
        kind = 0;
        this.player = player;
        this.track = track;
        this.index = index;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                mkPlayer.onSubtitleTrackPick(player, index, track);
                break;
            default: 
                mkPlayer.onAudioTrackPick(player, index, track);
        }
    }
}
