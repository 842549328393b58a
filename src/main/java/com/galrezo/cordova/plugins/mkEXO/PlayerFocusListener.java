/*
 * Forwards each focus gain or loss, with the view and flag unchanged, to one of two static
 * mkPlayer hooks, picked by the mode fixed at construction.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.view.View;

/**
 * Un seul {@link View.OnFocusChangeListener} pour deux cibles : appelle
 * {@link mkPlayer#notifyVodDpadFocus} ou {@link mkPlayer#notifyTvControlFocus} selon {@code mode}.
 */
public final class PlayerFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final mkPlayer player;

    public PlayerFocusListener(mkPlayer player, int mode) {
        this.mode = mode;
        this.player = player;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only mode 0 goes to the VOD D-pad hook; every other value, negatives included, goes to
        // the TV-control hook.
        switch (mode) {
            case 0: 
                mkPlayer.notifyVodDpadFocus(player, view, hasFocus);
                break;
            default:
                mkPlayer.notifyTvControlFocus(player, view, hasFocus);
        }
    }
}
