/*
 * Bundles a deferred call into either LayoutProvider or Plugin behind one Runnable. It stores the
 * arguments in Object fields and casts them back in run according to the mode.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.view.View;

import org.apache.cordova.CallbackContext;

public final class LayoutPluginRunnable implements Runnable {

    public final int mode;
    public final Object target;
    public final Object argument;
    public final boolean flag;

    /**
     * Always sets mode 2, so run reaches Plugin.setAppModeAndRespond with the plugin, the flag and
     * the callback.
     */
    public LayoutPluginRunnable(Plugin plugin, boolean flag, CallbackContext callbackContext) {
        this.mode = 2;
        this.target = plugin;
        this.flag = flag;
        this.argument = callbackContext;
    }

    /**
     * Only modes 0 and 1 fit these arguments. Any other value reaches the default branch, which
     * casts the View to Plugin and throws ClassCastException.
     */
    public LayoutPluginRunnable(View view, Activity activity, boolean flag, int mode) {
        this.mode = mode;
        this.target = view;
        this.argument = activity;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                LayoutProvider.animateControlsVisibility((View) this.target, (Activity) this.argument, this.flag);
                break;
            case 1:
                LayoutProvider.applyPlayPauseState((View) this.target, (Activity) this.argument, this.flag);
                break;
            default:
                Plugin.setAppModeAndRespond((Plugin) this.target, this.flag, (CallbackContext) this.argument);
                break;
        }
    }
}
