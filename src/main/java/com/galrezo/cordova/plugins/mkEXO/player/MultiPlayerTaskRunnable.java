/*
 * Runs one of six deferred jobs whose target type depends on action: an MPV surface callback, a
 * VLC surface callback, a VLC position-poll task, a Media3 SubtitleView, a Media3Player, or a
 * LibVLC instance to release. The caller must pair each code with the matching target type,
 * because run() casts without checking.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import androidx.media3.ui.SubtitleView;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

/**
 * Runnable with a single target object, used by MPVPlayer, VLCPlayer and
 * Media3Player. The work done is selected by {@code action}.
 */
public final class MultiPlayerTaskRunnable implements Runnable {
    public final int action;
    public final Object target;

    public MultiPlayerTaskRunnable(final int action, final Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                final MPVPlayer player = ((MPVPlayer.SurfaceCallback) target).player;
                // The detach is skipped once the player is released.
                if (!MPVPlayer.isReleased(player)) {
                    MPVPlayer.forwardSafeMpvDetachSurface(player);
                }
                break;
            }
            case 1: {
                final VLCPlayer player = ((VLCPlayer.SurfaceCallback) target).player;
                VLCPlayer.reattachVoutStatic(player);
                player.refreshSurface();
                break;
            }
            case 2: {
                final VLCPlayer.PositionPollTask task = (VLCPlayer.PositionPollTask) target;
                final VLCPlayer player = task.player;
                try {
                    final MediaPlayer mp = VLCPlayer.getMediaPlayer(player);
                    // Times are read only while the player is not released, its MediaPlayer exists
                    // and polling is still running. A negative snapshot position is not posted.
                    if (!VLCPlayer.isReleased(player) && mp != null && VLCPlayer.isPositionPollRunning(player)) {
                        VLCPlayer.refreshTimesStatic(player, mp);
                        final long sp = VLCPlayer.getSnapPositionMs(player);
                        // The position is delivered on the main handler through
                        // PlayerPositionRunnable's default branch, which checks release again
                        // before calling back.
                        if (sp >= 0) VLCPlayer.getMainHandler(player).post(new PlayerPositionRunnable(task, sp, 2));
                    }
                } finally {
                    // Reset in finally, so the in-flight flag is cleared even when a check fails
                    // or reading times throws.
                    VLCPlayer.getPollInFlight(player).set(false);
                }
                break;
            }
            case 3:
                MPVPlayer.clearSubtitleCues((SubtitleView) target);
                break;
            case 4:
                Media3Player.invokeOnStopped((Media3Player) target);
                break;
            default:
                VLCPlayer.releaseLibVlc((LibVLC) target);
        }
    }
}
