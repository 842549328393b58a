/*
 * Defers an mkPlayer call with a position and a string, choosing applyTextAtPosition or
 * updateTextAtPosition according to which constructor built the instance.
 */
package com.galrezo.cordova.plugins.mkEXO;

public final class PlayerStringRunnable implements Runnable {

    public final int mode;
    public final mkPlayer player;
    public final int position;
    public final String text;

    /**
     * An int before the String gives mode 1, which calls updateTextAtPosition.
     */
    public PlayerStringRunnable(mkPlayer player, int position, String text) {
        this.mode = 1;
        this.player = player;
        this.position = position;
        this.text = text;
    }

    /**
     * A String before the int gives mode 0, which calls applyTextAtPosition. Both modes forward
     * the position first and then the text, whatever the constructor order was.
     */
    public PlayerStringRunnable(mkPlayer player, String text, int position) {
        this.mode = 0;
        this.player = player;
        this.text = text;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                mkPlayer.applyTextAtPosition(this.player, this.position, this.text);
                return;
            default:
                mkPlayer.updateTextAtPosition(this.player, this.position, this.text);
                return;
        }
    }
}
