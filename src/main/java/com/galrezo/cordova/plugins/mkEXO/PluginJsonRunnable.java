/*
 * Defers either Plugin.setStream or Plugin.showVod, storing their differing arguments in shared
 * Object fields whose meaning depends on the mode. FramePostCallback posts instances of this class
 * from a Choreographer frame callback.
 */
package com.galrezo.cordova.plugins.mkEXO;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PluginJsonRunnable implements Runnable {

    public final int mode;
    public final Plugin plugin;
    public final CallbackContext callback;
    public final Object payload;
    public final Object secondary;
    public final Object extra;

    /**
     * Mode 0 stores JSONObjects in payload and secondary and the String in extra. run forwards
     * them to setStream in the same order as this constructor's parameters.
     */
    public PluginJsonRunnable(Plugin plugin, CallbackContext callbackContext, JSONObject payload, String extra, JSONObject secondary) {
        this.mode = 0;
        this.plugin = plugin;
        this.callback = callbackContext;
        this.payload = payload;
        this.extra = extra;
        this.secondary = secondary;
    }

    /**
     * Mode 1 reuses the same fields for a JSONArray, a second Plugin and an AppCompatActivity, and
     * run casts them back. Because neither constructor takes a mode, the mode always matches the
     * field types.
     */
    public PluginJsonRunnable(Plugin plugin, JSONArray payload, Plugin secondary, CallbackContext callbackContext, AppCompatActivity appCompatActivity) {
        this.mode = 1;
        this.plugin = plugin;
        this.payload = payload;
        this.secondary = secondary;
        this.callback = callbackContext;
        this.extra = appCompatActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Plugin.setStream(this.plugin, this.callback, (JSONObject) this.payload, (String) this.extra, (JSONObject) this.secondary);
                return;
            default:
                Plugin.showVod(this.plugin, (JSONArray) this.payload, (Plugin) this.secondary, this.callback, (AppCompatActivity) this.extra);
                return;
        }
    }
}
