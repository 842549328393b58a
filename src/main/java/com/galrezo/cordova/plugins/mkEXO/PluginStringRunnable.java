/*
 * Defers a Plugin call that takes a string and a Cordova callback. Mode 0 calls showToast and any
 * other mode calls showSubtitleStatus.
 */
package com.galrezo.cordova.plugins.mkEXO;

import org.apache.cordova.CallbackContext;

public final class PluginStringRunnable implements Runnable {

    public final int mode;
    public final Plugin plugin;
    public final String text;
    public final CallbackContext callback;

    /**
     * The mode comes last and is not checked. The text is passed through unchanged, so a null text
     * reaches the target method as null.
     */
    public PluginStringRunnable(Plugin plugin, String text, CallbackContext callbackContext, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.text = text;
        this.callback = callbackContext;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Plugin.showToast(this.plugin, this.text, this.callback);
                return;
            default:
                Plugin.showSubtitleStatus(this.plugin, this.text, this.callback);
                return;
        }
    }
}
