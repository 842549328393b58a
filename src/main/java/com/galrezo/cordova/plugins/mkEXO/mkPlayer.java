/*
 * The native player that Plugin creates for "show" and "showVod" and that MainActivity routes keys
 * and lifecycle events to. createPlayer builds a Dialog over the page holding a UnifiedPlayerView
 * (the video) under the overlay layout (av_player), and a DualPlayerController on the backend that
 * currentPlayer names. The backend's events drive the overlay through LayoutProvider (controller,
 * progress, buffering, codecs) and PlayerChrome (channel, EPG, tech chips); errors show in the
 * player banner. close tears the dialog and backend down; the instance stays reusable.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.evdelia.R;
import com.galrezo.cordova.plugins.mkEXO.cordova.AgentHttp;
import com.galrezo.cordova.plugins.mkEXO.player.DualPlayerController;
import com.galrezo.cordova.plugins.mkEXO.player.IVideoPlayer;
import com.galrezo.cordova.plugins.mkEXO.player.UnifiedPlayerView;
import com.galrezo.cordova.plugins.mkEXO.player.model.CodecInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.MediaType;
import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.utils.PlaybackErrors;
import com.galrezo.cordova.plugins.mkEXO.ui.PlayerChrome;
import com.galrezo.cordova.plugins.mkEXO.ui.PlayerStrings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class mkPlayer {

  /** DPAD_DOWN presses counted by MainActivity's VOD handler; the second one opens the menu. */
  public int ok = 0;

  /** Step of rewind and fastForward. */
  private static final long SEEK_STEP_MS = 10_000L;
  /** Period of the live EPG refresh while the player shows. */
  private static final long LIVE_TICK_MS = 1_000L;

  private Configuration config;
  private final AppCompatActivity activity;
  private final CallbackContext callbackContext;
  private final CordovaWebView webView;
  private final Handler handler = new Handler(Looper.getMainLooper());

  private boolean fullscreen;
  private boolean vodPlayer;
  private boolean replay;
  private boolean vlcPlayer;
  private boolean firstLoadVod;
  private String currentPlayer = "exo";

  private Dialog dialog;
  /** The overlay root (layout_main): LayoutProvider's controller view and PlayerChrome's root. */
  private View root;
  private UnifiedPlayerView playerView;
  private DualPlayerController controller;
  private PlayerChrome chrome;
  /** Media type and backend the controller was built for: a change needs a new controller. */
  private MediaType builtType;
  private DualPlayerController.Backend builtBackend;
  private boolean playing;
  private boolean playingBeforePause;
  private int videoWidth;
  private int videoHeight;

  private final Runnable autoHide = () -> hideController(true);
  private final Runnable liveTick = new Runnable() {
    @Override public void run() {
      if (chrome != null && !vodPlayer) chrome.refreshLive();
      handler.postDelayed(this, LIVE_TICK_MS);
    }
  };

  /** Backend events, posted on the main looper by the backends. */
  private final IVideoPlayer.Callback events = new IVideoPlayer.Callback() {
    @Override public void onPrepared(@NonNull PlaybackInfo info) {
      if (root == null) return;
      videoWidth = info.videoWidth;
      videoHeight = info.videoHeight;
      LayoutProvider.showInfoResoltion(root, activity, info.videoWidth, info.videoHeight,
          info.videoCodec.codec, info.audioCodec.codec);
      LayoutProvider.showInfoVod(root, activity, info.subtitleTracks.size(), info.audioTracks.size());
      refreshTechChips(mkPlayer.this);
    }

    @Override public void onPlaybackStateChanged(boolean isPlaying) {
      playing = isPlaying;
      if (root != null) LayoutProvider.hidePlayPause(root, activity, !isPlaying);
    }

    @Override public void onPlaybackEnded() {
      playing = false;
      if (root != null) LayoutProvider.hidePlayPause(root, activity, true);
    }

    @Override public void onError(@NonNull String message) {
      if (root != null) AppMessageBanner.show(activity, root, message);
    }

    @Override public void onBuffering(boolean isBuffering) {
      if (root == null) return;
      LayoutProvider.showBufferingVisibility(root, activity,
          isBuffering && config.getShowSpinner(), 0, false);
    }

    @Override public void onTracksChanged() {
      refreshTechChips(mkPlayer.this);
    }

    @Override public void onPositionChanged(long positionMs) {
      if (root == null || controller == null) return;
      if (vodPlayer) {
        long duration = controller.getDurationMs();
        LayoutProvider.updateProgressBarVod(root, activity, duration, positionMs);
        if (chrome != null) chrome.onProgress(positionMs, duration, controller.getPlaybackSpeed());
      } else {
        LayoutProvider.setupProgressBarPosition(root, activity, positionMs);
      }
    }

    @Override public void onVideoSizeChanged(int width, int height) {
      videoWidth = width;
      videoHeight = height;
      refreshTechChips(mkPlayer.this);
    }

    @Override public void onDurationChanged(long durationMs) {
      if (root != null) LayoutProvider.setupProgressBarDuration(root, activity, durationMs);
    }
  };

  public mkPlayer(Configuration config, AppCompatActivity activity, CallbackContext callbackContext, CordovaWebView webView) {
    this.config = config;
    this.activity = activity;
    this.callbackContext = callbackContext;
    this.webView = webView;
  }

  public void setConfig(Configuration config) { this.config = config; }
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

  public void setFullscreen(boolean fullscreen) {
    this.fullscreen = fullscreen;
    applyWindowGeometry();
  }

  public void showToast(String msg) {
    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
  }

  /** Builds the player (dialog, views, backend) and starts the config's media. */
  public void createPlayer() {
    play_fullscreen(config.getUri().toString(), config.getLogo(), config.getTitle());
  }

  /**
   * Plays url on the player: the dialog and backend are built when missing, or rebuilt when the
   * backend or media type has changed since they were built.
   */
  public void play_fullscreen(String url, String logo, String title) {
    // The trial check: once the trial has expired nothing plays.
    if (config.getTrialExpire()) {
      showToast(PlayerStrings.get(config, "trial"));
      return;
    }
    PlaybackErrors.setTraducteur(new PlayerCallbacks(this));
    AgentHttp.definir(config.getUserAgent());
    MediaType type = vodPlayer ? MediaType.VOD : MediaType.LIVE;
    DualPlayerController.Backend backend = backendFor(currentPlayer, vlcPlayer);
    if (dialog == null) {
      buildDialog();
    }
    if (controller == null || builtType != type || builtBackend != backend) {
      releaseController();
      controller = new DualPlayerController(activity, playerView.getVideoSurfaceView(), backend, 0, type);
      controller.setSubtitleView(playerView.getSubtitleView());
      controller.setVlcSubtitleSurface(playerView.getVlcSubtitleSurface());
      controller.setCallback(events);
      builtType = type;
      builtBackend = backend;
      controller.playUrl(url);
    } else {
      controller.stopAndPlay(url);
    }
    bindOverlay();
    showController();
  }

  /** "vlc" (or the VLC flag) selects VLC, "mpv" selects mpv, anything else Media3. */
  static DualPlayerController.Backend backendFor(String currentPlayer, boolean vlc) {
    if (vlc || "vlc".equalsIgnoreCase(currentPlayer)) return DualPlayerController.Backend.VLC;
    if ("mpv".equalsIgnoreCase(currentPlayer)) return DualPlayerController.Backend.MPV;
    return DualPlayerController.Backend.MEDIA3;
  }

  private void buildDialog() {
    root = LayoutInflater.from(activity).inflate(R.layout.av_player, null);
    playerView = new UnifiedPlayerView(activity);
    ((ViewGroup) root).addView(playerView, 0, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    chrome = new PlayerChrome(activity, root, Plugin.deviceIsTelevision(activity));
    root.setOnClickListener(v -> {
      if (LayoutProvider.isControlPlayerVisible(root, activity)) hideController(true);
      else showController();
    });
    root.findViewById(R.id.play_pause).setOnClickListener(v -> playPause());
    // The dialog hands its keys to the activity, whose dispatchKeyEvent routes them.
    dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
      @Override public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        return activity.dispatchKeyEvent(event);
      }
    };
    dialog.setContentView(root);
    dialog.setCancelable(false);
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    applyWindowGeometry();
    dialog.show();
    handler.removeCallbacks(liveTick);
    handler.post(liveTick);
  }

  /** Fullscreen, or the page's box (widthPlayer, hieghtPlayer, positionLeftPlayer, positionTopPlayer, in dp). */
  private void applyWindowGeometry() {
    Window window = dialog != null ? dialog.getWindow() : null;
    if (window == null) return;
    WindowManager.LayoutParams lp = window.getAttributes();
    float density = activity.getResources().getDisplayMetrics().density;
    boolean windowed = !fullscreen && config.getWidthPlayer() > 0 && config.getHieghtPlayer() > 0;
    if (windowed) {
      lp.gravity = Gravity.TOP | Gravity.START;
      lp.width = Math.round(config.getWidthPlayer() * density);
      lp.height = Math.round(config.getHieghtPlayer() * density);
      lp.x = Math.round(config.getPositionLeftPlayer() * density);
      lp.y = Math.round(config.getPositionTopPlayer() * density);
      // Touches outside the box reach the page.
      lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    } else {
      lp.gravity = Gravity.CENTER;
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = WindowManager.LayoutParams.MATCH_PARENT;
      lp.x = 0;
      lp.y = 0;
      lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }
    window.setAttributes(lp);
  }

  /** The controller's texts: the config's "controller" object, else its title and logo. */
  private JSONObject controllerInfo() {
    JSONObject info = config.getController();
    if (info != null) return info;
    info = new JSONObject();
    try {
      info.put("streamTitle", config.getTitle());
      info.put("streamImage", config.getLogo());
    } catch (Exception ignored) {
    }
    return info;
  }

  private void bindOverlay() {
    if (root == null) return;
    chrome.bind(config, vodPlayer);
    LayoutProvider.setupBar(root, activity, controllerInfo(), vodPlayer, !vodPlayer);
    if (!vodPlayer) chrome.refreshLive();
  }

  private void releaseController() {
    if (controller == null) return;
    try {
      controller.setCallback(null);
      controller.release();
    } catch (Throwable ignored) {
    }
    controller = null;
    builtType = null;
    builtBackend = null;
    playing = false;
  }

  /** The new config's stream on the existing player. */
  public void setStream(Uri uri, JSONObject mediaSession) {
    if (controller == null || uri == null) return;
    controller.stopAndPlay(uri.toString());
    bindOverlay();
  }

  /** Shows the live overlay again, with the channel and EPG of the given config if any. */
  public void showLive(JSONObject config) {
    if (config != null) this.config = new Configuration(config);
    bindOverlay();
    showController();
  }

  public void stop() {
    if (controller != null) controller.stop();
  }

  /** Closes the dialog and releases the backend; harmless when already closed. */
  public void close() {
    handler.removeCallbacksAndMessages(null);
    releaseController();
    if (dialog != null) {
      try {
        dialog.dismiss();
      } catch (Throwable ignored) {
      }
    }
    dialog = null;
    root = null;
    playerView = null;
    chrome = null;
  }

  /** Live player: windowed ↔ fullscreen. */
  public void toggleFullscreen() {
    setFullscreen(!fullscreen);
    if (fullscreen) showController();
  }

  public boolean isVodDialogShowing() { return false; }

  public void showController() {
    if (root == null) return;
    LayoutProvider.showControlPlayer(root, activity, !playing);
    chrome.onControls(true);
    handler.removeCallbacks(autoHide);
    handler.postDelayed(autoHide, config.getHideTimeout());
  }

  public void hideController(boolean byKey) {
    handler.removeCallbacks(autoHide);
    if (root == null) return;
    LayoutProvider.hideControlPlayer(root, activity, playing, byKey);
    chrome.onControls(false);
  }

  /** Overlay text and logo from the page (streamTitle, streamEpg, streamDescription, streamImage). */
  public void setController(JSONObject obj) {
    if (root == null || obj == null) return;
    LayoutProvider.setupController(root, activity, obj, false);
    showController();
  }

  public void showMenu() {}
  public boolean menuDialogHasDisplayed() { return false; }

  public void playPause() {
    if (controller == null) return;
    if (controller.isPlaying()) controller.pause();
    else controller.play();
  }

  public void rewind() {
    if (controller != null) controller.seekTo(Math.max(0L, controller.getPositionMs() - SEEK_STEP_MS));
  }

  public void fastForward() {
    if (controller == null) return;
    long target = controller.getPositionMs() + SEEK_STEP_MS;
    long duration = controller.getDurationMs();
    controller.seekTo(duration > 0 ? Math.min(target, duration) : target);
  }

  public void showJsSubtitleList(JSONArray catalogue, String current, String cutoff, JSONArray excluded) {}
  public void showJsSubtitleStatus(String text) {}
  public void loadJsSubtitle(String isoLang, String externalUrl) {}
  public void setAiButton(boolean visible, boolean busy, String label) {}

  public void onResume() {
    if (controller != null && playingBeforePause) controller.play();
    playingBeforePause = false;
  }

  public void onPause() {
    playingBeforePause = controller != null && controller.isPlaying();
    if (playingBeforePause) controller.pause();
  }

  /** The chrome hides in picture-in-picture and comes back after. */
  public void onPictureInPictureModeChanged(boolean inPip) {
    if (inPip) hideController(false);
    else showController();
  }

  public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    applyWindowGeometry();
    if (controller != null) controller.refreshVideoSurface();
  }

  /** Stops the current episode and plays episode index (of count) at url. */
  static void callStopAndPlayNextEpisode(mkPlayer p, int index, String url, int count) {
    if (p.controller == null || url == null || url.isEmpty()) return;
    p.controller.stopAndPlay(url);
    p.bindOverlay();
  }

  /** Tech chips from the selected video and audio tracks. */
  static void refreshTechChips(mkPlayer p) {
    if (p.chrome == null || p.controller == null) return;
    CodecInfo video = p.controller.getVideoCodecInfo();
    CodecInfo audio = p.controller.getAudioCodecInfo();
    int width = video.width != null ? video.width : p.videoWidth;
    int height = video.height != null ? video.height : p.videoHeight;
    String language = null;
    for (com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo t : p.controller.listAudioTracks()) {
      if (t.selected) language = t.lang;
    }
    p.chrome.onTechInfo(width, height, video.fps, video.codec, audio.codec, audio.channels, language);
  }

  /** PlaybackErrors' texts from the config's errorStrings (blank: the built-in text). */
  static String translateErrorLabel(mkPlayer p, String key) {
    return p.config != null ? p.config.getErrorString(key) : null;
  }

  /** A short sideways shake. */
  static void nudgeView(View v) {
    ObjectAnimator.ofFloat(v, View.TRANSLATION_X, 0f, -12f, 12f, -6f, 0f).setDuration(240).start();
  }

  /** Fades the view out, then hides it. */
  static void fadeOutView(View v) {
    v.animate().alpha(0f).setDuration(200).withEndAction(() -> PlayerChrome.hideView(v)).start();
  }
}
