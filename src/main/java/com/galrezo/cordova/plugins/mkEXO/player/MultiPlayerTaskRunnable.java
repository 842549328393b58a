/*
 * Runs one of six deferred jobs whose target type depends on action: an MPVPlayer whose surface
 * went away, a VLCPlayer whose surface was recreated, a VLCPlayer to poll, a SubtitleView, a
 * Media3Player, or a LibVLC instance to release. The caller must pair each code with the matching
 * target type, because run() casts without checking.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import androidx.media3.ui.SubtitleView;

import java.util.Collections;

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
                final MPVPlayer player = (MPVPlayer) target;
                // The detach is skipped once the player is released.
                if (!player.released) {
                    player.safeMpvDetachSurface();
                }
                break;
            }
            case 1: {
                final VLCPlayer player = (VLCPlayer) target;
                player.reattachVout();
                player.refreshSurface();
                break;
            }
            case 2: {
                final VLCPlayer player = (VLCPlayer) target;
                try {
                    final MediaPlayer mp = player.mediaPlayer;
                    // Times are read only while the player is not released, its MediaPlayer exists
                    // and polling is still running. A negative snapshot position is not posted.
                    if (!player.released && mp != null && player.positionPollRunning) {
                        player.refreshTimesInline(mp);
                        final long sp = player.snapPositionMs;
                        // The position is delivered on the main handler through
                        // PlayerPositionRunnable's default branch, which checks release again
                        // before calling back.
                        if (sp >= 0) player.main.post(new PlayerPositionRunnable(player, sp, 2));
                    }
                } finally {
                    // Reset in finally, so the in-flight flag is cleared even when a check fails
                    // or reading times throws.
                    player.pollInFlight.set(false);
                }
                break;
            }
            case 3:
                ((SubtitleView) target).setCues(Collections.emptyList());
                break;
            case 4: {
                final IVideoPlayer.Callback cb = ((Media3Player) target).callback;
                if (cb != null) cb.onPlaybackStateChanged(false);
                break;
            }
            default:
                VLCPlayer.releaseLibVlc((LibVLC) target);
        }
    }
}
