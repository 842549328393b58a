/*
 * Defers a String-carrying MPVPlayer call, handing the stored player and text to one of five
 * static methods chosen by action when run() executes.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

/**
 * Runs one of the MPVPlayer actions that take a String, selected by {@code action}.
 */
public final class MpvStringActionRunnable implements Runnable {
    public final int action;
    public final MPVPlayer player;
    public final String text;

    public MpvStringActionRunnable(final MPVPlayer player, final String text, final int action) {
        this.action = action;
        this.player = player;
        this.text = text;
    }

    @Override
    public final void run() {
        // Any code outside 0–3, e.g. 4 or -1, reaches runSelectAudioTrack, so unknown codes are
        // not rejected.
        switch (action) {
            case 0: MPVPlayer.runStopAndPlay(player, text);
                break;
            case 1: MPVPlayer.runSelectSubtitleTrack(player, text);
                break;
            case 2: MPVPlayer.runDispatchError(player, text);
                break;
            case 3: MPVPlayer.runPlayUrl(player, text);
                break;
            default: MPVPlayer.runSelectAudioTrack(player, text);
        }
    }
}
