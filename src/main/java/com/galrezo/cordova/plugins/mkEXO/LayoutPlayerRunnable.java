/*
 * Holds either a View-based or an mkPlayer-based deferred call. The constructor used fixes the
 * mode, and run casts the Object fields back to the matching types.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.view.View;

public final class LayoutPlayerRunnable implements Runnable {

    public final int mode;
    public final Object target;
    public final Object extra;
    public final int index;
    public final int count;

    /**
     * Sets mode 1, which calls mkPlayer.callStopAndPlayNextEpisode with the player, index, url
     * and count, in that argument order.
     */
    public LayoutPlayerRunnable(mkPlayer player, int index, String url, int count) {
        this.mode = 1;
        this.target = player;
        this.index = index;
        this.extra = url;
        this.count = count;
    }

    /**
     * Sets mode 0, which passes the two ints to applyVodInfo as index and count, in the order
     * given.
     */
    public LayoutPlayerRunnable(View view, Activity activity, int index, int count) {
        this.mode = 0;
        this.target = view;
        this.extra = activity;
        this.index = index;
        this.count = count;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                LayoutProvider.applyVodInfo((View) this.target, (Activity) this.extra, this.index, this.count);
                break;
            default:
                mkPlayer.callStopAndPlayNextEpisode((mkPlayer) this.target, this.index, (String) this.extra, this.count);
                return;
        }
    }
}
