/*
 * Defers one of two Plugin calls that take two Plugin references, a JSONArray and a Cordova
 * callback. Mode 0 runs Plugin.launchPlayer and any other mode runs Plugin.showWithBackdrop.
 */
package com.galrezo.cordova.plugins.mkEXO;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

public final class PluginArrayRunnable implements Runnable {

    public final int mode;
    public final Plugin plugin;
    public final Plugin peer;
    public final JSONArray array;
    public final CallbackContext callback;

    /**
     * The overloads differ only in parameter order, and that order is what selects the mode: a
     * Plugin as the second argument gives mode 0.
     */
    public PluginArrayRunnable(Plugin plugin, Plugin peer, JSONArray array, CallbackContext callbackContext) {
        this.mode = 0;
        this.plugin = plugin;
        this.peer = peer;
        this.array = array;
        this.callback = callbackContext;
    }

    /**
     * A JSONArray as the second argument gives mode 1, so swapping arguments at a call site
     * silently changes which method runs.
     */
    public PluginArrayRunnable(Plugin plugin, JSONArray array, Plugin peer, CallbackContext callbackContext) {
        this.mode = 1;
        this.plugin = plugin;
        this.array = array;
        this.peer = peer;
        this.callback = callbackContext;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Plugin.launchPlayer(this.plugin, this.peer, this.array, this.callback);
                return;
            default:
                Plugin.showWithBackdrop(this.plugin, this.peer, this.array, this.callback);
                return;
        }
    }
}
