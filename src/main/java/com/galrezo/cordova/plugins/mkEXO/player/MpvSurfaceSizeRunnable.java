/*
 * Defers an MPV size update that carries two ints. Every action expects an MPVPlayer target; a
 * target of the wrong type throws ClassCastException in run().
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import zechs.mpv.MPVLib;

/**
 * Runnable carrying two int values for MPVPlayer.
 *
 * <p>action 0: {@code target.runRefreshSurfaceSize(width, height)}.
 * <p>action 1: {@code target.updateVideoSize(width, height)}.
 * <p>otherwise: sets android-surface-size via MPVLib while the player is live.
 */
public final class MpvSurfaceSizeRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final int width;
    public final int height;

    public MpvSurfaceSizeRunnable(final Object target, final int width, final int height, final int action) {
        this.action = action;
        this.target = target;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: ((MPVPlayer) target).runRefreshSurfaceSize(width, height);
                break;
            case 1: ((MPVPlayer) target).updateVideoSize(width, height);
                break;
            default:
                final MPVPlayer player = (MPVPlayer) target;
                // The size is pushed straight to MPVLib only when the owning player is neither
                // released nor unprepared, so this branch does nothing for a torn-down or
                // not-yet-prepared player.
                if (!player.released && player.prepared) {
                    // Formats the value as WIDTHxHEIGHT, e.g. 1920 and 1080 become "1920x1080".
                    MPVLib.setPropertyString("android-surface-size", width + "x" + height);
                }
        }
    }
}
