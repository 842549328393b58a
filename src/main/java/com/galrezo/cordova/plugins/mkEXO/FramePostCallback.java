/*
 * Bridges a Choreographer frame to a Handler: on the next frame it posts the stored
 * PluginJsonRunnable and ignores the frame time. The task therefore runs from the handler's queue
 * rather than inside the frame callback.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.os.Handler;
import android.view.Choreographer;

public final class FramePostCallback implements Choreographer.FrameCallback {
    public final Handler handler;
    public final PluginJsonRunnable task;

    public FramePostCallback(Handler handler, PluginJsonRunnable pluginJsonRunnable) {
        this.handler = handler;
        this.task = pluginJsonRunnable;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        this.handler.post(this.task);
    }
}
