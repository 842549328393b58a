/*
 * Defers notifyPreparedIfPossible for the owning MPVPlayer, as the event observer posts it.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runnable that asks the owning MPVPlayer to notify "prepared" if possible.
 * Both actions do the same work.
 */
public final class MpvRefreshRunnable implements Runnable {
    public final int action;
    public final MPVPlayer owner;

    public MpvRefreshRunnable(final MPVPlayer owner, final int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: owner.notifyPreparedIfPossible();
                break;
            default: owner.notifyPreparedIfPossible();
        }
    }
}
