/*
 * Defers a String-carrying MPVPlayer call, handing the stored text to one of five methods of the
 * stored player chosen by action when run() executes.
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
            case 0: player.runStopAndPlay(text);
                break;
            case 1: player.runSelectSubtitleTrack(text);
                break;
            case 2: player.dispatchError(text);
                break;
            case 3: player.runPlayUrl(text);
                break;
            default: player.runSelectAudioTrack(text);
        }
    }
}
