/*
 * The native player that Plugin creates for "show" and "showVod" and that MainActivity routes keys
 * and lifecycle events to. createPlayer builds a Dialog over the page holding a UnifiedPlayerView
 * (the video) under the overlay layout (av_player), and a DualPlayerController on the backend that
 * currentPlayer names. The backend's events drive the overlay through LayoutProvider (controller,
 * progress, buffering, codecs) and PlayerChrome (channel, EPG, tech chips); errors show in the
 * player banner. close tears the dialog and backend down; the instance stays reusable.
 * VOD adds the resume prompt, seeking, the settings sheet (SettingsPageBuilder pages), subtitles
 * from the page or from a file, the up-next card, brightness and volume swipes and picture in
 * picture. The static helpers are the entry points of the small listener and runnable classes
 * of this package (PlayerClickListener, MkPlayerActionRunnable, ...), each named by its kind.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.evdelia.MainActivityKt;
import com.evdelia.R;
import com.galrezo.cordova.plugins.mkEXO.cordova.AgentHttp;
import com.galrezo.cordova.plugins.mkEXO.player.DualPlayerController;
import com.galrezo.cordova.plugins.mkEXO.player.ExternalSubtitles;
import com.galrezo.cordova.plugins.mkEXO.player.IVideoPlayer;
import com.galrezo.cordova.plugins.mkEXO.player.UnifiedPlayerView;
import com.galrezo.cordova.plugins.mkEXO.player.model.CodecInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.MediaType;
import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.VideoFitMode;
import com.galrezo.cordova.plugins.mkEXO.player.VlcFloatActionRunnable;
import com.galrezo.cordova.plugins.mkEXO.player.utils.PlaybackErrors;
import com.galrezo.cordova.plugins.mkEXO.ui.LevelControls;
import com.galrezo.cordova.plugins.mkEXO.ui.PlayerChrome;
import com.galrezo.cordova.plugins.mkEXO.ui.PlayerStrings;
import com.galrezo.cordova.plugins.mkEXO.ui.SettingsSheet;
import com.galrezo.cordova.plugins.mkEXO.ui.UpNextCard;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class mkPlayer {

  /** DPAD_DOWN presses counted by MainActivity's VOD handler; the second one opens the menu. */
  public int ok = 0;

  /** Step of rewind and fastForward. */
  private static final long SEEK_STEP_MS = 10_000L;
  /** Key repeats within this delay add up before the seek is made. */
  private static final long SEEK_COMMIT_MS = 600L;
  /** Period of the live EPG refresh while the player shows. */
  private static final long LIVE_TICK_MS = 1_000L;
  /** Period at which loaded subtitles follow the position. */
  private static final long SUBTITLE_TICK_MS = 100L;
  /** One press of a subtitle timing button. */
  private static final long TIMING_STEP_MS = 250L;
  private static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
  private static final String PREFS = "evdelia_player";
  private static final String STYLE_KEY = "subtitleStyle";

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
  private LevelControls levels;
  private SettingsSheet sheet;
  private UpNextCard upNext;
  private Dialog resumeDialog;
  private CastHelper cast;
  /** Media type and backend the controller was built for: a change needs a new controller. */
  private MediaType builtType;
  private DualPlayerController.Backend builtBackend;
  private boolean playing;
  private boolean playingBeforePause;
  private int videoWidth;
  private int videoHeight;
  /** Target of the seek that rewind and fastForward prepare; -1 when none waits. */
  private long seekPreviewMs = -1;
  private static final Object SEEK_TOKEN = new Object();
  /** The VOD's url while the resume prompt waits. */
  private String pendingUrl;
  /** The episode ends without the up-next card once the viewer chose the credits. */
  private boolean upNextDone;

  /** Subtitles loaded from a file, drawn by the player, shifted by subtitleOffsetMs. */
  private ExternalSubtitles externalSubtitles;
  private long subtitleOffsetMs;
  /** What the page sent for the subtitles page. */
  private JSONArray jsCatalogue;
  private String jsCurrent = "";
  private String subtitleStatus = "";
  private boolean aiVisible;
  private boolean aiBusy;
  private String aiLabel = "";

  private final Runnable autoHide = () -> hideController(true);
  private final Runnable liveTick = new Runnable() {
    @Override public void run() {
      if (chrome != null && !vodPlayer) chrome.refreshLive();
      handler.postDelayed(this, LIVE_TICK_MS);
    }
  };
  private final Runnable subtitleTick = new Runnable() {
    @Override public void run() {
      if (externalSubtitles == null || controller == null || playerView == null) return;
      long at = controller.getPositionMs() - subtitleOffsetMs;
      playerView.getSubtitleView().setCues(externalSubtitles.cues(externalSubtitles.activeAt(at)));
      handler.postDelayed(this, SUBTITLE_TICK_MS);
    }
  };

  /** What the up-next card's choices do. */
  private final UpNextCard.Listener upNextListener = new UpNextCard.Listener() {
    @Override public void onPlayNext() {
      JSONObject next = config.getUpNext();
      if (next == null) return;
      handler.post(new LayoutPlayerRunnable(mkPlayer.this, config.getEpisodeIndex() + 1,
          next.optString("url", ""), config.getEpisodeList().length()));
    }

    @Override public void onWatchCredits() {
      upNextDone = true;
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
      handler.post(new MkPlayerActionRunnable(mkPlayer.this, 21));
    }

    @Override public void onPlaybackStateChanged(boolean isPlaying) {
      playing = isPlaying;
      if (root != null) LayoutProvider.showPlayPauseState(root, activity, !isPlaying);
    }

    @Override public void onPlaybackEnded() {
      playing = false;
      if (root != null) LayoutProvider.showPlayPauseState(root, activity, true);
      if (vodPlayer && !upNextDone && config.getUpNext() != null) {
        if (upNext == null || !upNext.isShowing()) showUpNext();
      }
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
      handler.post(new MkPlayerActionRunnable(mkPlayer.this, 21));
      handler.post(new MkPlayerActionRunnable(mkPlayer.this, 8));
    }

    @Override public void onPositionChanged(long positionMs) {
      if (root == null || controller == null) return;
      if (vodPlayer) {
        long duration = controller.getDurationMs();
        if (seekPreviewMs < 0) LayoutProvider.updateProgressBarVod(root, activity, duration, positionMs);
        if (chrome != null) chrome.onProgress(positionMs, duration, controller.getPlaybackSpeed());
        long left = duration - positionMs;
        if (config.getUpNext() != null && !upNextDone && duration > 0
            && left <= config.getUpNextSeconds() * 1000L && (upNext == null || !upNext.isShowing())) {
          showUpNext();
        }
      } else {
        LayoutProvider.setupProgressBarPosition(root, activity, positionMs);
      }
    }

    @Override public void onVideoSizeChanged(int width, int height) {
      videoWidth = width;
      videoHeight = height;
      handler.post(new MkPlayerActionRunnable(mkPlayer.this, 21));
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
    if (levels != null) levels.onFullscreenChanged(fullscreen);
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
   * backend or media type has changed since they were built. A VOD with a start position asks
   * first whether to continue there or start over.
   */
  public void play_fullscreen(String url, String logo, String title) {
    if (trialExpired()) return;
    PlaybackErrors.setTraducteur(new PlayerCallbacks(this));
    AgentHttp.definir(config.getUserAgent());
    if (vodPlayer) fullscreen = true;
    MediaType type = vodPlayer ? MediaType.VOD : MediaType.LIVE;
    DualPlayerController.Backend backend = backendFor(currentPlayer, vlcPlayer);
    if (dialog == null) {
      buildDialog();
    }
    resetForNewMedia();
    boolean fresh = controller == null || builtType != type || builtBackend != backend;
    if (fresh) {
      releaseController();
      int style = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(STYLE_KEY, 0);
      controller = new DualPlayerController(activity, playerView.getVideoSurfaceView(), backend, type);
      controller.setSubtitleView(playerView.getSubtitleView());
      controller.setVlcSubtitleSurface(playerView.getVlcSubtitleSurface());
      controller.setCallback(events);
      controller.setSubtitleStyle(style);
      builtType = type;
      builtBackend = backend;
    }
    applyWindowGeometry();
    bindOverlay();
    long resumeAt = Math.max(config.getStartPositionMs(), config.getSeekTo());
    if (vodPlayer && resumeAt > 0) {
      if (!fresh) controller.stop();
      showResumePrompt(url, resumeAt);
      return;
    }
    if (fresh) controller.playUrl(url);
    else controller.stopAndPlay(url);
    removeBackdrop();
    showController();
  }

  /** The trial check, before any stream starts: once the trial has expired nothing plays. */
  private boolean trialExpired() {
    if (!config.getTrialExpire()) return false;
    showToast(PlayerStrings.get(config, "trial"));
    return true;
  }

  /** A new media on the built player (setStream, episodes, up next), unless the trial has expired. */
  private boolean playNew(String url) {
    if (trialExpired()) return false;
    resetForNewMedia();
    controller.stopAndPlay(url);
    return true;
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
    sheet = new SettingsSheet((ViewGroup) root);
    levels = LevelControls.attach(activity, root, new LevelControls.Host() {
      @Override public boolean controlsShown() { return root != null && LayoutProvider.isControlPlayerVisible(root, activity); }
      @Override public void onLevelInteraction() { showController(); }
      @Override public boolean levelsAllowed() { return fullscreen; }
      @Override public Window playerWindow() { return dialog != null ? dialog.getWindow() : null; }
    });
    if (levels != null) levels.setLabels(PlayerStrings.get(config, "brightness"), PlayerStrings.get(config, "volume"));
    GestureDetector gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
      @Override public boolean onDown(MotionEvent e) { return true; }
      @Override public boolean onSingleTapConfirmed(MotionEvent e) {
        if (root != null && LayoutProvider.isControlPlayerVisible(root, activity)) hideController(true);
        else showController();
        return true;
      }
    });
    root.setOnTouchListener((v, e) -> new PlayerTouchListener(this, gestures, vodPlayer ? 0 : 1).onTouch(v, e));
    bindControls();
    // The dialog hands its keys to the activity, whose dispatchKeyEvent routes them; the settings
    // sheet and the up-next card take the keys they need first.
    dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
      @Override public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        if (sheet != null && sheet.isShowing()) {
          return sheet.onKey(event) || super.dispatchKeyEvent(event);
        }
        if (upNext != null && upNext.isShowing() && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
          return super.dispatchKeyEvent(event);
        }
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
    handler.post(new MkPlayerActionRunnable(this, 4));
  }

  /** The controller's buttons, each through a PlayerClickListener of its kind. */
  private void bindControls() {
    int[][] clicks = {
        {R.id.play_pause, -1}, {R.id.episodes_btn, 0}, {R.id.episodes_label, 0}, {R.id.settings_label, 2},
        {R.id.btn_pip, 4}, {R.id.subtitles_layout, 8}, {R.id.audio_layout, 9}, {R.id.fit_label, 10},
        {R.id.next_episode_label, 11}, {R.id.fit_live_label, 15}, {R.id.neighbor_prev, 19},
        {R.id.neighbor_next, 21}, {R.id.prev_channel_label, 19}, {R.id.next_channel_label, 21}, {R.id.btn_cast, 22}};
    for (int[] c : clicks) {
      View v = root.findViewById(c[0]);
      if (v == null) continue;
      v.setOnClickListener(c[1] >= 0 ? new PlayerClickListener(this, c[1]) : x -> new PlayerClickListener(this, vodPlayer ? 7 : 16).onClick(x));
      v.setOnFocusChangeListener((x, has) -> new PlayerFocusListener(this, vodPlayer ? 0 : 1).onFocusChange(x, has));
    }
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

  /** The black view Plugin lays over the page for a VOD goes once the player shows. */
  private void removeBackdrop() {
    Plugin.removeVodBackdrop(activity);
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
    if (controller == null || uri == null || !playNew(uri.toString())) return;
    handler.post(new MkPlayerActionRunnable(this, 3));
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
    new UiRunnable(0, this).run();
    if (sheet != null) sheet.close();
    if (resumeDialog != null) resumeDialog.dismiss();
    resumeDialog = null;
    if (levels != null) levels.release();
    levels = null;
    if (cast != null) cast.onPause();
    cast = null;
    releaseController();
    externalSubtitles = null;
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
    sheet = null;
    removeBackdrop();
  }

  /** Live player: windowed ↔ fullscreen. */
  public void toggleFullscreen() {
    setFullscreen(!fullscreen);
    if (fullscreen) showController();
  }

  /** True while the VOD's resume prompt waits for an answer. */
  public boolean isVodDialogShowing() {
    return resumeDialog != null && resumeDialog.isShowing();
  }

  public void showController() {
    if (root == null) return;
    LayoutProvider.showControlPlayer(root, activity, !playing);
    chrome.onControls(true);
    if (levels != null) levels.onControlsShown();
    handler.removeCallbacks(autoHide);
    handler.postDelayed(autoHide, config.getHideTimeout());
    if (vodPlayer) handler.post(new MkPlayerActionRunnable(this, 1));
  }

  public void hideController(boolean byKey) {
    handler.removeCallbacks(autoHide);
    if (root == null) return;
    LayoutProvider.hideControlPlayer(root, activity, playing, byKey);
    chrome.onControls(false);
    if (levels != null) levels.onControlsHidden(byKey);
  }

  /** Overlay text and logo from the page (streamTitle, streamEpg, streamDescription, streamImage). */
  public void setController(JSONObject obj) {
    if (root == null || obj == null) return;
    LayoutProvider.setupController(root, activity, obj, false);
    showController();
  }

  /** The settings sheet, on its main page. */
  public void showMenu() {
    if (sheet == null) return;
    sheet.close();
    sheet.open(new SettingsPageBuilder(this, 4));
  }

  public boolean menuDialogHasDisplayed() {
    return sheet != null && sheet.isShowing();
  }

  public void playPause() {
    if (controller == null) return;
    if (controller.isPlaying()) controller.pause();
    else controller.play();
  }

  public void rewind() {
    seekPreview(-SEEK_STEP_MS);
  }

  public void fastForward() {
    seekPreview(SEEK_STEP_MS);
  }

  /** Moves the pending seek target and shows it; the seek is made once the keys stop. */
  private void seekPreview(long step) {
    if (controller == null) return;
    long from = seekPreviewMs >= 0 ? seekPreviewMs : controller.getPositionMs();
    long duration = controller.getDurationMs();
    long target = Math.max(0L, from + step);
    seekPreviewMs = duration > 0 ? Math.min(target, duration) : target;
    if (root != null && vodPlayer) LayoutProvider.updateProgressBarVod(root, activity, duration, seekPreviewMs);
    handler.removeCallbacksAndMessages(SEEK_TOKEN);
    handler.postAtTime(new MkPlayerActionRunnable(this, 24), SEEK_TOKEN,
        android.os.SystemClock.uptimeMillis() + SEEK_COMMIT_MS);
  }

  // ---- Subtitles from the page and from files ---------------------------------------------

  public void showJsSubtitleList(JSONArray catalogue, String current, String cutoff, JSONArray excluded) {
    jsCatalogue = catalogue;
    jsCurrent = current != null ? current : "";
    handler.post(new MkPlayerActionRunnable(this, 8));
  }

  public void showJsSubtitleStatus(String text) {
    subtitleStatus = text != null ? text : "";
    handler.post(new MkPlayerActionRunnable(this, 8));
  }

  public void setAiButton(boolean visible, boolean busy, String label) {
    aiVisible = visible;
    aiBusy = busy;
    aiLabel = label != null ? label : "";
    handler.post(new MkPlayerActionRunnable(this, 8));
  }

  /** Fetches the subtitle file off the UI thread, then draws its cues over the video. */
  public void loadJsSubtitle(String isoLang, String externalUrl) {
    if (externalUrl == null || externalUrl.isEmpty()) return;
    String label = PlayerStrings.get(config, "loadedSubtitle");
    new Thread(() -> {
      ExternalSubtitles parsed = null;
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(externalUrl).openConnection();
        c.setRequestProperty("User-Agent", AgentHttp.actuel());
        try (InputStream in = c.getInputStream()) {
          parsed = ExternalSubtitles.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), isoLang, label);
        } finally {
          c.disconnect();
        }
      } catch (Exception ignored) {
      }
      final ExternalSubtitles loaded = parsed;
      handler.post(() -> {
        if (loaded == null || controller == null || playerView == null) return;
        controller.disableSubtitles();
        externalSubtitles = loaded;
        subtitleOffsetMs = 0;
        handler.removeCallbacks(subtitleTick);
        handler.post(subtitleTick);
        if (root != null) AppMessageBanner.show(activity, root, PlayerStrings.get(config, "subtitleLoaded"));
        handler.post(new MkPlayerActionRunnable(this, 8));
      });
    }, "subtitle-load").start();
  }

  private void clearExternalSubtitles() {
    handler.removeCallbacks(subtitleTick);
    externalSubtitles = null;
    if (playerView != null) playerView.getSubtitleView().setCues(java.util.Collections.emptyList());
  }

  // ---- Up next, resume --------------------------------------------------------------------

  private void showUpNext() {
    JSONObject next = config.getUpNext();
    if (root == null || next == null) return;
    upNext = new UpNextCard((ViewGroup) root, PlayerStrings.get(config, "nextEpisode"),
        next.optString("title", ""), config.getUpNextSeconds(),
        PlayerStrings.get(config, "playNow"), PlayerStrings.get(config, "watchCredits"), upNextListener);
  }

  /** A new media starts with no up-next card, the card allowed again, and no loaded subtitles. */
  private void resetForNewMedia() {
    hideUpNext();
    upNextDone = false;
    clearExternalSubtitles();
  }

  private void hideUpNext() {
    new UiRunnable(0, this).run();
    upNext = null;
  }

  /** Asks whether to continue at resumeAt or start over; the answer starts url. */
  private void showResumePrompt(String url, long resumeAt) {
    pendingUrl = url;
    resumeDialog = new Dialog(activity);
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
    box.setPadding(pad, pad, pad, pad);
    TextView title = new TextView(activity);
    String heading = config.getResumeString("title");
    title.setText(heading.isEmpty() ? PlayerStrings.get(config, "continueWatching") : heading);
    box.addView(title);
    Button resume = new Button(activity);
    String cont = config.getResumeString("resume");
    resume.setText((cont.isEmpty() ? PlayerStrings.get(config, "continueWatching") : cont)
        + " (" + PlayerChrome.formatTime(resumeAt) + ")");
    resume.setOnClickListener(new PlayerActionClickListener(this, resumeDialog, resumeAt, 0));
    box.addView(resume);
    Button restart = new Button(activity);
    String over = config.getResumeString("restart");
    restart.setText(over.isEmpty() ? "Start over" : over);
    restart.setOnClickListener(new PlayerActionClickListener(this, resumeDialog, 0L, 1));
    box.addView(restart);
    resumeDialog.setContentView(box);
    resumeDialog.setCancelable(false);
    resumeDialog.show();
    resume.requestFocus();
  }

  /** The resume prompt's answer: playback starts at positionMs. */
  private void startFrom(Dialog prompt, long positionMs) {
    if (prompt != null) prompt.dismiss();
    resumeDialog = null;
    if (controller == null || pendingUrl == null) return;
    controller.playUrl(pendingUrl);
    if (positionMs > 0) controller.seekTo(positionMs);
    pendingUrl = null;
    removeBackdrop();
    showController();
  }

  // ---- Lifecycle ---------------------------------------------------------------------------

  public void onResume() {
    if (cast != null) cast.onResume();
    if (controller != null && playingBeforePause) controller.play();
    playingBeforePause = false;
  }

  public void onPause() {
    if (cast != null) cast.onPause();
    playingBeforePause = controller != null && controller.isPlaying();
    if (playingBeforePause) controller.pause();
  }

  /** The chrome hides in picture-in-picture and comes back after. */
  public void onPictureInPictureModeChanged(boolean inPip) {
    if (inPip) {
      hideController(false);
      if (sheet != null) sheet.close();
    } else {
      showController();
    }
  }

  public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    handler.post(new MkPlayerActionRunnable(this, 2));
  }

  // ---- Entry points of the listener and runnable classes -----------------------------------

  /**
   * Plays episode index (of the count in the list) at url in place of the current one, under its
   * title: the list's, else the up-next one's. It becomes the episode playing.
   */
  static void callStopAndPlayNextEpisode(mkPlayer p, int index, String url, int count) {
    if (p.controller == null || url == null || url.isEmpty()) return;
    JSONObject episode = index < count ? p.config.getEpisodeList().optJSONObject(index) : null;
    JSONObject upNext = p.config.getUpNext();
    String title = episode != null ? episodeTitle(p, episode, index) : upNext != null ? upNext.optString("title", "") : "";
    if (!p.playNew(url)) return;
    p.config = p.config.forEpisode(index, url, title);
    p.bindOverlay();
    p.showController();
  }

  /** Tech chips from the selected video and audio tracks. */
  static void refreshTechChips(mkPlayer p) {
    if (p.chrome == null || p.controller == null) return;
    CodecInfo video = p.controller.getVideoCodecInfo();
    CodecInfo audio = p.controller.getAudioCodecInfo();
    int width = video.width != null ? video.width : p.videoWidth;
    int height = video.height != null ? video.height : p.videoHeight;
    String language = null;
    for (TrackInfo t : p.controller.listAudioTracks()) {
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

  /** A short pulse of the play/pause icon. */
  static void flashCenterStateIcon(ImageView icon) {
    icon.animate().cancel();
    icon.setScaleX(1.25f);
    icon.setScaleY(1.25f);
    icon.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
  }

  static UpNextCard getUpNext(mkPlayer p) {
    return p.upNext;
  }

  static void showResumePlaybackFromDialog(mkPlayer p, Dialog d, long positionMs, View v) {
    p.startFrom(d, positionMs);
  }

  static void resumePlaybackFromDialog(mkPlayer p, Dialog d, long positionMs, View v) {
    p.startFrom(d, positionMs);
  }

  /** Every overlay touch: the level swipes first, then taps. */
  static boolean handleVodSwipe(mkPlayer p, GestureDetector d, View v, MotionEvent e) {
    boolean level = p.levels != null && p.levels.onOverlayTouch(v, e);
    return d.onTouchEvent(e) || level;
  }

  static boolean onDialogTouched(mkPlayer p, GestureDetector d, View v, MotionEvent e) {
    return handleVodSwipe(p, d, v, e);
  }

  /** Moving between the controls keeps them shown. */
  static void notifyVodDpadFocus(mkPlayer p, View v, boolean hasFocus) {
    if (hasFocus) p.showController();
  }

  static void notifyTvControlFocus(mkPlayer p, View v, boolean hasFocus) {
    if (hasFocus) p.showController();
  }

  // VOD controller (PlayerClickListener kinds 0 to 12)
  static void runVodEpisodesClick(mkPlayer p, View v) {
    if (p.config.isEpisodesViaJs()) new MkPlayerStringTask(p, "episodes", 1).run();
    else if (p.sheet != null) p.sheet.open(new SettingsPageBuilder(p, 3));
  }
  static void onVodOptionViewClick(mkPlayer p, View v) { p.showMenu(); }
  static void runVodMenuClick(mkPlayer p, View v) { p.showMenu(); }
  static void onVodRewindClick(mkPlayer p, View v) { p.rewind(); }
  static void onVodFastForwardClick(mkPlayer p, View v) { p.fastForward(); }
  static void onVodDialogViewClick(mkPlayer p, View v) { p.showController(); }
  static void onVodPlayPauseClick(mkPlayer p, View v) {
    p.playPause();
    if (v instanceof ImageView) new UiRunnable(1, v).run();
  }
  static void onVodSubtitlesClick(mkPlayer p, View v) { openPage(p, 5); }
  static void onVodAudioClick(mkPlayer p, View v) { openPage(p, 0); }
  static void onVodFitClick(mkPlayer p, View v) { openPage(p, 6); }
  static void onVodNextEpisodeClick(mkPlayer p, View v) { p.upNextListener.onPlayNext(); }
  static void onVodCloseClick(mkPlayer p, View v) { p.close(); }

  /** Picture in picture from the VOD controller. */
  static void runVodPipClick(mkPlayer p, View v) {
    p.hideController(false);
    p.activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
  }

  // Live controller (PlayerClickListener kinds 13 to 21)
  static void onDialogViewClick(mkPlayer p, View v) { p.showController(); }
  static void onLiveFullscreenClick(mkPlayer p, View v) { p.toggleFullscreen(); }
  /** The live Format button: the display-mode page, as its VOD twin. */
  static void onLiveFitClick(mkPlayer p, View v) { openPage(p, 6); }
  static void onLivePlayPauseClick(mkPlayer p, View v) {
    p.playPause();
    if (v instanceof ImageView) new UiRunnable(1, v).run();
  }
  static void createDialogClick(mkPlayer p, View v) { p.showController(); }
  static void onDialogCloseClick(mkPlayer p, View v) { p.close(); }
  static void onPrevChannelClick(mkPlayer p, View v) { new MkPlayerStringTask(p, "prevchannel", 1).run(); }
  static void onDialogCancelClick(mkPlayer p, View v) { p.hideController(true); }
  static void onNextChannelClick(mkPlayer p, View v) { new MkPlayerStringTask(p, "nextchannel", 1).run(); }

  /** The cast button (PlayerClickListener's default kind). */
  static void onCastButtonClick(mkPlayer p, View v) {
    if (p.cast != null) p.cast.toggleCast();
  }

  // MkPlayerActionRunnable kinds
  static void runDeferredAction(mkPlayer p) { p.showController(); }
  static void fitVodActionsFor(mkPlayer p) {
    View actions = p.root != null ? p.root.findViewById(R.id.vod_actions) : null;
    if (actions != null) actions.requestLayout();
  }
  static void handleConfigurationChange(mkPlayer p) {
    p.applyWindowGeometry();
    invokeNotifyPlayerSurfaceResized(p);
  }
  static void afterSetStream(mkPlayer p) {
    p.bindOverlay();
    p.showController();
  }
  /**
   * The cast button: a connected session gets the current media at its position and local
   * playback pauses; when the session ends, local playback goes on.
   */
  static void runCastButtonSetup(mkPlayer p) {
    if (p.root == null || p.cast != null) return;
    p.cast = new CastHelper(p.activity, new PlayerCallbacks(p));
    p.cast.setCastButton(p.root.findViewById(R.id.btn_cast));
    p.cast.setCallback(new CastHelper.Callback() {
      @Override public void onCastConnected() {
        if (p.controller == null) return;
        p.cast.loadMedia(p.config.getUri(), p.config.getTitle(), p.config.getLogo(), p.controller.getPositionMs());
        p.controller.pause();
      }

      @Override public void onCastDisconnected() {
        if (p.controller != null) p.controller.play();
      }
    });
    p.cast.onResume();
  }
  static void runBuildTimingPage(mkPlayer p) { openPage(p, 1); }
  static void invokeBuildTimingPageStep(mkPlayer p) { refreshSheet(p); }
  static void requestVodControllerFocusFor(mkPlayer p) {
    View play = p.root != null ? p.root.findViewById(R.id.play_pause) : null;
    if (play != null) play.requestFocus();
  }
  static void runSubtitlesPageRefresh(mkPlayer p) { refreshSheet(p); }
  static void runCloseAction(mkPlayer p) { p.close(); }
  static void runSubtitlesPageBuild(mkPlayer p) { openPage(p, 5); }
  /** The page searches the subtitles (it knows the catalogue): what to look for goes to it. */
  static void invokeStartSubtitleSearch(mkPlayer p) {
    JSONObject q = new JSONObject();
    try {
      q.put("action", "subtitleSearch").put("query", p.config.getOsQuery()).put("year", p.config.getOsYear())
          .put("tmdbId", p.config.getOsTmdbId()).put("lang", p.config.getOsLang()).put("type", p.config.getOsType());
    } catch (Exception ignored) {
    }
    new MkPlayerStringTask(p, q.toString(), 0).run();
  }
  static void showSubtitlesPage(mkPlayer p) { openPage(p, 5); }
  static void runMainPageLayout(mkPlayer p) { refreshSheet(p); }
  static void runMainPageStep(mkPlayer p) { refreshSheet(p); }
  static void invokeNotifyPlayerSurfaceResized(mkPlayer p) {
    if (p.controller != null) p.controller.refreshVideoSurface();
  }
  static void runMainPageRefresh(mkPlayer p) { refreshSheet(p); }
  static void showMainPage(mkPlayer p) { p.showMenu(); }
  static void runMainPageBuild(mkPlayer p) { p.showMenu(); }
  static void runMainPageControls(mkPlayer p) { refreshSheet(p); }
  static void startAiTranslation(mkPlayer p) { new MkPlayerStringTask(p, "subtitleai", 1).run(); }
  static void runBindOverlay(mkPlayer p) { p.bindOverlay(); }
  static void runInitialAction(mkPlayer p) { p.showController(); }
  /** Makes the seek that rewind and fastForward prepared. */
  static void commitSeekPreviewNow(mkPlayer p) {
    if (p.controller != null && p.seekPreviewMs >= 0) p.controller.seekTo(p.seekPreviewMs);
    p.seekPreviewMs = -1;
  }
  static void runRemoveBackdrop(mkPlayer p) { p.removeBackdrop(); }
  static void runPlayPause(mkPlayer p) { p.playPause(); }

  // JS bridge (MkPlayerStringTask)
  /** The text goes back to the page on the show callback, which stays open. */
  static void invokeDispatchDomEventCallback(mkPlayer p, String text) {
    PluginResult r = new PluginResult(PluginResult.Status.OK, text);
    r.setKeepCallback(true);
    if (p.callbackContext != null) p.callbackContext.sendPluginResult(r);
  }
  static void invokeSendJavascriptEvent(mkPlayer p, String event) {
    if (p.webView != null) MainActivityKt.sendJavascriptEvent(p.webView, event);
  }

  // ---- Settings pages ----------------------------------------------------------------------

  private static void openPage(mkPlayer p, int index) {
    if (p.sheet != null) p.sheet.open(new SettingsPageBuilder(p, index));
  }

  /** Builds the page shown again; the row that had the focus (the one picked) keeps it. */
  private static void refreshSheet(mkPlayer p) {
    if (p.sheet == null) return;
    int row = p.sheet.focusedPosition();
    p.sheet.refresh();
    if (row >= 0) p.handler.post(new PlayerIntRunnable(p, row, 4));
  }

  private String t(String key) {
    return PlayerStrings.get(config, key);
  }

  static SettingsSheet.Page invokeBuildMainPage(mkPlayer p) {
    SettingsSheet.Page page = new SettingsSheet.Page(p.t("settings"));
    page.row(p.t("audio"), "", v -> openPage(p, 0));
    page.row(p.t("subtitles"), "", v -> openPage(p, 5));
    float speed = p.controller != null ? p.controller.getPlaybackSpeed() : 1f;
    page.row(p.t("speed"), speed == 1f ? p.t("speedNormal") : speed + "x", v -> openPage(p, 7));
    page.row(p.t("displayMode"), "", v -> openPage(p, 6));
    page.row(p.t("subtitleTiming"), "", v -> openPage(p, 1));
    page.row(p.t("subtitleStyle"), "", v -> openPage(p, 2));
    if (p.config.getEpisodeList().length() > 0) page.row(p.t("episodes"), "", v -> openPage(p, 3));
    return page;
  }

  static SettingsSheet.Page createAudioPage(mkPlayer p) {
    SettingsSheet.Page page = new SettingsSheet.Page(p.t("audio"));
    List<TrackInfo> tracks = p.controller != null ? p.controller.listAudioTracks() : java.util.Collections.emptyList();
    for (int i = 0; i < tracks.size(); i++) {
      TrackInfo track = tracks.get(i);
      int index = i;
      page.row(trackLabel(p, track, i), track.selected ? "\u2713" : "", v -> p.handler.post(new PlayerTrackRunnable(p, index, track)));
    }
    if (tracks.isEmpty()) page.row(p.t("noAudio"), "", null);
    return page;
  }

  private static String trackLabel(mkPlayer p, TrackInfo track, int index) {
    String name = track.title != null && !track.title.isEmpty() ? track.title
        : track.lang != null && !track.lang.isEmpty() ? PlayerStrings.languageName(p.config, track.lang)
        : String.format(p.t("track"), index + 1);
    return track.forced ? name + " (" + p.t("forced") + ")" : name;
  }

  static void onAudioTrackPick(mkPlayer p, int index, TrackInfo track) {
    if (p.controller != null) p.controller.selectAudioTrack(track.id);
    p.handler.postDelayed(new MkPlayerActionRunnable(p, 16), 300);
  }

  static void onSubtitleTrackPick(mkPlayer p, int index, TrackInfo track) {
    p.clearExternalSubtitles();
    if (p.controller != null) p.controller.selectSubtitleTrack(track.id);
    p.handler.postDelayed(new MkPlayerActionRunnable(p, 8), 300);
  }

  static SettingsSheet.Page buildSubtitlesPageFor(mkPlayer p) {
    SettingsSheet.Page page = new SettingsSheet.Page(p.t("subtitles"));
    page.row(p.t("off"), "", v -> {
      p.clearExternalSubtitles();
      if (p.controller != null) p.controller.disableSubtitles();
      refreshSheet(p);
    });
    List<TrackInfo> tracks = p.controller != null ? p.controller.listSubtitleTracks() : java.util.Collections.emptyList();
    for (int i = 0; i < tracks.size(); i++) {
      TrackInfo track = tracks.get(i);
      int index = i;
      page.row(trackLabel(p, track, i), track.selected && p.externalSubtitles == null ? "\u2713" : "",
          v -> p.handler.post(new PlayerTrackRunnable(p, track, index)));
    }
    if (p.externalSubtitles != null) page.row(p.t("loadedSubtitle"), "\u2713", null);
    JSONArray list = p.jsCatalogue;
    for (int i = 0; list != null && i < list.length(); i++) {
      JSONObject item = list.optJSONObject(i);
      if (item == null) continue;
      String url = item.optString("url", "");
      String lang = item.optString("lang", "");
      String name = item.optString("label", item.optString("name", lang));
      page.row(name, url.equals(p.jsCurrent) ? "\u2713" : "", v -> p.loadJsSubtitle(lang, url));
    }
    if (tracks.isEmpty() && p.externalSubtitles == null && (list == null || list.length() == 0)) {
      page.row(p.t("noSubtitles"), "", null);
    }
    page.row(p.t("searchSubtitles"), "", v -> p.handler.post(new MkPlayerActionRunnable(p, 11)));
    if (p.aiVisible) {
      page.row(p.aiLabel, p.aiBusy ? "\u2026" : "", p.aiBusy ? null : v -> p.handler.post(new MkPlayerActionRunnable(p, 20)));
    }
    if (!p.subtitleStatus.isEmpty()) page.row(p.subtitleStatus, "", null);
    return page;
  }

  static SettingsSheet.Page createSpeedPage(mkPlayer p) {
    SettingsSheet.Page page = new SettingsSheet.Page(p.t("speed"));
    float current = p.controller != null ? p.controller.getPlaybackSpeed() : 1f;
    for (float speed : SPEEDS) {
      page.row(speed == 1f ? p.t("speedNormal") : speed + "x", speed == current ? "\u2713" : "",
          v -> p.handler.post(new VlcFloatActionRunnable(speed, 2, p)));
    }
    return page;
  }

  public static void runSpeedPageAction(mkPlayer p, float speed) {
    if (p.controller != null) p.controller.setPlaybackSpeed(speed);
    refreshSheet(p);
  }

  static SettingsSheet.Page buildDisplayPageFor(mkPlayer p) {
    SettingsSheet.Page page = new SettingsSheet.Page(p.t("displayMode"));
    String[] keys = {"modeDefault", "modeFit", "modeStretch", "modeCrop", "mode169", "mode43"};
    VideoFitMode current = p.controller != null ? p.controller.getVideoFitMode() : VideoFitMode.DEFAULT;
    for (VideoFitMode mode : VideoFitMode.values()) {
      page.row(p.t(keys[mode.ordinal()]), mode == current ? "\u2713" : "", v -> {
        if (p.controller != null) p.controller.setVideoFitMode(mode);
        refreshSheet(p);
      });
    }
    return page;
  }

  /** Steps of the loaded subtitles' timing; the title shows the current offset. */
  static SettingsSheet.Page createTimingPage(mkPlayer p) {
    long offset = p.subtitleOffsetMs;
    SettingsSheet.Page page = new SettingsSheet.Page(p.t("subtitleTiming") + "   "
        + (offset == 0 ? p.t("timingNone") : (offset > 0 ? "+" : "\u2212") + Math.abs(offset) + " ms"));
    Runnable refresh = new MkPlayerActionRunnable(p, 6);
    page.row(p.t("timingLater"), "+" + TIMING_STEP_MS + " ms", new PlayerActionClickListener(p, TIMING_STEP_MS, refresh));
    page.row(p.t("timingEarlier"), "\u2212" + TIMING_STEP_MS + " ms", new PlayerActionClickListener(p, -TIMING_STEP_MS, refresh));
    page.row(p.t("reset"), "", new ClickDispatcher(p, 0, page));
    return page;
  }

  static SettingsSheet.Page invokeBuildTimingPage(mkPlayer p) {
    return createTimingPage(p);
  }

  static void invokeBindTimingStep(mkPlayer p, long step, Runnable action, View v) {
    p.subtitleOffsetMs += step;
    action.run();
  }

  /** The timing page's reset. */
  static void onTimingPageViewClick(mkPlayer p, SettingsSheet.Page page, View v) {
    p.subtitleOffsetMs = 0;
    refreshSheet(p);
  }

  /** Subtitle styles: saved for the next videos, and handed to the playing one. */
  static SettingsSheet.Page buildStylePageFor(mkPlayer p) {
    SettingsSheet.Page page = new SettingsSheet.Page(p.t("subtitleStyle"));
    String[] keys = {"styleClassic", "styleCinema", "styleOutline"};
    int saved = p.activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(STYLE_KEY, 0);
    for (int i = 0; i < keys.length; i++) {
      int style = i;
      page.row(p.t(keys[i]), style == saved ? "\u2713" : "", v -> {
        p.activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(STYLE_KEY, style).apply();
        if (p.controller != null) p.controller.setSubtitleStyle(style);
        refreshSheet(p);
      });
    }
    return page;
  }

  static SettingsSheet.Page invokeBuildStylePage(mkPlayer p) {
    return buildStylePageFor(p);
  }

  /** The config's episodes; picking one plays it (or tells the page, when it lists them). */
  static SettingsSheet.Page getEpisodesPage(mkPlayer p) {
    SettingsSheet.Page page = new SettingsSheet.Page(p.t("episodes"));
    JSONArray list = p.config.getEpisodeList();
    for (int i = 0; i < list.length(); i++) {
      JSONObject ep = list.optJSONObject(i);
      if (ep == null) continue;
      int index = i;
      String url = ep.optString("url", "");
      page.row(episodeTitle(p, ep, i),
          i == p.config.getEpisodeIndex() ? p.t("nowPlaying") : "", v -> {
            p.sheet.close();
            p.handler.post(new LayoutPlayerRunnable(p, index, url, list.length()));
          });
    }
    return page;
  }

  /** An episode of the list by its title, else by its number in the list. */
  private static String episodeTitle(mkPlayer p, JSONObject episode, int index) {
    return episode.optString("title", PlayerChrome.fill(p.t("episodeN"), "n", index + 1));
  }

  // List-row helpers (PlayerIntRunnable, PlayerStringRunnable): rows of the page shown.
  static void onPositionPosted(mkPlayer p, int position) { focusItemAtPosition(p, position); }
  static void applyPendingPosition(mkPlayer p, int position) { refreshSheet(p); }
  static void updateSelectedPosition(mkPlayer p, int position) { refreshSheet(p); }
  static void scrollListToPosition(mkPlayer p, int position) { showItemAtPosition(p, position); }
  static void focusItemAtPosition(mkPlayer p, int position) {
    View row = p.sheet != null ? p.sheet.rowAt(position) : null;
    if (row != null) row.requestFocus();
  }
  static void showItemAtPosition(mkPlayer p, int position) {
    View row = p.sheet != null ? p.sheet.rowAt(position) : null;
    if (row != null) row.requestRectangleOnScreen(new android.graphics.Rect(0, 0, row.getWidth(), row.getHeight()));
  }
  static void refreshItemAtPosition(mkPlayer p, int position) { refreshSheet(p); }
  static void applyTextAtPosition(mkPlayer p, int position, String text) { updateTextAtPosition(p, position, text); }
  static void updateTextAtPosition(mkPlayer p, int position, String text) {
    View row = p.sheet != null ? p.sheet.rowAt(position) : null;
    if (row instanceof TextView) ((TextView) row).setText(text);
  }
}
