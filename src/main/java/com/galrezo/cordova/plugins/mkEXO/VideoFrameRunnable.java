/*
 * Carries a deferred call made of a target, a payload and a long time value. By mode, it
 * dispatches to a LayoutProvider progress update.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.view.View;

public final class VideoFrameRunnable implements Runnable {

    public final int mode;
    public final Object target;
    public final Object payload;
    public final long frameTime;

    public VideoFrameRunnable(Object obj, Object obj2, long j, int i) {
        this.mode = i;
        this.target = obj;
        this.payload = obj2;
        this.frameTime = j;
    }

    @Override
    public final void run() {
        long j = this.frameTime;
        Object obj = this.payload;
        Object obj2 = this.target;
        // Modes 0 and 1 need a View target and an Activity payload; any other mode does nothing.
        switch (this.mode) {
            case 0:
                LayoutProvider.updateProgressPosition((View) obj2, (Activity) obj, j);
                return;
            case 1:
                LayoutProvider.updateProgressBarDuration((View) obj2, (Activity) obj, j);
                return;
        }
    }
}
