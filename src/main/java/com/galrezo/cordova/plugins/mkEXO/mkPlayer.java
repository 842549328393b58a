/*
 * The native player that Plugin creates for "show" and "showVod" and that MainActivity routes keys
 * and lifecycle events to. This holds what its callers set and ask; the player itself (dialog,
 * backend, overlay) is built by createPlayer.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Dialog;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class mkPlayer {

  /** DPAD_DOWN presses counted by MainActivity's VOD handler; the second one opens the menu. */
  public int ok = 0;

  private Configuration config;
  private final AppCompatActivity activity;
  private final CallbackContext callbackContext;
  private final CordovaWebView webView;

  private boolean fullscreen;
  private boolean vodPlayer;
  private boolean replay;
  private boolean vlcPlayer;
  private boolean firstLoadVod;
  private String currentPlayer = "exo";
  private Dialog dialog;

  public mkPlayer(Configuration config, AppCompatActivity activity, CallbackContext callbackContext, CordovaWebView webView) {
    this.config = config;
    this.activity = activity;
    this.callbackContext = callbackContext;
    this.webView = webView;
  }

  public void setConfig(Configuration config) { this.config = config; }
  public void setFullscreen(boolean fullscreen) { this.fullscreen = fullscreen; }
  public boolean isFullscreen() { return fullscreen; }
  public void setVodPlayer(boolean vodPlayer) { this.vodPlayer = vodPlayer; }
  public boolean isVodPlayer() { return vodPlayer; }
  public void setReplay(boolean replay) { this.replay = replay; }
  public boolean isReplay() { return replay; }
  public void setVlcPlayer(boolean vlcPlayer) { this.vlcPlayer = vlcPlayer; }
  public void setCurrentPlayer(String currentPlayer) { this.currentPlayer = currentPlayer; }
  public void setFirstLoadVod(boolean firstLoadVod) { this.firstLoadVod = firstLoadVod; }

  /** Non-null while a player dialog shows: MainActivity then sends the keys to the player handlers. */
  public Dialog getDialog() { return dialog; }

  public void showToast(String msg) {
    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
  }

  public void createPlayer() {}
  public void play_fullscreen(String url, String logo, String title) {}
  public void setStream(Uri uri, JSONObject mediaSession) {}
  public void showLive(JSONObject config) {}
  public void stop() {}
  public void close() {}
  public void toggleFullscreen() {}
  public boolean isVodDialogShowing() { return false; }
  public void showController() {}
  public void hideController(boolean byKey) {}
  public void setController(JSONObject obj) {}
  public void showMenu() {}
  public boolean menuDialogHasDisplayed() { return false; }
  public void playPause() {}
  public void rewind() {}
  public void fastForward() {}
  public void showJsSubtitleList(JSONArray catalogue, String current, String cutoff, JSONArray excluded) {}
  public void showJsSubtitleStatus(String text) {}
  public void loadJsSubtitle(String isoLang, String externalUrl) {}
  public void setAiButton(boolean visible, boolean busy, String label) {}
  public void onResume() {}
  public void onPause() {}
  public void onPictureInPictureModeChanged(boolean inPip) {}
  public void onConfigurationChanged(android.content.res.Configuration newConfig) {}
}
