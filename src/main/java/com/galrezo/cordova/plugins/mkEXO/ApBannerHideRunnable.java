/*
 * Hides an ApMessageBanner.Etat banner in two steps: mode 0 starts a 220 ms animation that fades
 * and slides the container, and its end action is a mode 1 instance that sets the container GONE.
 * Both steps compare the captured index with the state's generation. Any change of generation in
 * between turns the remaining step into a no-op.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.view.View;

public final class ApBannerHideRunnable implements Runnable {

    public final int mode;
    public final ApMessageBanner.Etat state;
    public final int index;

    public ApBannerHideRunnable(ApMessageBanner.Etat etat, int index, int mode) {
        this.mode = mode;
        this.state = etat;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ApMessageBanner.Etat etat = this.state;
                // For example, a runnable created with index 3 does nothing once generation is 4.
                // A container that is already hidden is left alone.
                if (this.index == etat.generation) {
                    View view = etat.container;
                    if (view.getVisibility() == View.VISIBLE) {
                        view.animate().cancel();
                        // The end action carries the same index, so the final step repeats the
                        // generation check rather than hiding blindly.
                        view.animate().alpha(0.0f).translationY(etat.slideOffset).setDuration(220).withEndAction(new ApBannerHideRunnable(etat, this.index, 1)).start();
                        break;
                    }
                }
                break;
            default:
                ApMessageBanner.Etat etat2 = this.state;
                if (this.index == etat2.generation) {
                    // GONE removes the container from layout rather than only making it
                    // transparent.
                    etat2.container.setVisibility(View.GONE);
                    break;
                }
                break;
        }
    }
}
