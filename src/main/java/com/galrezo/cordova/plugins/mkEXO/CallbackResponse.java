/*
 * Answers a Cordova callback with a status, an optional JSON message and the keep-callback flag.
 */
package com.galrezo.cordova.plugins.mkEXO;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Each send builds one PluginResult, sets its keep-callback flag and hands it to the wrapped
 * CallbackContext; with keepCallback true the same callback can receive further results later.
 */
public class CallbackResponse {
  private final CallbackContext callbackContext;

  public CallbackResponse(CallbackContext callbackContext) {
    this.callbackContext = callbackContext;
  }

  /**
   * A result with the status only and no message body.
   */
  public void send(PluginResult.Status status, boolean keepCallback) {
    PluginResult result = new PluginResult(status);
    result.setKeepCallback(keepCallback);
    callbackContext.sendPluginResult(result);
  }

  /**
   * The JSON object reaches the page as the result's message.
   */
  public void send(PluginResult.Status status, JSONObject message, boolean keepCallback) {
    PluginResult result = new PluginResult(status, message);
    result.setKeepCallback(keepCallback);
    callbackContext.sendPluginResult(result);
  }
}
