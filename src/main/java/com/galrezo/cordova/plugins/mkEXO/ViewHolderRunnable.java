/*
 * Lets one class carry five different hide actions on a LayoutProvider.ViewHolder, picked by the
 * mode given at construction, so each can be posted as a Runnable.
 */
package com.galrezo.cordova.plugins.mkEXO;

public final class ViewHolderRunnable implements Runnable {

    public final int mode;
    public final LayoutProvider.ViewHolder holder;

    public ViewHolderRunnable(LayoutProvider.ViewHolder viewHolder, int mode) {
        this.mode = mode;
        this.holder = viewHolder;
    }

    @Override
    public final void run() {
        // Modes 0 to 3 map to the top bar, bottom controls, centre controls and top scrim. Mode 4
        // and any other value hide the bottom scrim.
        switch (this.mode) {
            case 0:
                LayoutProvider.hideTopControlBar(this.holder);
                break;
            case 1:
                LayoutProvider.hideBottomControls(this.holder);
                break;
            case 2:
                LayoutProvider.hideCenterControls(this.holder);
                break;
            case 3:
                LayoutProvider.hideTopScrim(this.holder);
                break;
            default:
                LayoutProvider.hideBottomScrim(this.holder);
                break;
        }
    }
}
