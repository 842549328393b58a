/*
 * Runs the same two-phase hide as ApBannerHideRunnable, but for AppMessageBanner.BannerState. Mode
 * 0 fades alpha to 0 and slides by slideOffset over 220 ms, then chains a mode 1 instance through
 * withEndAction that sets the container GONE. The captured index acts as a generation token and is
 * checked in both phases.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.view.View;

public final class AppBannerHideRunnable implements Runnable {

    public final int mode;
    public final AppMessageBanner.BannerState state;
    public final int index;

    public AppBannerHideRunnable(AppMessageBanner.BannerState bannerState, int index, int mode) {
        this.mode = mode;
        this.state = bannerState;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AppMessageBanner.BannerState bannerState = this.state;
                if (this.index == bannerState.generation) {
                    View view = bannerState.container;
                    if (view.getVisibility() == View.VISIBLE) {
                        // Cancelling first stops any animation already running on the container,
                        // so the new one starts from the current alpha and translation instead of
                        // competing with it.
                        view.animate().cancel();
                        view.animate().alpha(0.0f).translationY(bannerState.slideOffset).setDuration(220).withEndAction(new AppBannerHideRunnable(bannerState, this.index, 1)).start();
                        break;
                    }
                }
                break;
            default:
                AppMessageBanner.BannerState bannerState2 = this.state;
                // Rechecked after the animation because generation may have changed during the 220
                // ms. For example, index 5 against generation 6 leaves the container's visibility
                // unchanged.
                if (this.index == bannerState2.generation) {
                    bannerState2.container.setVisibility(View.GONE);
                    break;
                }
                break;
        }
    }
}
