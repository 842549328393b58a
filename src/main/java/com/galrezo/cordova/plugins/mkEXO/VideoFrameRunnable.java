/*
 * Carries a deferred call made of a target, a payload and a long time value. By mode, it
 * dispatches either to a LayoutProvider progress update or to a media3 video renderer event
 * dispatcher.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.view.View;

import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class VideoFrameRunnable implements Runnable {

    public final int mode;
    public final Object target;
    public final Object payload;
    public final long frameTime;

    public VideoFrameRunnable(Object target, Object payload, long frameTime, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.frameTime = frameTime;
    }

    @Override
    public final void run() {
        // Modes 0 and 1 need a View target and an Activity payload. Any other mode needs a
        // VideoRendererEventListener.EventDispatcher target, otherwise the casts throw
        // ClassCastException.
        switch (this.mode) {
            case 0:
                LayoutProvider.updateProgressPosition((View) this.target, (Activity) this.payload, this.frameTime);
                return;
            case 1:
                LayoutProvider.updateProgressBarDuration((View) this.target, (Activity) this.payload, this.frameTime);
                return;
            default:
                // The renderer's first frame, with the payload as its output surface; the
                // dispatcher stamps the render time itself.
                ((VideoRendererEventListener.EventDispatcher) this.target).renderedFirstFrame(this.payload);
                return;
        }
    }
}
