/*
 * Defers one of seven mkPlayer static methods that take the player and an int position. The method
 * is selected by a mode passed as the last constructor argument.
 */
package com.galrezo.cordova.plugins.mkEXO;

public final class PlayerIntRunnable implements Runnable {

    public final int mode;
    public final mkPlayer player;
    public final int position;

    /**
     * The argument order is player, position, mode, so swapping the two ints changes both the
     * position and the chosen method.
     */
    public PlayerIntRunnable(mkPlayer player, int position, int mode) {
        this.mode = mode;
        this.player = player;
        this.position = position;
    }

    @Override
    public final void run() {
        // Modes 0 to 5 each pick a distinct method. Mode 6 and every value outside 0 to 5 call
        // refreshItemAtPosition.
        switch (this.mode) {
            case 0:
                mkPlayer.onPositionPosted(this.player, this.position);
                return;
            case 1:
                mkPlayer.applyPendingPosition(this.player, this.position);
                return;
            case 2:
                mkPlayer.updateSelectedPosition(this.player, this.position);
                return;
            case 3:
                mkPlayer.scrollListToPosition(this.player, this.position);
                return;
            case 4:
                mkPlayer.focusItemAtPosition(this.player, this.position);
                return;
            case 5:
                mkPlayer.showItemAtPosition(this.player, this.position);
                return;
            default:
                mkPlayer.refreshItemAtPosition(this.player, this.position);
                return;
        }
    }
}
