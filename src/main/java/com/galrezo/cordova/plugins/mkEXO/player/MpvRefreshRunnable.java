/*
 * Defers forwardNotifyPreparedIfPossible for the player held by an MPVPlayer.EventObserver. The
 * player is read from the observer when run() executes, not when the task is built.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runnable that asks the owning MPVPlayer to notify "prepared" if possible.
 * Both actions do the same work.
 */
public final class MpvRefreshRunnable implements Runnable {
    public final int action;
    public final MPVPlayer.EventObserver owner;

    public MpvRefreshRunnable(final MPVPlayer.EventObserver owner, final int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: MPVPlayer.forwardNotifyPreparedIfPossible(owner.player);
                break;
            default: MPVPlayer.forwardNotifyPreparedIfPossible(owner.player);
        }
    }
}
