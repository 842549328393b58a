/*
 * Carries one long to a player callback at run time. Target is cast to Media3Player for actions 0
 * and 1 and to VLCPlayer otherwise, and the same field serves as
 * either a position or a duration.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runnable that delivers a single long value to a player callback.
 *
 * <p>action 0: {@code target.callback.onPositionChanged(position)} — Media3Player.
 * <p>action 1: {@code target.callback.onDurationChanged(position)} — Media3Player.
 * <p>otherwise: {@code if (!target.released && target.callback != null) target.callback.onPositionChanged(position)} — VLCPlayer position poll.
 */
public final class PlayerPositionRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final long position;

    public PlayerPositionRunnable(final Object target, final long position, final int action) {
        this.action = action;
        this.target = target;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // The Media3 branches require a callback to be set on the player.
                ((Media3Player) target).callback.onPositionChanged(position);
                break;
            case 1:
                ((Media3Player) target).callback.onDurationChanged(position);
                break;
            default: {
                final VLCPlayer player = (VLCPlayer) target;
                // Rechecked here because the player may have been released between the poll
                // posting this task and the main handler running it.
                if (!player.released && player.callback != null) {
                    player.callback.onPositionChanged(position);
                }
            }
        }
    }
}
