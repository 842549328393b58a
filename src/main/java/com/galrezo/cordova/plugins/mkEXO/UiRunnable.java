/*
 * Runs one of two UI actions chosen by kind. Kind 0 takes the mkPlayer target and hides that
 * player's up-next panel when present; any other kind flashes the center
 * state icon on the ImageView target.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.widget.ImageView;

/** Tâche UI de mkPlayer, choisie par kind. */
public final class UiRunnable implements Runnable {
  /** 0 = masque le panneau up-next du lecteur, sinon flash de l'icône. */
  public final int kind;
  /** Le mkPlayer lui-même (kind 0) ou ImageView à faire clignoter. */
  public final Object target;

  public UiRunnable(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        mkPlayer player = (mkPlayer) this.target;
        if (mkPlayer.getUpNext(player) != null) {
          mkPlayer.getUpNext(player).hide(true);
        }
        break;
      default:
        mkPlayer.flashCenterStateIcon((ImageView) this.target);
        break;
    }
  }
}
