/*
 * Routes view clicks to one of two static handlers chosen by kind, with target and payload cast to
 * the types that handler needs.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.view.View;

import com.galrezo.cordova.plugins.mkEXO.ui.SettingsSheet;
import com.galrezo.cordova.plugins.mkEXO.ui.UpNextCard;

public final class ClickDispatcher implements View.OnClickListener {
    /** 0 → page timings ; sinon → Up Next play. */
    public final int kind;
    public final Object target;
    public final Object payload;

    public ClickDispatcher(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                // Kind 0 needs target to be an mkPlayer and payload a settings page; otherwise these
                // casts throw ClassCastException on click, not at construction.
                SettingsSheet.Page tp = (SettingsSheet.Page) payload;
                mkPlayer.onTimingPageViewClick((mkPlayer) target, tp, v);
                break;
            default: 
                UpNextCard.onPlayClick((UpNextCard) target, (UpNextCard.Listener) payload, v);
        }
    }
}
