/*
 * Defers applying a JSON description to a View, together with its Activity and an enabled flag.
 * Mode 0 calls LayoutProvider.applyBarInfo and every other mode calls applyControllerInfo.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

public final class LayoutJsonRunnable implements Runnable {

    public final int mode;
    public final View view;
    public final Activity activity;
    public final JSONObject json;
    public final boolean enabled;

    /**
     * The mode is the last argument and is not checked, so any value except 0 selects
     * applyControllerInfo.
     */
    public LayoutJsonRunnable(View view, Activity activity, JSONObject json, boolean enabled, int mode) {
        this.mode = mode;
        this.view = view;
        this.activity = activity;
        this.json = json;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                LayoutProvider.applyBarInfo(this.view, this.activity, this.json, this.enabled);
                break;
            default:
                LayoutProvider.applyControllerInfo(this.view, this.activity, this.json, this.enabled);
                break;
        }
    }
}
