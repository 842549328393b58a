/*
 * Wraps each Plugin operation that needs only the plugin and a Cordova CallbackContext in a
 * Runnable, so that it can be posted elsewhere. The callback is handed on unchanged to the chosen
 * Plugin static method.
 */
package com.galrezo.cordova.plugins.mkEXO;

import org.apache.cordova.CallbackContext;

public final class PluginCallbackRunnable implements Runnable {

    public final int mode;
    public final Plugin plugin;
    public final CallbackContext callback;

    public PluginCallbackRunnable(Plugin plugin, CallbackContext callbackContext, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.callback = callbackContext;
    }

    @Override
    public final void run() {
        // Mode numbers are fixed by position: 0 close, 1 restart, 2 toggle fullscreen, 3 get
        // fullscreen, 4 stop, 5 show controller and 6 hide controller. Any other value, including
        // 7 or a negative number, calls showMenu.
        switch (this.mode) {
            case 0:
                Plugin.closePlayer(this.plugin, this.callback);
                return;
            case 1:
                Plugin.restartApp(this.plugin, this.callback);
                return;
            case 2:
                Plugin.toggleFullscreen(this.plugin, this.callback);
                return;
            case 3:
                Plugin.getFullscreen(this.plugin, this.callback);
                return;
            case 4:
                Plugin.stopPlayer(this.plugin, this.callback);
                return;
            case 5:
                Plugin.showController(this.plugin, this.callback);
                return;
            case 6:
                Plugin.hideController(this.plugin, this.callback);
                return;
            default:
                Plugin.showMenu(this.plugin, this.callback);
                return;
        }
    }
}
