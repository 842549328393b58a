/*
 * Runnable that carries a player and a string and, when run, passes both to one of two static
 * mkPlayer helpers picked by kind.
 */
package com.galrezo.cordova.plugins.mkEXO;

public final class MkPlayerStringTask implements Runnable {
    public final String text;
    public final mkPlayer player;
    public final int kind;

    public MkPlayerStringTask(mkPlayer player, String text, int kind) {
        this.kind = kind;
        this.player = player;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                mkPlayer.invokeDispatchDomEventCallback(this.player, this.text);
                return;
            // Every kind except 0 sends the text as a JavaScript event.
            default:
                mkPlayer.invokeSendJavascriptEvent(this.player, this.text);
        }
    }
}
