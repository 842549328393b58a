/*
 * Adapts mkPlayer to the CastHelper message and PlaybackErrors translation interfaces, so both
 * helpers reach the player only through this object: label lookups go to translateErrorLabel and
 * messages become toasts.
 */
package com.galrezo.cordova.plugins.mkEXO;

import com.galrezo.cordova.plugins.mkEXO.player.utils.PlaybackErrors;

/** Relaie les traductions et les messages vers {@link mkPlayer}. */
public final class PlayerCallbacks implements CastHelper.MessageCallback, PlaybackErrors.Traducteur {
    public final mkPlayer player;

    public PlayerCallbacks(mkPlayer player) {
        this.player = player;
    }

    @Override
    public String get(String str) {
        return mkPlayer.translateErrorLabel(player, str);
    }

    @Override
    public void showMessage(String msg) {
        player.showToast(msg);
    }
}
