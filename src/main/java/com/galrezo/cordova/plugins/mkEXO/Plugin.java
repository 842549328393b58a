/*
 * Bridges JavaScript actions to one shared native mkPlayer and keeps the "phone app" orientation
 * mode. Cordova calls execute with an action name. Most actions are posted to the UI thread
 * through runOnUi, pass through a public static entry point, and reach a private method that acts
 * on the static player and answers through CallbackResponse. The player is created by "show" or
 * "showVod" and reused afterwards. Actions that need it return false while it is null, close
 * releases it only for VOD, and onDestroy always releases it. DNS actions call DohDns directly or
 * on Cordova's thread pool.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galrezo.cordova.plugins.mkEXO.cordova.DohDns;
import com.galrezo.cordova.plugins.mkEXO.cordova.SondeVoie;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugin Cordova qui relie les actions JavaScript au lecteur natif {@link mkPlayer}
 * et gère le mode « app téléphone » (orientation portrait persistée).
 */
public class Plugin extends CordovaPlugin {
  /**
   * Preferences file and key where setMobileAppMode persists the mode; resolveMobileAppMode reads
   * them back when nothing is cached in memory.
   */
  private static final String ORIENTATION_PREFS = "evdelia_orientation";
  private static final String MOBILE_APP_KEY = "mobile_app";
  /**
   * Null means "not resolved yet"; once set, resolveMobileAppMode returns it without reading
   * preferences. Volatile makes a write from one thread visible to readers on others.
   */
  private static volatile Boolean mobileAppMode;
  /**
   * Static, so it is shared by every Plugin instance; null until "show" or "showVod" creates it,
   * and reset to null by closing a VOD player or by onDestroy.
   */
  public static mkPlayer player;

  /**
   * Same result as applyBaseOrientation: the orientation from the resolved mode, with no forced
   * landscape.
   */
  public static void applyInitialOrientation(Activity activity) {
    applyBaseOrientation(activity);
  }

  public static void applyBaseOrientation(Activity activity) {
    applyPlayerOrientation(activity, false);
  }

  /**
   * Portrait en mode « app téléphone », sinon paysage (capteur) ;
   * forceDesktop impose le paysage quel que soit le mode.
   */
  public static void applyPlayerOrientation(Activity activity, boolean forceDesktop) {
    // The guard must come before resolveMobileAppMode, which reads preferences through the
    // activity.
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
    int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    // Example: no stored mode on a non-TV device with smallestScreenWidthDp 411 resolves to phone
    // mode, giving portrait; the same device with forceDesktop true, or a 720dp tablet, gets
    // sensor landscape.
    if (!resolveMobileAppMode(activity) || forceDesktop) {
      orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }
    // Requests an orientation only when it differs from the current request, so repeated calls do
    // not re-request the same value.
    if (activity.getRequestedOrientation() != orientation) {
      activity.setRequestedOrientation(orientation);
    }
  }


  // Points d'entrée statiques exécutés par les tâches postées sur le thread UI.

  public static void launchPlayer(Plugin me, Plugin plugin, JSONArray args, CallbackContext callbackContext) {
    me.startPlayer(plugin, args, callbackContext);
  }

  public static void showLive(Plugin me, CallbackContext callbackContext, JSONArray args) {
    showLiveOnPlayer(me, callbackContext, args);
  }

  public static void setAppModeAndRespond(Plugin me, boolean active, CallbackContext callbackContext) {
    me.applyAppMode(active, callbackContext);
  }

  /** Téléphone : ni TV, ni plus petite largeur d'écran ≥ 600dp. */
  public static boolean deviceIsPhone(Activity activity) {
    if (activity == null) return false;
    // The comparison is strict: a smallestScreenWidthDp of 599 counts as a phone and 600 does not;
    // a TV is never a phone, whatever its width.
    return !deviceIsTelevision(activity) && activity.getResources().getConfiguration().smallestScreenWidthDp < 600;
  }

  /** TV : mode UI télévision, ou fonctionnalité leanback / Fire TV. */
  public static boolean deviceIsTelevision(Activity activity) {
    if (activity == null) return false;
    // Checks the UI mode first; any exception is swallowed so detection falls through to the
    // package-feature check.
    try {
      UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Activity.UI_MODE_SERVICE);
      if (uiModeManager != null && uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
        return true;
      }
    } catch (Exception e) { }
    // Covers devices that do not report television UI mode but declare the leanback feature or the
    // "amazon.hardware.fire_tv" feature string.
    try {
      PackageManager packageManager = activity.getPackageManager();
      return packageManager != null
        && (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
          || packageManager.hasSystemFeature("amazon.hardware.fire_tv"));
    } catch (Exception e) { }
    // Reached when both checks threw or the second could not run; the device is then treated as
    // not a TV.
    return false;
  }

  public static void restartApp(Plugin me, CallbackContext callbackContext) {
    me.recreateActivity(callbackContext);
  }

  public static void showController(Plugin me, CallbackContext callbackContext) {
    showControllerOnPlayer(me, callbackContext);
  }

  public static void hideController(Plugin me, CallbackContext callbackContext) {
    hideControllerOnPlayer(me, callbackContext);
  }

  public static void showMenu(Plugin me, CallbackContext callbackContext) {
    showMenuOnPlayer(me, callbackContext);
  }

  public static void stopPlayer(Plugin me, CallbackContext callbackContext) {
    stopOnPlayer(me, callbackContext);
  }

  public static void showToast(Plugin me, String msg, CallbackContext callbackContext) {
    me.showToastOnPlayer(msg, callbackContext);
  }

  /**
   * Persists the mode and reapplies the base orientation before answering OK without keeping the
   * callback.
   */
  private void applyAppMode(boolean active, CallbackContext callbackContext) {
    setMobileAppMode(cordova.getActivity(), active);
    CallbackResponse result = new CallbackResponse(callbackContext);
    result.send(PluginResult.Status.OK, false);
  }

  /**
   * Recreation is attempted only for a live activity and any failure is ignored; the callback is
   * answered in every case.
   */
  private void recreateActivity(CallbackContext callbackContext) {
    Activity activity = cordova.getActivity();
    if (activity != null && !activity.isFinishing()) {
      try {
        activity.recreate();
      } catch (Throwable t) {
        // échec de la recréation ignoré
      }
    }
    CallbackResponse result = new CallbackResponse(callbackContext);
    result.send(PluginResult.Status.NO_RESULT, false);
  }

  /**
   * execute checks player before posting, but close or onDestroy can clear it before this task
   * runs, so it is checked again; a null player answers NO_RESULT and releases the callback, a
   * live one keeps it.
   */
  private static void showControllerOnPlayer(Plugin me, CallbackContext callbackContext) {
    if (player == null) {
      CallbackResponse result = new CallbackResponse(callbackContext);
      result.send(PluginResult.Status.NO_RESULT, false);
      return;
    }
    player.showController();
    CallbackResponse result = new CallbackResponse(callbackContext);
    result.send(PluginResult.Status.NO_RESULT, true);
  }

  private static void hideControllerOnPlayer(Plugin me, CallbackContext callbackContext) {
    if (player == null) {
      CallbackResponse result = new CallbackResponse(callbackContext);
      result.send(PluginResult.Status.NO_RESULT, false);
      return;
    }
    // Same null-player contract as showControllerOnPlayer.
    player.hideController(true);
    CallbackResponse result = new CallbackResponse(callbackContext);
    result.send(PluginResult.Status.NO_RESULT, true);
  }

  /**
   * Same null-player contract as showControllerOnPlayer.
   */
  private static void showMenuOnPlayer(Plugin me, CallbackContext callbackContext) {
    if (player == null) {
      CallbackResponse result = new CallbackResponse(callbackContext);
      result.send(PluginResult.Status.NO_RESULT, false);
      return;
    }
    player.showMenu();
    CallbackResponse result = new CallbackResponse(callbackContext);
    result.send(PluginResult.Status.NO_RESULT, true);
  }

  /**
   * Needs no player: the toast uses the activity as context, so it works before any player exists.
   */
  private void showToastOnPlayer(String msg, CallbackContext callbackContext) {
    Toast toast = Toast.makeText(cordova.getActivity(), msg, Toast.LENGTH_SHORT);
    toast.show();
    CallbackResponse result = new CallbackResponse(callbackContext);
    result.send(PluginResult.Status.NO_RESULT, true);
  }

  /**
   * Passes the raw JSON object to the player; same null-player contract as showControllerOnPlayer.
   */
  private static void setControllerOnPlayer(Plugin me, CallbackContext callbackContext, JSONObject obj) {
    if (player == null) {
      CallbackResponse result = new CallbackResponse(callbackContext);
      result.send(PluginResult.Status.NO_RESULT, false);
      return;
    }
    player.setController(obj);
    CallbackResponse result = new CallbackResponse(callbackContext);
    result.send(PluginResult.Status.NO_RESULT, true);
  }

  /**
   * Answers OK even without a player; the status text is then dropped.
   */
  private static void showSubtitleStatusOnPlayer(Plugin me, String subtext, CallbackContext callbackContext) {
    if (player != null) {
      player.showJsSubtitleStatus(subtext);
    }
    CallbackResponse result = new CallbackResponse(callbackContext);
    result.send(PluginResult.Status.OK, false);
  }

  /**
   * Answers OK even without a player; the subtitle request is then dropped.
   */
  private static void loadSubtitleOnPlayer(Plugin me, String isoLang, String externalUrl, CallbackContext callbackContext) {
    if (player != null) {
      player.loadJsSubtitle(isoLang, externalUrl);
    }
    CallbackResponse result = new CallbackResponse(callbackContext);
    result.send(PluginResult.Status.OK, false);
  }

  /**
   * Crée le lecteur (direct) s'il n'existe pas encore, sinon réutilise
   * l'instance courante et lance la lecture de l'URL fournie.
   */
  private void startPlayer(Plugin plugin, JSONArray args, CallbackContext callbackContext) {
    mkPlayer current = player;
    // Read before any change. When the player is being created, current was null, so a new live
    // player starts non-fullscreen.
    boolean previousFullscreen = (current != null) ? current.isFullscreen() : false;
    JSONObject config = args.optJSONObject(0);
    // Defaults to "exo" when config or the key is missing; only "vlc", in any letter case, selects
    // VLC mode.
    String currentPlayer = (config != null) ? config.optString("currentPlayer", "exo") : "exo";
    try {
      if (player == null) {
        // Creation path: builds the player from config, sets live-mode flags, then createPlayer.
        // The reuse path instead swaps the config and plays the url directly.
        player = new mkPlayer(new Configuration(config), cordova.getActivity(), callbackContext, webView);
        player.setFullscreen(previousFullscreen);
        player.setVodPlayer(false);
        player.setFirstLoadVod(true); 
        if(currentPlayer == null || !currentPlayer.equalsIgnoreCase("vlc")){
          player.setVlcPlayer(false);
        } else { 
          player.setVlcPlayer(true);
        }
        player.setCurrentPlayer(currentPlayer);
        player.setReplay(false);
        player.createPlayer();
      } else {
        player.setConfig(new Configuration(config));
        // A player that was showing VOD returns to live non-fullscreen; a live player keeps its
        // fullscreen state, so a fullscreen live stream stays fullscreen on channel change.
        player.setFullscreen(player.isVodPlayer() ? false : previousFullscreen);
        player.setVodPlayer(false);
        player.setFirstLoadVod(true); 
        if(currentPlayer == null || !currentPlayer.equalsIgnoreCase("vlc")){
          player.setVlcPlayer(false);
        } else { 
          player.setVlcPlayer(true);
        }
        player.setCurrentPlayer(currentPlayer);
        player.setReplay(false);
        // A missing url, logo or title key throws; the catch below answers ERROR.
        player.play_fullscreen(config.getString("url"), config.getString("logo"), config.getString("title"));
      }
    } catch(Exception e) {
      // A player whose creation threw is closed and dropped, so the next show builds a new one.
      if (current == null && player != null) {
        player.close();
        player = null;
      }
      CallbackResponse result = new CallbackResponse(callbackContext);
      result.send(PluginResult.Status.ERROR, false);
      return;
    }
    CallbackResponse result = new CallbackResponse(callbackContext);
    // Answers with the callback kept once creation or playback has started.
    result.send(PluginResult.Status.NO_RESULT, true);
  } 

  /**
   * Crée ou réutilise le lecteur en mode VOD plein écran, puis retire le fond
   * noir posé par showVodBackdrop sauf si la boîte de dialogue VOD est affichée.
   */
  private void playVodOnPlayer(JSONArray args, Plugin plugin, CallbackContext callbackContext, Activity activity) {
    JSONObject config = args.optJSONObject(0);
    // replay defaults to false when absent; currentPlayer follows the same "exo"/"vlc" rule as
    // startPlayer.
    boolean replay = (config != null) ? config.optBoolean("replay", false) : false;
    String currentPlayer = (config != null) ? config.optString("currentPlayer", "exo") : "exo";
    mkPlayer existing = player;
    boolean failed = false;
    try {
      if (player == null) {
        player = new mkPlayer(new Configuration(config), cordova.getActivity(), callbackContext, webView);
        player.setConfig(new Configuration(config));
        // VOD is always fullscreen, both for a new player and for a reused one.
        player.setFullscreen(true);
        player.setVodPlayer(true);
        player.setFirstLoadVod(true);
        player.setVlcPlayer(currentPlayer != null && currentPlayer.equalsIgnoreCase("vlc"));
        player.setCurrentPlayer(currentPlayer);
        player.setReplay(replay);
        player.createPlayer();
      } else {
        player.setConfig(new Configuration(config));
        player.setFullscreen(true);
        player.setVodPlayer(true);
        player.setFirstLoadVod(true);
        player.setVlcPlayer(currentPlayer != null && currentPlayer.equalsIgnoreCase("vlc"));
        player.setCurrentPlayer(currentPlayer);
        player.setReplay(replay);
        // Like the live reuse path, missing keys throw into the catch, which answers ERROR.
        player.play_fullscreen(config.getString("url"), config.getString("logo"), config.getString("title"));
      }
    } catch(Exception e) {
      // A player whose creation threw is closed and dropped, so the next showVod builds a new one.
      if (existing == null && player != null) {
        player.close();
        player = null;
      }
      failed = true;
    }
    CallbackResponse result = new CallbackResponse(callbackContext);
    // The reply is sent before the backdrop is handled, so JavaScript hears back even if backdrop
    // removal has nothing to do.
    result.send(failed ? PluginResult.Status.ERROR : PluginResult.Status.NO_RESULT, !failed);

    mkPlayer current = player;
    // The black backdrop from showVodBackdrop stays while the VOD dialog is showing and is
    // otherwise removed. This also runs when creation failed and player is still null, so the
    // screen is not left black.
    if (current == null || !current.isVodDialogShowing()) {
      removeVodBackdrop(activity);
    }
  }

  /** Removes the black backdrop that showVodBackdrop laid on the decor view, if it is there. */
  static void removeVodBackdrop(Activity activity) {
    ViewGroup decorView = null;
    if (activity != null && activity.getWindow() != null) {
      View v = activity.getWindow().getDecorView();
      if (v instanceof ViewGroup) decorView = (ViewGroup) v;
    }
    if (decorView != null) {
      View backdrop = decorView.findViewWithTag(VodBackdrop.TAG);
      if (backdrop != null) {
        decorView.removeView(backdrop);
      }
    }
  }
  
  private static void closeOnPlayer(Plugin me, CallbackContext callbackContext) {
    // Works on a local copy; player is reset only if it still points to the instance just closed.
    mkPlayer current = player;
    if (current == null) {
      CallbackResponse result = new CallbackResponse(callbackContext);
      result.send(PluginResult.Status.OK, false);
      return;
    }
    current.close();
    // Only a VOD player is released. A closed live player stays in player and is reused by the
    // next "show".
    if (current.isVodPlayer() && player == current) {
      player = null;
    }
    CallbackResponse result = new CallbackResponse(callbackContext);
    // Answers OK without keeping the callback, with or without a player.
    result.send(PluginResult.Status.OK, false);
  }

  private static void showLiveOnPlayer(Plugin me, CallbackContext callbackContext, JSONArray args) {
    if (player == null) {
      CallbackResponse result = new CallbackResponse(callbackContext);
      result.send(PluginResult.Status.NO_RESULT, false);
      return;
    }

    try {
      // Passes the first argument object, possibly null, to the player; any exception is ignored
      // and the call still answers.
      JSONObject config = args.optJSONObject(0);
      player.showLive(config);
    } catch(Exception e) {
    }
    CallbackResponse result = new CallbackResponse(callbackContext);
    result.send(PluginResult.Status.NO_RESULT, true);
  }

  private static void toggleFullscreenOnPlayer(Plugin me, CallbackContext callbackContext) {
    if (player == null) {
      CallbackResponse result = new CallbackResponse(callbackContext);
      result.send(PluginResult.Status.NO_RESULT, false);
      return;
    }
    // If toggling throws, the response is sent as an empty object with no "fullScreen" key.
    JSONObject response = new JSONObject();
    try {
      player.toggleFullscreen();
      response.put("fullScreen", player.isFullscreen());
    } catch (Exception ex) {
    }
    CallbackResponse result = new CallbackResponse(callbackContext);
    result.send(PluginResult.Status.OK, response, true);
  }

  /** Pose un fond noir sur la vue racine, puis lance la VOD à la frame suivante. */
  private void showVodBackdrop(final JSONArray args, final Plugin plugin, final CallbackContext callbackContext) {
    // The decor view is the window's root; the backdrop is added there so it covers the WebView
    // and everything else.
    final AppCompatActivity activity = cordova.getActivity();
    ViewGroup decorView = null;
    if (activity != null && activity.getWindow() != null) {
      View v = activity.getWindow().getDecorView();
      if (v instanceof ViewGroup) decorView = (ViewGroup) v;
    }
    // The tag lookup keeps repeated showVod calls from stacking several backdrops.
    if (decorView != null && decorView.findViewWithTag(VodBackdrop.TAG) == null) {
      View backdrop = new View(activity);
      backdrop.setTag(VodBackdrop.TAG);
      backdrop.setBackgroundColor(Color.BLACK);
      // Not focusable, not clickable and hidden from accessibility, so it only covers the screen
      // visually.
      backdrop.setFocusable(false);
      backdrop.setClickable(false);
      backdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      decorView.addView(backdrop, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    // showVod is deferred twice: first to the next frame through Choreographer, so the black view
    // can be drawn, then to the main handler, so playback setup runs after the frame callback
    // rather than inside it.
    final Runnable reveal = () -> showVod(this, args, plugin, callbackContext, activity);
    final Handler handler = new Handler(Looper.getMainLooper());

    Choreographer.getInstance().postFrameCallback(frameTimeNanos -> handler.post(reveal));
  }

  private static void setStreamOnPlayer(Plugin me, CallbackContext callbackContext, JSONObject config, String url, JSONObject mediaSession) {
    // Same null-player contract as showControllerOnPlayer; otherwise swaps config, marks a first
    // load and passes the parsed url with the media-session object.
    if (player == null) {
      CallbackResponse result = new CallbackResponse(callbackContext);
      result.send(PluginResult.Status.NO_RESULT, false);
      return;
    }
    // A config object brings its url and texts; a bare url keeps the player's config.
    Configuration next = config != null ? new Configuration(config) : null;
    if (next != null) player.setConfig(next);
    player.setFirstLoadVod(true); 
    player.setStream(next != null ? next.getUri() : Uri.parse(url), mediaSession);
    CallbackResponse result = new CallbackResponse(callbackContext);
    result.send(PluginResult.Status.NO_RESULT, true);
  }

  private static void stopOnPlayer(Plugin me, CallbackContext callbackContext) {
    // Same null-player contract as showControllerOnPlayer.
    if (player == null) {
      CallbackResponse result = new CallbackResponse(callbackContext);
      result.send(PluginResult.Status.NO_RESULT, false);
      return;
    }
    player.stop();
    CallbackResponse result = new CallbackResponse(callbackContext);
    result.send(PluginResult.Status.NO_RESULT, true);
  }

  public static void showSubtitleStatus(Plugin me, String subtext, CallbackContext callbackContext) {
    showSubtitleStatusOnPlayer(me, subtext, callbackContext);
  }

  public static void showVod(Plugin me, JSONArray args, Plugin plugin, CallbackContext callbackContext, AppCompatActivity activity) {
    me.playVodOnPlayer(args, plugin, callbackContext, activity);
  }

  public static void closePlayer(Plugin me, CallbackContext callbackContext) {
    closeOnPlayer(me, callbackContext);
  }

  public static void toggleFullscreen(Plugin me, CallbackContext callbackContext) {
    toggleFullscreenOnPlayer(me, callbackContext);
  }


  public static void showWithBackdrop(Plugin me, Plugin plugin, JSONArray args, CallbackContext callbackContext) {
    me.showVodBackdrop(args, plugin, callbackContext);
  }

  public static void loadSubtitle(Plugin me, String isoLang, String externalUrl, CallbackContext callbackContext) {
    loadSubtitleOnPlayer(me, isoLang, externalUrl, callbackContext);
  }

  /** Mode en mémoire, sinon valeur persistée, sinon détection de l'appareil. */
  private static boolean resolveMobileAppMode(Activity activity) {
    // Order: cached value, then stored preference, then device detection. Example: first call on a
    // 720dp tablet with nothing stored gives false, cached in memory but not written to
    // preferences; only setMobileAppMode persists.
    Boolean active = mobileAppMode;
    if (active != null) return active;
    SharedPreferences prefs = activity.getSharedPreferences(ORIENTATION_PREFS, Context.MODE_PRIVATE);
    if (prefs.contains(MOBILE_APP_KEY)) {
      active = prefs.getBoolean(MOBILE_APP_KEY, false);
      mobileAppMode = active;
      return active;
    }
    active = deviceIsPhone(activity);
    mobileAppMode = active;
    return active;
  }

  /**
   * Without an activity the task is not posted, so its callback gets no reply.
   */
  private void runOnUi(Runnable task) {
    Activity activity = (cordova != null) ? cordova.getActivity() : null;
    if (activity == null) return;
    activity.runOnUiThread(task);
  }

  /**
   * Read-only version of toggleFullscreenOnPlayer: answers OK with {"fullScreen": boolean} and
   * keeps the callback.
   */
  private static void fullscreenStateOnPlayer(Plugin me, CallbackContext callbackContext) {
    if (player == null) {
      CallbackResponse result = new CallbackResponse(callbackContext);
      result.send(PluginResult.Status.NO_RESULT, false);
      return;
    }
    JSONObject response = new JSONObject();
    try {
      response.put("fullScreen", player.isFullscreen());
    } catch (Exception ex) {
    }
    CallbackResponse result = new CallbackResponse(callbackContext);
    result.send(PluginResult.Status.OK, response, true);
  }


  public static void setStream(Plugin me, CallbackContext callbackContext, JSONObject config, String url, JSONObject mediaSession) {
    setStreamOnPlayer(me, callbackContext, config, url, mediaSession);
  }
  public static void setMobileAppMode(Activity activity, boolean active) {
    // The memory value is updated first, so the mode applies in this process even when activity is
    // null and nothing is persisted.
    mobileAppMode = active;
    if (activity == null) return;
    SharedPreferences prefs = activity.getSharedPreferences(ORIENTATION_PREFS, Context.MODE_PRIVATE);
    // apply() writes the preference asynchronously; the orientation is applied right after, from
    // the value already in memory.
    prefs.edit().putBoolean(MOBILE_APP_KEY, active).apply();
    applyBaseOrientation(activity);
  }
  public static void getFullscreen(Plugin me, CallbackContext callbackContext) {
    fullscreenStateOnPlayer(me, callbackContext);
  }

  public static void setController(Plugin me, CallbackContext callbackContext, JSONObject obj) {
    setControllerOnPlayer(me, callbackContext, obj);
  }

  public boolean getAndroidTv() {
    // Narrower than deviceIsTelevision: only the UI mode is checked, with no leanback or feature
    // fallback.
    UiModeManager uiModeManager = (UiModeManager)cordova.getActivity().getSystemService(Activity.UI_MODE_SERVICE);
    return uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    try{
      if(action.equals("getAppMode")){
        Activity activity = cordova.getActivity();
        // Reports device detection only, not the mode set through setAppMode.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, deviceIsPhone(activity)));
        return true;
      } else if(action.equals("setAppMode")){
        // A missing or non-boolean first argument turns phone mode off.
        final boolean active = args.optBoolean(0, false);
        runOnUi(() -> setAppModeAndRespond(this, active, callbackContext));
        return true;
      } else if(action.equals("restartApp")){
        runOnUi(() -> restartApp(this, callbackContext));
        return true;
      } else if(action.equals("show")){
        runOnUi(() -> launchPlayer(this, this, args, callbackContext));
        return true;
      } else if(action.equals("showLive")){
        // Player-bound actions are refused here when no player exists; the posted task checks
        // again, because the player can be cleared before it runs.
        if(player == null){
          return false;
        }
        runOnUi(() -> showLive(this, callbackContext, args));
        return true;
      } else if(action.equals("toggleFullscreen")){
        if(player == null){
          return false;
        }
        runOnUi(() -> toggleFullscreen(this, callbackContext));
        return true;
      } else if(action.equals("getFullscreen")){
        if(player == null){
          return false;
        }
        runOnUi(() -> getFullscreen(this, callbackContext));
        return true;
      } else if(action.equals("showVod")){
        runOnUi(() -> showWithBackdrop(this, this, args, callbackContext));
        return true;
      } else if(action.equals("setStream")){
        if(player == null){
          return false;
        }
        final String url = args.optString(0, null);
        // Both url and config are read from index 0; mediaSession comes from index 1.
        final JSONObject config = args.optJSONObject(0);
        final JSONObject mediaSession = args.optJSONObject(1);
        runOnUi(() -> setStream(this, callbackContext, config, url, mediaSession));
        return true;
      } else if(action.equals("stop")){
        if(player == null){
          return false;
        }
        runOnUi(() -> stopPlayer(this, callbackContext));
        return true;
      } else if(action.equals("showController")){
        if(player == null){
          return false;
        }
        runOnUi(() -> showController(this, callbackContext));
        return true;
      } else if(action.equals("hideController")){
        if(player == null){
          return false;
        }
        runOnUi(() -> hideController(this, callbackContext));
        return true;
      } else if(action.equals("showMenu")){
        if(player == null){
          return false;
        }
        runOnUi(() -> showMenu(this, callbackContext));
        return true;
      } else if(action.equals("showToast")){
        JSONObject obj = args.optJSONObject(0);
        // A missing object or "msg" key throws into the catch below, which answers JSON_EXCEPTION.
        final String msg = obj.getString("msg");
        runOnUi(() -> showToast(this, msg, callbackContext));
        return true;
      } else if(action.equals("setController")){
        if(player == null){
          return false;
        }
        final JSONObject obj = args.optJSONObject(0);
        runOnUi(() -> setController(this, callbackContext, obj));
        return true;
      } else if(action.equals("dnsSetProvider")){
        // Runs synchronously on the calling thread and answers with the provider DohDns reports
        // after the change.
        DohDns.setFournisseur(args.optString(0, null));
        callbackContext.success(DohDns.getFournisseur());
        return true;
      } else if(action.equals("dnsSetEnabled")){
        DohDns.setActif(args.optBoolean(0, true));
        // Answers 1 or 0 as an integer. A missing argument enables DNS.
        callbackContext.success(DohDns.estActif() ? 1 : 0);
        return true;
      } else if(action.equals("dnsGetState")){
        JSONObject etat = new JSONObject();
        etat.put("enabled", DohDns.estActif());
        etat.put("provider", DohDns.getFournisseur());
        etat.put("activeProvider", DohDns.getFournisseurEnService());
        // Combines the enabled flag, the chosen and in-service providers, and the available
        // provider list into one JSON object.
        etat.put("providers", new JSONArray(DohDns.fournisseursDisponibles()));
        callbackContext.success(etat);
        return true;
      } else if(action.equals("dnsProbe")){
        final String hote = args.optString(0, null);
        // Provider defaults to "system" and the third argument to 8000. The probe runs on
        // Cordova's thread pool, not the calling thread, and answers 1 or 0.
        final String fournisseur = args.optString(1, "system");
        final long timeoutMs = args.optLong(2, 8000L);
        cordova.getThreadPool().execute(() ->
          callbackContext.success(SondeVoie.repond(hote, fournisseur, timeoutMs) ? 1 : 0));
        return true;
      } else if(action.equals("dnsClearCache")){
        DohDns.viderCache();
        callbackContext.success();
        return true;
      } else if(action.equals("subtitleResults")){
        // Catalogue and exclusion list may be null when absent; the two strings default to empty.
        final JSONArray catalogue = args.optJSONArray(0);
        final String actuelle = args.optString(1, "");
        final String coupure = args.optString(2, "");
        final JSONArray excluses = args.optJSONArray(3);
        runOnUi(() -> {
          if(player != null){
            player.showJsSubtitleList(catalogue, actuelle, coupure, excluses);
          }
          CallbackResponse result = new CallbackResponse(callbackContext);
          result.send(PluginResult.Status.OK, false);
        });
        return true;
      } else if(action.equals("subtitleLoad")){
        final String isoLang = args.optString(0, "");
        final String externalUrl = args.optString(1, "");
        runOnUi(() -> loadSubtitle(this, isoLang, externalUrl, callbackContext));
        return true;
      } else if(action.equals("subtitleAi")){
        final JSONObject status = args.optJSONObject(0);
        // A missing status object means hidden, not busy, with an empty label.
        final boolean visible = status != null && status.optBoolean("visible", false);
        final boolean busy = status != null && status.optBoolean("busy", false);
        final String label = status != null ? status.optString("label", "") : "";
        runOnUi(() -> {
          if(player != null){
            player.setAiButton(visible, busy, label);
          }
          CallbackResponse result = new CallbackResponse(callbackContext);
          result.send(PluginResult.Status.OK, false);
        });
        return true;
      } else if(action.equals("subtitleStatus")){
        final String subtext = args.optString(0, "");
        runOnUi(() -> showSubtitleStatus(this, subtext, callbackContext));
        return true;
      } else if(action.equals("close")){
        if(player == null){
          return false;
        }
        runOnUi(() -> closePlayer(this, callbackContext));
        return true;
      } else {
        // Unknown actions are answered here with INVALID_ACTION before returning false.
        CallbackResponse result = new CallbackResponse(callbackContext);
        result.send(PluginResult.Status.INVALID_ACTION, false);
        return false;
      }
    } catch(Exception e) {
      // Any exception while reading arguments or building a reply answers JSON_EXCEPTION and falls
      // through to return false.
      CallbackResponse result = new CallbackResponse(callbackContext);
      result.send(PluginResult.Status.JSON_EXCEPTION, false);
    }
    return false;
  }

  @Override
  public void onPause(boolean multitasking) {
    super.onPause(multitasking);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Closes and releases the player whether it is live or VOD; exceptions are ignored so
    // destruction always completes.
    try {
      if(player != null){
        player.close();
        player = null;
      }
    } catch (Exception ex) {
    }
  }

  @Override
  public void onResume(boolean multitasking) {
    super.onResume(multitasking);
  }
}
