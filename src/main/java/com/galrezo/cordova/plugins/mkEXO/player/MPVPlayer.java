/*
 * Wraps libmpv behind the IVideoPlayer interface, so a caller can drive playback, track choice,
 * fit mode and subtitles through plain Java methods. Each public command posts its work to one
 * "mpv-player" HandlerThread, where libmpv is created lazily by ensurePrepared and every native
 * call is made. Results go back to the Callback through the main-looper handler. The view's
 * SurfaceListener attaches the native surface, and any URL requested before that is stored and
 * loaded at that point. Property changes and events from libmpv pass through eventObserver into
 * dispatch methods that drop repeats and cache the playing state, position and duration for the
 * getters, while a 500 ms poll also detects the end of buffering. Track and codec queries wait on
 * a latch with a timeout, and release tears libmpv down on its own thread before quitting it.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.text.Cue;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.evdelia.R;
import com.galrezo.cordova.plugins.mkEXO.cordova.AgentHttp;
import com.galrezo.cordova.plugins.mkEXO.player.model.CodecInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.VideoFitMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import zechs.mpv.MPVLib;

/**
 * MPVPlayer — implémentation concrète de IVideoPlayer avec libmpv.
 */
public class MPVPlayer implements IVideoPlayer {

    private static final String TAG = "MPVPlayer";

    /** Seuil au-delà duquel on bascule en décodage HARDWARE. */
    private static final int HWDEC_WIDTH_THRESHOLD = 2000;
    private static final int HWDEC_HEIGHT_THRESHOLD = 1100;

    /**
     * Application context rather than the one passed in; it is used for the mpv directories,
     * bundled fonts, MPVLib.create and the subtitle typeface.
     */
    private final Context appContext;
    /**
     * Every Callback invocation and every SubtitleView update is posted through this handler, so
     * listeners always run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The only thread that creates libmpv and calls MPVLib; it is set to null in release after its
     * looper is told to quit.
     */
    private HandlerThread mpvThread;
    private Handler mpvHandler;

    /**
     * Set to true only once onSurfaceCreated has attached a native surface; while it is false,
     * runPlayUrl and runStopAndPlay store the URL in pendingUrl instead of loading it.
     */
    boolean surfaceAttached = false;

    @Nullable private BaseVideoSurfaceView surfaceView;
    @Nullable private SubtitleView subtitleView;

    /**
     * Set at the very end of ensurePrepared and cleared by the shutdown event; most run* methods
     * return early while it is false, so those commands are dropped rather than queued before the
     * first init.
     */
    boolean prepared = false;
    /**
     * Volatile because release sets it on the caller's thread while the mpv thread, the poll and
     * the surface listener read it.
     */
    volatile boolean released = false;

    /**
     * Written on the mpv thread and read by the public getters from any thread, hence volatile; -1
     * means no value has been reported yet.
     */
    private volatile boolean lastIsPlaying = false;
    private volatile long lastDurationMs = -1L;
    private volatile long lastPositionMs = -1L;

    // Buffering detection: time-pos advancing ends the spinner
    private boolean buffering = false;
    /**
     * Position captured when buffering starts, and the count of 500 ms polls in a row in which the
     * position moved past it; positionPoll ends buffering after two.
     */
    private long lastPosWhenBuffering = -1L;
    private int bufferingProgressTicks = 0;

    /**
     * Starts at -1 so the first track-list/count event always triggers onTracksChanged.
     */
    private long lastTrackCount = -1L;
    private int lastVideoW = -1;
    private int lastVideoH = -1;
    /**
     * Width and height arrive as separate property events, so each is kept here until both are
     * positive and can be reported together.
     */
    private int pendingVideoW = -1;
    private int pendingVideoH = -1;

    private boolean pausedForCache = false;
    private boolean seeking = false;
    /**
     * Starts at 100 so the cache does not count as buffering until mpv reports a value between 0
     * and 100.
     */
    private int cacheBufferingPercent = 100;

    private VideoFitMode fitMode = VideoFitMode.DEFAULT;
    /**
     * Ensures onPrepared fires once per load; it is cleared by runPlayUrl, runStopAndPlay and the
     * shutdown event.
     */
    private boolean preparedNotified = false;

    /**
     * Last error text and when it was sent, used by dispatchError to throttle repeats.
     */
    private String lastErr = "";
    private long lastErrAt = 0L;

    /**
     * URL last asked for, loaded or waiting for a surface; onSurfaceCreated replays it through
     * runPlayUrl, so a new surface plays the current URL. runStop clears it.
     */
    @Nullable String pendingUrl = null;
    /**
     * Text currently shown in the overlay; used to skip identical updates and to decide whether
     * sub-text-ass may fill in.
     */
    private String lastSubText = "";

    /**
     * eofReached mirrors the observed property, and endedNotified keeps onPlaybackEnded to once
     * per file; both are cleared on start-file and on each new load.
     */
    private boolean eofReached = false;
    private boolean endedNotified = false;
    private boolean hwdecEnabled = false;

    @Nullable Callback callback;

    /** Event observer bridging native libmpv events to Java callbacks. */
    private final MPVLib.EventObserver eventObserver = new MPVLib.EventObserver() {
        @Override public void eventProperty(String property) {
        }

        @Override public void eventProperty(String property, boolean value) {
            switch (property) {
                // mpv's pause flag is the inverse of playing; dispatchPlaying ignores the value
                // when it matches the cached state.
                case "pause": dispatchPlaying(!value); break;
                case "paused-for-cache": pausedForCache = value; recomputeBuffering(); break;
                case "eof-reached": eofReached = value; maybeFireEnded(); break;
                case "seeking": seeking = value; recomputeBuffering(); break;
            }
        }

        @Override public void eventProperty(String property, long value) {
            switch (property) {
                // Example: width 1920 arrives while pendingVideoH is still -1, so nothing is
                // reported; when height 1080 arrives, updateVideoSize(1920, 1080) runs.
                case "width":
                    pendingVideoW = (int) value;
                    if (pendingVideoW > 0 && pendingVideoH > 0) {
                        updateVideoSize(pendingVideoW, pendingVideoH);
                    }
                    break;
                case "height":
                    pendingVideoH = (int) value;
                    if (pendingVideoW > 0 && pendingVideoH > 0) {
                        updateVideoSize(pendingVideoW, pendingVideoH);
                    }
                    break;
                case "cache-buffering-state":
                    // Any value strictly between 0 and 100 makes recomputeBuffering show the
                    // spinner.
                    cacheBufferingPercent = (int) value;
                    recomputeBuffering();
                    break;
                case "track-list/count":
                    // Tracks are reported again only when the count actually changes.
                    if (value != lastTrackCount) {
                        lastTrackCount = value;
                        dispatchTracksChanged();
                    }
                    // Give mpv a moment to fill the track list before reporting readiness
                    if (value > 0 && mpvHandler != null) {
                        // The 50 ms delay lets the track-list entries fill in;
                        // notifyPreparedIfPossible returns at once when it has already notified,
                        // so repeated posts do no harm.
                        mpvHandler.postDelayed(MPVPlayer.this::notifyPreparedIfPossible, 50);
                    }
                    break;
            }
        }

        @Override public void eventProperty(String property, double value) {
            switch (property) {
                // Seconds are converted to whole milliseconds by truncation, e.g. 12.3456 s
                // becomes 12345 ms.
                case "time-pos": dispatchPosition((long) (value * 1000.0)); break;
                case "duration": dispatchDuration((long) (value * 1000.0)); break;
            }
        }

        @Override public void eventProperty(String property, String value) {
            handlePropertyString(property, value);
        }

        @Override public void event(int eventId) {
            if (eventId == 7) { // end-file
                // End-file clears the spinner and marks playback stopped; onPlaybackEnded comes
                // separately from the eof-reached property.
                setBuffering(false);
                dispatchPlaying(false);
            } else if (eventId == 8 || eventId == 21) { // file-loaded (8) or playback-restart (21)
                // Re-evaluates the spinner from the cached cache and seeking flags once the file
                // is loaded or playback restarts.
                recomputeBuffering();
                if (eventId == 8 && mpvHandler != null) {
                    // Only a loaded file retries onPrepared, after 200 ms, for streams whose
                    // size or tracks were not known at the earlier attempts.
                    mpvHandler.postDelayed(MPVPlayer.this::notifyPreparedIfPossible, 200);
                }
            } else if (eventId == 6) { // start-file
                // Clearing the ended flags lets the new file fire onPlaybackEnded; the spinner
                // then stays until the flags clear or the position is seen to advance.
                resetEndedFlags();
                setBuffering(true);
            } else if (eventId == 1) { // shutdown
                // After shutdown, prepared is false again, so the next ensurePrepared builds a new
                // libmpv instance, and any deferred URL is dropped.
                prepared = false;
                surfaceAttached = false;
                preparedNotified = false;
                pendingUrl = null;
            }
        }
    };

    /** Log observer: reports "Failed to open" messages as stream errors. */
    private final MPVLib.LogObserver logObserver = (prefix, level, text) -> {
        // Each log line that contains the marker is sent through dispatchError, which suppresses
        // identical text repeated within 3 s.
        if (text == null) return;
        if (text.contains(STREAM_FAILED_OPEN)) {
            dispatchError(prefix + ": " + text);
        }
    };

    private static final String STREAM_FAILED_OPEN = "Failed to open";

    // ---------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------
    public MPVPlayer(@NonNull Context context) {
        // The constructor only starts the worker thread; libmpv itself is not created until
        // ensurePrepared first runs on it.
        this.appContext = context.getApplicationContext();
        // libmpv creation and all calls into it happen on mpvThread
        startMpvThread();
    }

    private void startMpvThread() {
        mpvThread = new HandlerThread("mpv-player", 1);
        mpvThread.start();
        // HandlerThread.getLooper waits until the started thread has its looper ready, so the
        // handler is bound to a running loop.
        mpvHandler = new Handler(mpvThread.getLooper());
    }

    private void postToMpv(Runnable r) {
        // Work is silently dropped after release or once the handler has been set to null.
        if (mpvHandler != null && !released) mpvHandler.post(r);
    }

    private boolean isOnMpvThread() {
        // Query helpers use this to run inline on the mpv thread, since waiting there on a latch
        // that the same thread must count down would never finish.
        return mpvThread != null && Thread.currentThread() == mpvThread;
    }

    // ---------------------------------------------------------------
    // IVideoPlayer implementation methods
    // ---------------------------------------------------------------

    @Override
    public void setCallback(@Nullable Callback callback) {
        this.callback = callback;
    }

    @Override
    public void attachSurface(@NonNull BaseVideoSurfaceView view) {
        this.surfaceView = view;
        // The listener delivers surface create, resize and destroy events; ensurePrepared is
        // posted so that libmpv init begins even before a surface exists.
        view.addSurfaceListener(surfaceListener);
        postToMpv(this::ensurePrepared);
    }

    @Override
    public void detachSurface() {
        if (surfaceView != null) {
            surfaceView.removeSurfaceListener(surfaceListener);
            surfaceView = null;
        }
        // When libmpv was never initialized there is nothing to detach natively, so only the
        // listener is removed.
        if (!prepared || released) return;
        postToMpv(this::safeMpvDetachSurface);
    }

    /**
     * Stops playback and sets vo to null before detaching, so video output no longer uses the
     * surface; each step has its own try so that a failed stop still detaches, and surfaceAttached
     * false makes later loads wait for a new surface.
     */
    void safeMpvDetachSurface() {
        try {
            MPVLib.command(new String[]{"stop"});
        } catch (Throwable ignored) {}
        try {
            MPVLib.setPropertyString("vo", "null");
            MPVLib.detachSurface();
        } catch (Throwable ignored) {}
        surfaceAttached = false;
    }

    @Override
    public void playUrl(@NonNull String url) {
        postToMpv(() -> runPlayUrl(url));
    }

    /**
     * Runs on the mpv thread: it initializes, clears the ended and prepared flags and the size
     * caches for the new file, then either loads it or defers it. Example: called before a surface
     * exists, the URL is stored, and onSurfaceCreated later calls this again and reaches loadfile.
     */
    void runPlayUrl(String url) {
        if (released) return;
        ensurePrepared();
        resetEndedFlags();
        preparedNotified = false;
        // Resetting to -1 makes updateVideoSize report the new file even when it has the same
        // dimensions as the previous one.
        lastVideoW = lastVideoH = pendingVideoW = pendingVideoH = -1;
        pendingUrl = url;
        if (!surfaceAttached) {
            return;
        }
        // The spinner shows at once and is cleared later by recomputeBuffering or by positionPoll
        // seeing progress.
        setBuffering(true);
        MPVLib.command(new String[]{"loadfile", url, "replace"});
    }

    @Override
    public void stopAndPlay(@NonNull String url) {
        postToMpv(() -> runStopAndPlay(url));
    }

    /**
     * Same steps as runPlayUrl, except that it first issues stop and ignores any failure from it.
     */
    void runStopAndPlay(String url) {
        if (released) return;
        ensurePrepared();
        resetEndedFlags();
        preparedNotified = false;
        lastVideoW = lastVideoH = pendingVideoW = pendingVideoH = -1;
        try {
            MPVLib.command(new String[]{"stop"});
        } catch (Throwable ignored) {}
        pendingUrl = url;
        if (!surfaceAttached) {
            return;
        }
        setBuffering(true);
        MPVLib.command(new String[]{"loadfile", url, "replace"});
    }

    @Override
    public void stop() {
        postToMpv(this::runStop);
    }

    void runStop() {
        // Before init there is nothing to stop.
        if (released || !prepared) return;
        pendingUrl = null;
        try {
            MPVLib.command(new String[]{"stop"});
        } catch (Throwable ignored) {}
    }

    @Override
    public void play() {
        postToMpv(this::runPlay);
    }

    /**
     * Clearing pause triggers the observed "pause" property, which in turn drives
     * onPlaybackStateChanged.
     */
    void runPlay() {
        if (released || !prepared) return;
        MPVLib.setPropertyBoolean("pause", false);
    }

    @Override
    public void pause() {
        postToMpv(this::runPause);
    }

    void runPause() {
        if (released || !prepared) return;
        MPVLib.setPropertyBoolean("pause", true);
    }

    @Override
    public void seekTo(long positionMs) {
        postToMpv(() -> runSeekTo(positionMs));
    }

    /**
     * Milliseconds become fractional seconds for mpv, e.g. 90500 becomes "90.5" with an absolute
     * seek; the spinner set here clears when the seeking flag drops or the position advances.
     */
    void runSeekTo(long positionMs) {
        if (released || !prepared) return;
        setBuffering(true);
        MPVLib.command(new String[]{"seek", String.valueOf(positionMs / 1000.0), "absolute"});
    }

    /**
     * The getters return cached values without a thread hop; each is -1 until mpv first reports
     * it.
     */
    @Override
    public boolean isPlaying() { return lastIsPlaying; }

    @Override
    public long getDurationMs() { return lastDurationMs; }

    @Override
    public long getPositionMs() { return lastPositionMs; }

    @NonNull @Override
    public CodecInfo getVideoCodecInfo() { return queryCodecOnMpvThread("video-format"); }

    @NonNull @Override
    public CodecInfo getAudioCodecInfo() { return queryCodecOnMpvThread("audio-codec-name"); }

    // ---------------------------------------------------------------
    // Track selection
    // ---------------------------------------------------------------
    @NonNull
    @Override
    public List<TrackInfo> listAudioTracks() {
        // Blocks the caller for up to one second when called off the mpv thread.
        return queryTracksOnMpvThread("audio");
    }

    @NonNull
    @Override
    public List<TrackInfo> listSubtitleTracks() {
        return queryTracksOnMpvThread("sub");
    }

    /**
     * The counts run a full track query, so they carry the same possible one-second wait.
     */
    @Override
    public int getAudioTrackCount() { return listAudioTracks().size(); }

    @Override
    public int getSubtitleTrackCount() { return listSubtitleTracks().size(); }

    /**
     * Queries tracks on the mpv thread, waiting at most one second for the result.
     */
    private List<TrackInfo> queryTracksOnMpvThread(String type) {
        // Returns an empty list before init or after release.
        if (released || !prepared) return new ArrayList<>();
        if (isOnMpvThread()) return parseTracksInternal(type);

        // The mpv thread hands over the whole list and counts the latch down; on timeout or
        // interrupt, whatever holder holds at that moment is returned, which may be empty.
        final AtomicReference<List<TrackInfo>> holder = new AtomicReference<>(new ArrayList<>());
        final CountDownLatch latch = new CountDownLatch(1);
        postToMpv(() -> {
            try {
                holder.set(parseTracksInternal(type));
            } catch (Throwable ignored) {}
            latch.countDown();
        });
        try {
            latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {}
        return holder.get();
    }

    /**
     * Walks every track-list/N/ entry and keeps those whose type matches. Example: with a count of
     * 3 and types video, audio, sub, a query for "audio" builds one TrackInfo from index 1; with
     * no lang or title its label is "audio 2", because the number counts all tracks rather than
     * only this type.
     */
    private List<TrackInfo> parseTracksInternal(String type) {
        List<TrackInfo> result = new ArrayList<>();
        try {
            Integer count = MPVLib.getPropertyInt("track-list/count");
            // A missing or non-positive count yields an empty list.
            if (count == null || count <= 0) return result;
            for (int i = 0; i < count; i++) {
                String prefix = "track-list/" + i + "/";
                String tType = MPVLib.getPropertyString(prefix + "type");
                if (!type.equals(tType)) continue;
                String id = MPVLib.getPropertyString(prefix + "id");
                // Tracks without an id are skipped, since the id is the value later written to aid
                // or sid.
                if (id == null) continue;
                String lang = MPVLib.getPropertyString(prefix + "lang");
                String title = MPVLib.getPropertyString(prefix + "title");
                String codec = MPVLib.getPropertyString(prefix + "codec");

                // Selected/default/forced flags from mpv track-list //
                boolean selected = "yes".equals(MPVLib.getPropertyString(prefix + "selected"));
                boolean isDefault = "yes".equals(MPVLib.getPropertyString(prefix + "default"));
                boolean forced = "yes".equals(MPVLib.getPropertyString(prefix + "forced"));
                boolean external = "yes".equals(MPVLib.getPropertyString(prefix + "external"));

                // Display label priority: lang > title > fallback //
                String label;
                if (lang != null && !lang.isEmpty()) label = lang;
                else if (title != null && !title.isEmpty()) label = title;
                else label = type + " " + (i + 1);

                result.add(new TrackInfo(id, type, label, title, codec, selected, isDefault, forced, external));
            }
        } catch (Throwable e) {
            Log.e(TAG, "parseTracksInternal(" + type + ")", e);
        }
        return result;
    }

    @Override
    public void selectAudioTrack(@NonNull String trackId) {
        postToMpv(() -> runSelectAudioTrack(trackId));
    }

    void runSelectAudioTrack(String trackId) {
        if (released || !prepared) return;
        // The id from listAudioTracks is written to aid as it is.
        MPVLib.setPropertyString("aid", trackId);
    }

    @Override
    public void selectSubtitleTrack(@NonNull String trackId) {
        postToMpv(() -> runSelectSubtitleTrack(trackId));
    }

    void runSelectSubtitleTrack(String trackId) {
        if (released || !prepared) return;
        MPVLib.setPropertyString("sid", trackId);
        // Subtitle visibility is turned on with the selection, so a chosen track is shown.
        MPVLib.setPropertyBoolean("sub-visibility", true);
    }

    @Override
    public void disableSubtitles() {
        postToMpv(this::runDisableSubtitles);
    }

    void runDisableSubtitles() {
        if (released || !prepared) return;
        // "no" turns off subtitle selection.
        MPVLib.setPropertyString("sid", "no");
    }

    @Override
    public void autoSelectAudio() {
        postToMpv(this::runAutoSelectAudio);
    }

    void runAutoSelectAudio() {
        if (released || !prepared) return;
        // "auto" leaves the audio choice to mpv.
        MPVLib.setPropertyString("aid", "auto");
    }

    @Override
    public void disableAudio() {
        postToMpv(this::runDisableAudio);
    }

    void runDisableAudio() {
        if (released || !prepared) return;
        MPVLib.setPropertyString("aid", "no");
    }

    @Override
    public void autoSelectSubtitles() {
        postToMpv(this::runAutoSelectSubtitles);
    }

    void runAutoSelectSubtitles() {
        if (released || !prepared) return;
        // As with an explicit choice, visibility is turned on together with automatic selection.
        MPVLib.setPropertyString("sid", "auto");
        MPVLib.setPropertyBoolean("sub-visibility", true);
    }

    // ---------------------------------------------------------------
    // Subtitle styling (Arabic-friendly)
    // ---------------------------------------------------------------
    @Override
    public void setSubtitleView(@Nullable SubtitleView view) {
        // The stored view receives the cues built by updateSubtitleOverlay, and passing null stops
        // those updates. The style is white text, a transparent background and window, a black
        // outline and the bundled font; embedded styles and sizes are ignored so that this fixed
        // style always applies, at a text size that is a fraction of the view height.
        this.subtitleView = view;
        if (view != null) {
            // Arabic-friendly defaults: Noto Naskh Arabic, white text with black outline
            Typeface arabicTf = ResourcesCompat.getFont(appContext, R.font.noto_naskh_arabic_regular);
            CaptionStyleCompat style = new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, arabicTf);
            subtitleView.setStyle(style);
            subtitleView.setApplyEmbeddedStyles(false);
            subtitleView.setApplyEmbeddedFontSizes(false);
            subtitleView.setFractionalTextSize(0.055965F);
        }
        if (view != null) {
            // Cues come from the sub-text property; start with an empty overlay
            main.post(() -> view.setCues(Collections.emptyList()));
        }
    }

    // ---------------------------------------------------------------
    // Fit mode & surface
    // ---------------------------------------------------------------
    @Override
    public void setVideoFitMode(@NonNull VideoFitMode mode) {
        // Stored first so that applyFitModeInternal reads it on the mpv thread; the 16:9 and 4:3
        // ratios are applied to the view right here on the calling thread.
        this.fitMode = mode;
        if (surfaceView != null) {
            switch (mode) {
                case ASPECT_16_9: surfaceView.setDesiredAspectRatio(16f/9f); break;
                case ASPECT_4_3: surfaceView.setDesiredAspectRatio(4f/3f); break;
                default: surfaceView.clearDesiredAspectRatio(); break;
            }
        }
        postToMpv(this::applyFitModeInternal);
    }

    /**
     * Maps the mode to mpv settings: keepaspect false stretches the picture, panscan 1.0 with
     * keepaspect crops it to fill, and all other modes keep the aspect with no crop. It does
     * nothing until libmpv is prepared.
     */
    void applyFitModeInternal() {
        if (!prepared || released) return;
        try {
            switch (fitMode) {
                case DEFAULT:
                case FIT_TO_SCREEN:
                    MPVLib.setPropertyBoolean("keepaspect", true);
                    MPVLib.setPropertyDouble("panscan", 0.0);
                    MPVLib.setPropertyString("video-aspect-override", "no");
                    break;
                case STRETCH_TO_FILL:
                    MPVLib.setPropertyBoolean("keepaspect", false);
                    MPVLib.setPropertyDouble("panscan", 0.0);
                    MPVLib.setPropertyString("video-aspect-override", "no");
                    break;
                case CROP_TO_FILL:
                    MPVLib.setPropertyBoolean("keepaspect", true);
                    MPVLib.setPropertyDouble("panscan", 1.0);
                    MPVLib.setPropertyString("video-aspect-override", "no");
                    break;
                case ASPECT_16_9:
                case ASPECT_4_3:
                    // The aspect ratio itself is applied via surfaceView.setDesiredAspectRatio
                    MPVLib.setPropertyBoolean("keepaspect", true);
                    MPVLib.setPropertyDouble("panscan", 0.0);
                    MPVLib.setPropertyString("video-aspect-override", "no");
                    break;
            }
        } catch (Throwable t) {
            Log.e(TAG, "applyFitModeInternal", t);
        }
    }

    @NonNull @Override
    public VideoFitMode getVideoFitMode() { return fitMode; }

    /**
     * Reads the view size on the calling thread and passes it to mpv as text such as "1920x1080";
     * a view not yet laid out (size 0) is skipped.
     */
    public void refreshSurfaceSize() {
        if (surfaceView == null) return;
        int w = surfaceView.getWidth();
        int h = surfaceView.getHeight();
        if (w <= 0 || h <= 0) return;
        postToMpv(() -> runRefreshSurfaceSize(w, h));
    }

    void runRefreshSurfaceSize(int w, int h) {
        if (released || !prepared) return;
        MPVLib.setPropertyString("android-surface-size", w + "x" + h);
    }

    // ---------------------------------------------------------------
    // Lifecycle & release
    // ---------------------------------------------------------------
    @Override
    public void release() {
        // Calling it again does nothing. Setting released first makes postToMpv and every listener
        // ignore new work from here on.
        if (released) return;
        released = true;

        // Stop polling and pending main-thread callbacks first //
        if (mpvHandler != null) mpvHandler.removeCallbacks(positionPoll);
        try { main.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}

        // Then wait briefly for mpv thread to destroy native (blocking main path) //
        if (mpvHandler != null) {
            final CountDownLatch latch = new CountDownLatch(1);
            // Posted to the handler directly, because postToMpv now refuses since released is
            // already true.
            mpvHandler.post(() -> {
                runRelease(latch);
            });
            try {
                // The caller blocks for up to 2 s; on timeout it goes on and quits the thread
                // anyway.
                latch.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {}
        }

        if (mpvThread != null) {
            // quitSafely lets messages that are already due, including runRelease, finish before
            // the looper stops.
            mpvThread.quitSafely();
            mpvThread = null;
        }
        mpvHandler = null;
    }

    /**
     * Observers are removed first so that no further events reach this object during teardown,
     * then the surface is detached and libmpv destroyed; each step is guarded so that one failure
     * does not skip the rest, and the latch is always counted down.
     */
    void runRelease(CountDownLatch latch) {
        try { MPVLib.removeObserver(eventObserver); } catch (Throwable ignored) {}
        try { MPVLib.removeLogObserver(logObserver); } catch (Throwable ignored) {}
        try { safeMpvDetachSurface(); } catch (Throwable ignored) {}
        try { MPVLib.destroy(); } catch (Throwable ignored) {}
        latch.countDown();
    }

    // ---------------------------------------------------------------
    // Internal: lazy libmpv init (on mpvThread)
    // ---------------------------------------------------------------
    void ensurePrepared() {
        // Runs on the mpv thread and does its work once; prepared is only set at the end, and init
        // is done again after a shutdown event clears it.
        if (prepared || released) return;

        // Config/cache directories and bundled fonts are set up before create //
        MpvDirs.Dirs dirs = MpvDirs.prepare(appContext);
        MPVLib.create(appContext);
        File cfgDir = new File(dirs.configDir);
        MpvFontManager.ensureFonts(appContext, cfgDir);

        MPVLib.setOptionString("config", "yes");
        MPVLib.setOptionString("config-dir", dirs.configDir);
        MPVLib.setOptionString("gpu-shader-cache-dir", dirs.cacheDir);
        MPVLib.setOptionString("icc-cache-dir", dirs.cacheDir);

        // No video output until a surface is attached
        MPVLib.setOptionString("vo", "null");
        MPVLib.setOptionString("gpu-context", "android");
        MPVLib.setOptionString("video-sync", "audio");
        MPVLib.setOptionString("profile", "fast");
        MPVLib.setOptionString("hwdec", "mediacodec");
        MPVLib.setOptionString("hwdec-codecs", "h264,hevc,mpeg4,mpeg2video,vp8,vp9,av1");
        MPVLib.setOptionString("opengl-es", "yes");
        MPVLib.setOptionString("vd-lavc-threads", "4");
        MPVLib.setOptionString("vd-lavc-fast", "yes");
        MPVLib.setOptionString("vd-lavc-skiploopfilter", "nonkey");
        MPVLib.setOptionString("interpolation", "no");
        MPVLib.setOptionString("blend-subtitles", "no");
        MPVLib.setOptionString("dither", "no");
        // Audio outputs are listed in the order mpv should try them.
        MPVLib.setOptionString("ao", "audiotrack,opensles");

        MPVLib.setOptionString("audio-channels", "stereo");
        MPVLib.setOptionString("audio-format", "s16");

        MPVLib.setOptionString("audio-set-media-role", "yes");
        MPVLib.setOptionString("input-default-bindings", "yes");

        // Demuxer caches
        MPVLib.setOptionString("demuxer-max-bytes", String.valueOf(64 * 1024 * 1024));
        MPVLib.setOptionString("demuxer-max-back-bytes", String.valueOf(64 * 1024 * 1024));

        MPVLib.setOptionString("tls-verify", "yes");
        MPVLib.setOptionString("cache", "yes");
        // The cache-pause options are what make mpv set paused-for-cache, which is observed below
        // and turned into the spinner.
        MPVLib.setOptionString("cache-pause", "yes");
        MPVLib.setOptionString("cache-pause-initial", "yes");

        // Subtitles use only the app-provided fonts in configDir/fonts
        MPVLib.setOptionString("sub-font-provider", "none");
        File fontsDir = new File(dirs.configDir, "fonts");
        MPVLib.setOptionString("sub-fonts-dir", fontsDir.getAbsolutePath());

        // Network timeout is given in seconds.
        MPVLib.setOptionString("network-timeout", "10");
        MPVLib.setOptionString("user-agent", AgentHttp.actuel());

        // idle keeps mpv alive with no file loaded, and keep-open keeps the file loaded at its
        // end, so eof-reached can report it.
        MPVLib.setOptionString("idle", "yes");
        MPVLib.setOptionString("keep-open", "yes");
        MPVLib.setOptionString("force-window", "yes");
        MPVLib.setOptionString("ytdl", "no");
        MPVLib.setOptionString("vd-lavc-dr", "no");

        // Options set above take effect at init; settings after this point are made as runtime
        // properties.
        MPVLib.init();

        // Subtitles stay off until a track is picked
        MPVLib.setPropertyString("sid", "no");

        MPVLib.setOptionString("save-position-on-quit", "no");

        // Observers are registered after init, and each format number below picks which
        // eventProperty overload receives that property.
        MPVLib.addObserver(eventObserver);
        MPVLib.addLogObserver(logObserver);

        MPVLib.observeProperty("pause", 3); // MPV_FORMAT_FLAG
        MPVLib.observeProperty("time-pos", 5); // MPV_FORMAT_DOUBLE
        MPVLib.observeProperty("duration", 5); // MPV_FORMAT_DOUBLE
        MPVLib.observeProperty("paused-for-cache", 3); // MPV_FORMAT_FLAG
        MPVLib.observeProperty("cache-buffering-state", 4); // MPV_FORMAT_INT64
        MPVLib.observeProperty("track-list/count", 4); // MPV_FORMAT_INT64 (track rebuild signal)
        MPVLib.observeProperty("width", 4); // MPV_FORMAT_INT64
        MPVLib.observeProperty("height", 4); // MPV_FORMAT_INT64
        MPVLib.observeProperty("sub-text", 1); // MPV_FORMAT_STRING
        MPVLib.observeProperty("sub-text-ass", 1); // MPV_FORMAT_STRING
        MPVLib.observeProperty("eof-reached", 3);
        MPVLib.observeProperty("seeking", 3); // MPV_FORMAT_FLAG
        // The poll starts once per init and then reschedules itself.
        mpvHandler.post(positionPoll);

        // prepared becomes true only after all options, observers and the poll are in place.
        prepared = true;
        Log.i(TAG, "mpv initialized on thread: " + Thread.currentThread().getName());
    }

    // Poll position every 500 ms in addition to the time-pos events
    private final Runnable positionPoll = new Runnable() {
        @Override public void run() {
            if (released) return;
            try {
                Double t = MPVLib.getPropertyDouble("time-pos");
                if (t != null) {
                    long posMs = (long) (t * 1000.0);
                    // dispatchPosition also drops values equal to the cached one.
                    if (posMs != lastPositionMs) dispatchPosition(posMs);
                    // While buffering, a position that keeps advancing means playback has resumed
                    if (buffering) {
                        // Example: buffering starts at 10000 ms; a poll reads 10400, so ticks
                        // becomes 1; the next reads 10900, so ticks becomes 2 and the spinner
                        // ends. A stall at 10900 instead resets ticks to 0.
                        if (lastPosWhenBuffering >= 0 && posMs > lastPosWhenBuffering) {
                            bufferingProgressTicks++;
                            // Require 2 consecutive ticks of advance
                            if (bufferingProgressTicks >= 2) {
                                setBuffering(false);
                            }
                        } else {
                            bufferingProgressTicks = 0;
                        }
                        lastPosWhenBuffering = posMs;
                    }
                }
            } catch (Throwable ignored) {}
            // Reschedules every 500 ms until release, which also removes the pending run.
            if (mpvHandler != null && !released) mpvHandler.postDelayed(this, 500);
        }
    };

    /**
     * Does nothing when the value is unchanged, so callbacks fire only on transitions; the tick
     * counter and position snapshot reset so that progress is measured from this moment.
     */
    void setBuffering(boolean value) {
        if (buffering == value) return;
        buffering = value;
        bufferingProgressTicks = 0;
        lastPosWhenBuffering = lastPositionMs;
        if (callback != null) main.post(() -> {
            Callback cb = callback;
            if (cb != null) cb.onBuffering(value);
        });
    }

    /**
     * Each dispatch method drops a value equal to the cached one, updates the cache on the mpv
     * thread and posts the callback to the main thread only when one is set; the posted task reads
     * it again, so a callback cleared in the meantime gets nothing.
     */
    void dispatchPosition(long posMs) {
        if (posMs == lastPositionMs) return;
        lastPositionMs = posMs;
        if (callback != null) main.post(() -> {
            Callback cb = callback;
            if (cb != null) cb.onPositionChanged(posMs);
        });
    }

    void dispatchDuration(long durMs) {
        if (durMs == lastDurationMs) return;
        lastDurationMs = durMs;
        if (callback != null) main.post(() -> {
            Callback cb = callback;
            if (cb != null) cb.onDurationChanged(durMs);
        });
    }

    void dispatchPlaying(boolean playing) {
        if (playing == lastIsPlaying) return;
        lastIsPlaying = playing;
        if (callback != null) main.post(() -> {
            Callback cb = callback;
            if (cb != null) cb.onPlaybackStateChanged(playing);
        });
    }

    /**
     * Example: "x" at 1000 ms is sent, "x" again at 2500 ms is dropped, and "x" at 4100 ms is sent
     * (3100 ≥ 3000); a different message is always sent at once.
     */
    void dispatchError(@NonNull String err) {
        // Same message is reported at most once every 3 s
        long now = SystemClock.elapsedRealtime();
        if (err.equals(lastErr) && (now - lastErrAt) < 3000) return;
        lastErr = err;
        lastErrAt = now;
        if (callback != null) main.post(() -> {
            Callback cb = callback;
            if (cb != null) cb.onError(err);
        });
    }

    void dispatchTracksChanged() {
        if (callback != null) main.post(() -> {
            Callback cb = callback;
            if (cb != null) cb.onTracksChanged();
        });
    }

    /**
     * Fires at most once per file, after eof-reached becomes true, and also clears the spinner and
     * the playing state.
     */
    void maybeFireEnded() {
        if (endedNotified || !eofReached) return;
        endedNotified = true;
        setBuffering(false);
        dispatchPlaying(false);
        if (callback != null) main.post(() -> {
            Callback cb = callback;
            if (cb != null) cb.onPlaybackEnded();
        });
    }

    /**
     * Runs on the mpv thread from the delayed posts. When it returns early it leaves
     * preparedNotified false, so later track-count or playback-restart events try again; it also
     * waits while no callback is set.
     */
    void notifyPreparedIfPossible() {
        if (preparedNotified || callback == null || released) return;
        int h = 0;
        int w = 0;
        try {
            Integer width = MPVLib.getPropertyInt("width");
            Integer height = MPVLib.getPropertyInt("height");
            w = (width != null && width > 0) ? width : 0;
            if (height != null && height > 0) h = height;
        } catch (Throwable ignored) {}
        List<TrackInfo> audioTracks = parseTracksInternal("audio");
        List<TrackInfo> subtitleTracks = parseTracksInternal("sub");
        // Not ready yet: no tracks and no video size
        if (audioTracks.isEmpty() && subtitleTracks.isEmpty() && (w <= 0 || h <= 0)) return;
        // The duration may still be -1 if mpv has not reported it yet.
        long durationMs = lastDurationMs;
        CodecInfo videoCodec;
        try {
            String format = MPVLib.getPropertyString("video-format");
            // A format of "h264" becomes "video/h264"; a null or empty value is passed through
            // without a prefix.
            videoCodec = (format != null && !format.isEmpty()) ? makeCodecInfo("video/" + format) : makeCodecInfo(format);
        } catch (Throwable t) {
            videoCodec = emptyCodecInfo();
        }
        CodecInfo audioCodec;
        try {
            String codecName = MPVLib.getPropertyString("audio-codec-name");
            audioCodec = (codecName != null && !codecName.isEmpty()) ? makeCodecInfo("audio/" + codecName) : makeCodecInfo(codecName);
        } catch (Throwable t) {
            audioCodec = emptyCodecInfo();
        }
        // Set before posting, so a retry already queued on the mpv thread cannot send a second
        // onPrepared.
        preparedNotified = true;
        PlaybackInfo info = new PlaybackInfo(durationMs, w, h, videoCodec, audioCodec, audioTracks, subtitleTracks);
        main.post(() -> {
            // The callback is read again on the main thread, so a callback replaced in the
            // meantime receives the event.
            Callback cb = callback;
            if (cb != null) cb.onPrepared(info);
        });
    }

    private void recomputeBuffering() {
        // Example: a cache state of 45 shows the spinner; 0 or 100 hides it unless
        // paused-for-cache or seeking is true.
        boolean displaying = pausedForCache || seeking || (cacheBufferingPercent > 0 && cacheBufferingPercent < 100);
        setBuffering(displaying);
    }

    private void resetEndedFlags() {
        eofReached = false;
        endedNotified = false;
    }

    private void switchHwdecIfNeeded(int w, int h) {
        if (!prepared || released) return;
        boolean needsHw = (w > HWDEC_WIDTH_THRESHOLD) || (h > HWDEC_HEIGHT_THRESHOLD);
        Log.d(TAG, "switchHwdecIfNeeded: " + w + "x" + h + " needsHw=" + needsHw + " hwdecEnabled=" + hwdecEnabled);
        if (needsHw == hwdecEnabled) return;
        try {
            if (needsHw) {
                Log.i(TAG, ">>> Resolution " + w + "x" + h + " > 1080p → HARDWARE decode");
                MPVLib.setPropertyString("hwdec", "mediacodec-copy");
                hwdecEnabled = true;
            } else {
                Log.i(TAG, ">>> Resolution " + w + "x" + h + " ≤ 1080p → SOFTWARE decode");
                MPVLib.setPropertyString("hwdec", "mediacodec");
                hwdecEnabled = false;
            }
            // Force decoder reinitialization by cycling vid
            MPVLib.setPropertyString("vid", "no");
            MPVLib.setPropertyString("vid", "auto");
            Log.i(TAG, ">>> Decoder reinitialized via vid cycle, hwdec=" + (hwdecEnabled ? "mediacodec-copy" : "mediacodec"));
        } catch (Throwable t) {
            Log.e(TAG, "switchHwdecIfNeeded FAILED", t);
        }
    }

    /**
     * Non-positive sizes and sizes equal to the last reported one are ignored; runPlayUrl resets
     * the cache so that each load reports once.
     */
    void updateVideoSize(int w, int h) {
        if (w <= 0 || h <= 0) return;
        if (w == lastVideoW && h == lastVideoH) return;
        lastVideoW = w;
        lastVideoH = h;
        if (callback != null) main.post(() -> {
            Callback cb = callback;
            if (cb != null) cb.onVideoSizeChanged(w, h);
        });
    }

    /**
     * Removes brace-enclosed override tags and turns the \N break into a newline, e.g.
     * "{\b1}Hello\NWorld" becomes "Hello", a newline, then "World".
     */
    private String stripAss(@Nullable String ass) {
        if (ass == null) return "";
        // Minimal strip of ASS override tags
        String out = ass.replaceAll("\\{[^}]*\\}", "");
        out = out.replace("\\N", "\n");
        return out.trim();
    }

    /**
     * Called on the mpv thread; the view reference is captured so that a later
     * setSubtitleView(null) cannot affect an update already posted, and null or empty text clears
     * the cues.
     */
    private void updateSubtitleOverlay(@Nullable String text) {
        SubtitleView sv = subtitleView;
        if (sv == null) return;
        String display = (text == null || text.isEmpty()) ? "" : text.replace("\\N", "\n").trim();
        // Identical text is not sent to the view again.
        if (display.equals(lastSubText)) return;
        lastSubText = display;
        main.post(() -> {
            if (display.isEmpty()) {
                sv.setCues(Collections.emptyList());
            } else {
                sv.setCues(Collections.singletonList(new Cue.Builder().setText(display).build()));
            }
        });
    }

    /**
     * Plain sub-text always updates the overlay; the ASS form only fills in while the overlay is
     * currently empty.
     */
    private void handlePropertyString(String name, String value) {
        if ("sub-text".equals(name)) {
            updateSubtitleOverlay(value);
        } else if ("sub-text-ass".equals(name)) {
            // Raw ASS is used only when sub-text has not provided anything
            if (lastSubText == null || lastSubText.isEmpty()) {
                updateSubtitleOverlay(stripAss(value));
            }
        }
    }

    // ---------------------------------------------------------------
    // Query helpers (on-mpv-thread)
    // ---------------------------------------------------------------
    private static CodecInfo emptyCodecInfo() { return new CodecInfo(null, null, null, null, null, null, null); }

    /**
     * Same latch pattern as the track query but with a 500 ms wait; on timeout holder[0] stays
     * null, and a CodecInfo with a null codec is returned.
     */
    private CodecInfo queryCodecOnMpvThread(String prop) {
        if (released || !prepared) return emptyCodecInfo();
        if (isOnMpvThread()) return makeCodecInfo(MPVLib.getPropertyString(prop));
        String[] holder = new String[]{null};
        CountDownLatch latch = new CountDownLatch(1);
        postToMpv(() -> {
            try { holder[0] = MPVLib.getPropertyString(prop); } catch (Throwable ignored) {}
            latch.countDown();
        });
        try { latch.await(500, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
        return makeCodecInfo(holder[0]);
    }

    /**
     * Only the codec string is filled; every other field is null.
     */
    private static CodecInfo makeCodecInfo(@Nullable String codec) {
        return new CodecInfo(codec, null, null, null, null, null, null);
    }

    // ---------------------------------------------------------------
    // SurfaceListener bridging from BaseVideoSurfaceView to MPVLib.attachSurface
    // ---------------------------------------------------------------
    private final BaseVideoSurfaceView.SurfaceListener surfaceListener = new BaseVideoSurfaceView.SurfaceListener() {
        @Override
        public void onSurfaceCreated(Surface surface) {
            if (released) return;
            postToMpv(() -> {
                // Init runs first, because this can be the first message to reach the mpv thread.
                ensurePrepared();
                // Attach the surface, switch the video output on and start a deferred URL
                MPVLib.setOptionString("vo", "null");
                MPVLib.setPropertyString("force-window", "no");
                MPVLib.attachSurface(surface);
                MPVLib.setPropertyString("vo", "gpu");
                // surfaceAttached is set before the replay, so runPlayUrl reaches loadfile instead
                // of storing the URL again.
                surfaceAttached = true;
                if (pendingUrl != null) {
                    runPlayUrl(pendingUrl);
                }
            });
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            if (released) return;
            // Resizes are passed to mpv as android-surface-size through the same guarded path as
            // refreshSurfaceSize.
            postToMpv(() -> runRefreshSurfaceSize(width, height));
        }

        @Override
        public void onSurfaceDestroyed() {
            if (released) return;
            // Detaching also stops playback; a later onSurfaceCreated attaches the new surface and
            // replays pendingUrl if one is set. The surface is released once this returns, so the
            // detach is waited for (at most one second).
            final CountDownLatch latch = new CountDownLatch(1);
            postToMpv(() -> {
                safeMpvDetachSurface();
                latch.countDown();
            });
            try { latch.await(1, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }
    };
}
