/*
 * Wraps a LibVLC media player behind the IVideoPlayer interface so that every native call runs on
 * one background thread, while the UI thread reads only volatile snapshot fields. Public methods
 * update the snapshot at once, then queue a matching *Body task through runOnVlcThread. LibVLC
 * events flip the playing flag and post the host callbacks to the main handler. A generation
 * counter bumped by each stopAndPlay lets queued tasks and error reports from an older media drop
 * themselves. After release, every later call returns early.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.SubtitleView;

import com.galrezo.cordova.plugins.mkEXO.cordova.AgentHttp;
import com.galrezo.cordova.plugins.mkEXO.cordova.StreamProxy;
import com.galrezo.cordova.plugins.mkEXO.player.model.CodecInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.MediaType;
import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.VideoFitMode;
import com.galrezo.cordova.plugins.mkEXO.player.utils.PlaybackErrors;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Backend {@link IVideoPlayer} basé sur <b>LibVLC</b> (android-libvlc). Wrapper du MediaPlayer VLC.
 * <p>
 * Toutes les interactions natives passent par un thread unique ; l’UI lit un snapshot (état,
 * position, durée, pistes) mis à jour par ce thread.
 * <p>
 * Positions : pendant la lecture, un poll périodique (500 ms) rafraîchit le snapshot de temps,
 * et {@link #getPositionMs()} projette la position entre deux rafraîchissements.
 * </p>
 */
public class VLCPlayer implements IVideoPlayer, MediaPlayer.EventListener,
        IVLCVout.OnNewVideoLayoutListener {

    private static final String TAG = "VLCPlayer";
    /**
     * Main-looper handler: every host callback is invoked from a task posted here, and deferred
     * surface work such as refreshSurface and reattachVout is posted here too.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The application context is kept instead of the caller's context so a long-lived player does
     * not hold on to a shorter-lived one; it is only handed to LibVLC in initVLC.
     */
    private final Context appContext;

    /**
     * Fixed at construction: it chooses between VOD and LIVE caching options in initVLC, and those
     * options cannot change for the life of the LibVLC instance.
     */
    @NonNull
    private final MediaType mediaType;

    /**
     * Null means events are dropped. The posted bodies copy it to a local before the null check,
     * so a setCallback(null) arriving between the check and the call does not throw.
     */
    @Nullable
    IVideoPlayer.Callback callback;

    /**
     * Always within 0..2 because every write goes through normalizeSubtitleStyle; only initVLC
     * turns it into LibVLC options.
     */
    private volatile int subtitleStyleIndex;

    /**
     * Written on the UI thread by attachSurface, detachSurface and release, and read on the VLC
     * thread by attachVoutInline, which is why it is volatile.
     */
    @Nullable
    private volatile BaseVideoSurfaceView surfaceView;

    /**
     * Optional second surface for subtitles; attachSubtitleSurfaceToVlc compares its target
     * against this field to ignore holder callbacks for a surface that has since been replaced.
     */
    @Nullable
    private volatile SurfaceView subtitleSurface;

    /**
     * Captured by handleEncounteredError as the address for the HTTP probe; release clears it, so
     * a late error would probe nothing.
     */
    @Nullable
    private volatile String currentMediaUrl;

    // ----- Exécution VLC sur un thread unique (anti-ANR) ----------------------
    /** Thread unique par lequel passent toutes les interactions natives LibVLC. */
    private ExecutorService vlcExecutor;

    /** Protège la création et l’arrêt de {@link #vlcExecutor}. */
    private final Object execLock = new Object();
    /** Incrémentée à chaque {@link #stopAndPlay} ; invalide les tâches d’un média précédent. */
    private final AtomicLong playGeneration = new AtomicLong(0);
    /**
     * A separate single thread, so the blocking HTTP probe (up to 8 s to connect plus 8 s to read)
     * never delays queued VLC tasks. release calls shutdownNow, after which execute throws
     * RejectedExecutionException and handleEncounteredError falls back to a generic message.
     */
    private final ExecutorService errorDiagnosticExecutor =
            Executors.newSingleThreadExecutor(VLCPlayer::newErrorThread);
    /** Dernière génération pour laquelle une erreur a été signalée. */
    private final AtomicLong reportedErrorGeneration = new AtomicLong(-1);

    /**
     * Attachement vout piloté par le cycle de vie de la {@link BaseVideoSurfaceView}. Enregistré à
     * chaque {@code attachSurface} et retiré au {@code detachSurface} : quand la surface est
     * recréée, le vout est réattaché ; quand elle est détruite, le vout est détaché.
     */
    private final BaseVideoSurfaceView.SurfaceListener surfaceLifecycle = new BaseVideoSurfaceView.SurfaceListener() {
        // Each time the surface is recreated, the vout is attached again; reattachVout itself
        // re-checks released, mediaPlayer and surfaceView before queueing the VLC task.
        @Override public void onSurfaceCreated(@NonNull Surface surface) {
            // Différé d'un tour de boucle : le vout est rattaché une fois la hiérarchie stabilisée.
            main.post(VLCPlayer.this::reattachVout);
        }
        // A resize re-pushes the viewport size to the vout and recomputes the aspect through
        // refreshSurface.
        @Override public void onSurfaceSizeChanged(int width, int height) { refreshSurface(); }
        // Blocks the calling thread for at most 200 ms so the vout is detached before the surface
        // goes away; if the VLC thread is busy longer, the call returns without waiting further.
        @Override public void onSurfaceDestroyed() { detachVoutAndWait(200L); }
    };

    /**
     * Thread factory that gives the probe thread a recognisable name.
     */
    static Thread newErrorThread(@NonNull Runnable runnable) {
        return new Thread(runnable, "vlc-error-diagnostic");
    }

    /**
     * Thread factory for the VLC executor; runOnVlcThread uses it whenever it has to create a new
     * executor.
     */
    static Thread newVlcThread(@NonNull Runnable runnable) {
        return new Thread(runnable, "vlc-player");
    }

    /**
     * Infos codec du média courant, lues par {@link #refreshCodecInfoInline} et utilisées
     * dans {@link #notifyPrepared}.
     */
    @Nullable private volatile String lastVideoCodec = null;
    /**
     * Audio fields are filled by refreshCodecInfoInline on the VLC thread; null or 0 means
     * unknown, and getAudioCodecInfo turns 0 into null.
     */
    @Nullable private volatile String lastAudioCodec = null;
    private volatile int lastAudioChannels = 0;
    private volatile int lastAudioRate = 0;

    // ----- État interne ----------------------------------------------------------
    private volatile VideoFitMode fitMode = VideoFitMode.DEFAULT;
    /**
     * Cache of the arguments last sent by applyFitMode. Null forces the next call through, which
     * is why stopAndPlay clears it for each new media.
     */
    @Nullable private VideoFitMode lastPlayerFitMode = null;
    /**
     * placeHolder flag from the last applyFitMode call: true when LibVLC itself had to do the
     * fitting because the video size was still unknown.
     */
    private boolean lastPlayerPlaceHolder = false;
    private int lastPlayerDisplayW = 0;
    private int lastPlayerDisplayH = 0;

    // Instances libVLC — créées par initVLC(), relâchées par release()
    private volatile LibVLC libVLC;
    /**
     * Set to null only by release step 4 on the VLC thread. Every *Body task copies it to a local
     * first so the null check and the calls use the same instance.
     */
    volatile MediaPlayer mediaPlayer;

    // =====================================================================
    // ----- Cycle de vie ---------------------------------------------------------
    // =====================================================================

    volatile boolean released = false;

    /** Snapshot VLC — mis à jour par le thread VLC et les events, lu par l’UI. */
    private volatile boolean snapPlaying = false;
    /**
     * -1 means no position known yet; getPositionMs then returns -1.
     */
    volatile long snapPositionMs = -1L;
    /** Date monotonic associée au dernier snapshot de temps VLC. */
    private volatile long snapPositionAt = 0L;
    /**
     * -1 means unknown or not positive, as LibVLC can report for live streams.
     */
    private volatile long snapDurationMs = -1L;
    /**
     * The lists are replaced as a whole and never mutated in place; readTracks hands back
     * unmodifiable lists, so the UI can keep a reference safely.
     */
    @NonNull private volatile List<TrackInfo> snapAudioTracks = Collections.emptyList();
    @NonNull private volatile List<TrackInfo> snapSubtitleTracks = Collections.emptyList();

    /** Indique si un {@code Playing} a été reçu depuis le dernier {@link #stopAndPlay}. */
    private volatile boolean playingEventFired = false;

    /** Un seul {@code onPrepared} par média lancé. */
    private volatile boolean preparedNotified = false;

    /** Dimensions natives mises à jour via {@link #onNewVideoLayout} et utilisées pour l’aspect ratio. */
    private volatile int videoWidth = 0;
    /**
     * Written by onNewVideoLayout and, for width and height, also by refreshCodecInfoInline; 0
     * means unknown and makes refreshSurface fall back to letting LibVLC fit the picture.
     */
    private volatile int videoHeight = 0;
    private volatile int videoVisibleWidth = 0;
    private volatile int videoVisibleHeight = 0;
    /**
     * Sample aspect ratio as a fraction; 1/1 means square pixels and makes refreshSurface skip the
     * SAR correction.
     */
    private volatile int videoSarNum = 1;
    private volatile int videoSarDen = 1;

    /**
     * Délai après le premier {@code Playing} au-delà duquel {@code onPrepared} est émis même si
     * aucune mise en page vidéo n’a été reçue.
     */
    private static final long PREPARED_FALLBACK_MS = 1500L;
    /** Attente maximale, sur le thread UI, de la fin du détachement du vout. */
    private static final long DETACH_WAIT_MS = 500L;
    /**
     * Used for both the connect timeout and the read timeout of the diagnostic probe.
     */
    private static final int ERROR_DIAGNOSTIC_TIMEOUT_MS = 8000;

    /**
     * Kept in a field so the same instance can be cancelled with removeCallbacks in stopAndPlay,
     * release and onVideoLayoutBody.
     */
    private final Runnable preparedFallback = this::preparedFallbackBody;

    /**
     * Main-looper handler used only for the position poll, so stopPositionPoll removes only poll
     * ticks.
     */
    private final Handler positionHandler = new Handler(Looper.getMainLooper());

    /**
     * Checked inside positionPoll as well, so a tick already dequeued after stopPositionPoll does
     * not reschedule itself.
     */
    volatile boolean positionPollRunning = false;
    /** Empêche d'empiler des tâches "refresh snapshot" si une poll précédente n’a pas encore tourné. */
    final AtomicBoolean pollInFlight = new AtomicBoolean(false);

    /** Poll périodique pour rafraîchir positions + durée toutes les 500 ms quand Playing. */
    private final Runnable positionPoll = new Runnable() {
        // Runs on the main thread every 500 ms. At most one poll task is queued at a time:
        // if the VLC thread has not run the previous one yet, this tick skips the refresh but
        // still reschedules.
        @Override public void run() {
            if (released || mediaPlayer == null || !positionPollRunning) return;
            if (pollInFlight.compareAndSet(false, true)) {
                // The poll refreshes the times on the VLC thread and posts the position to the
                // callback (MultiPlayerTaskRunnable's kind 2).
                runOnVlcThread(new MultiPlayerTaskRunnable(2, VLCPlayer.this));
            }
            if (positionPollRunning) {
                positionHandler.postDelayed(this, 500L);
            }
        }
    };

    /** Attache la surface de sous-titres dès que son holder devient valide. */
    private final SurfaceHolder.Callback subtitleHolderCallback = new SurfaceHolder.Callback() {
        // The callback stays registered after the first attach, so each recreation of the holder
        // surface attaches again on the VLC thread.
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            SurfaceView target = subtitleSurface;
            if (target != null) {
                runOnVlcThread(() -> attachSubtitleSurfaceToVlc(target));
            }
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {}
    };

    /**
     * Always within 0.25..4 once set by setPlaybackSpeed; getPositionMs uses it to project the
     * position between polls.
     */
    private volatile float rate = 1.0f;

    /**
     * Defaults to subtitle style 0 and LIVE buffering.
     */
    public VLCPlayer(@NonNull Context context) {
        this(context, 0, MediaType.LIVE);
    }

    public VLCPlayer(@NonNull Context context, @NonNull MediaType type) {
        this(context, 0, type);
    }

    /**
     * @param subtitleStyle niveau de style des sous-titres dès l’instanciation.
     * @param type  {@link MediaType#VOD} (buffers amples) ou {@link MediaType#LIVE}
     *              (buffers courts).
     */
    public VLCPlayer(@NonNull Context context, int subtitleStyle, @NonNull MediaType type) {
        // The application context is taken before initVLC, because the native instances are built
        // with it.
        this.appContext = context.getApplicationContext();
        this.mediaType = type;
        this.subtitleStyleIndex = normalizeSubtitleStyle(subtitleStyle);
        // Native creation happens synchronously on the constructing thread, not on the VLC
        // executor, which does not exist yet.
        initVLC();
    }

    /**
     * Construit le {@link LibVLC} puis le {@link MediaPlayer}. Toutes les options de
     * configuration sont positionnées ici — elles s’appliquent <b>à l’instance libVLC</b>
     * (pas au média) et impactent toutes les lectures suivantes.
     */
    private void initVLC() {
        // Options are added in a fixed order: common ones, then the ones for the media type, then
        // subtitle styling.
        List<String> opts = new ArrayList<>();
        addCommonOptions(opts);
        if (mediaType == MediaType.VOD) addVodOptions(opts);
        else                            addLiveOptions(opts);
        addSubtitleStyleOptions(opts, subtitleStyleIndex);

        // Options are read here once; they apply to every media this instance plays.
        libVLC = new LibVLC(appContext, opts);
        mediaPlayer = new MediaPlayer(libVLC);
        // Registers onEvent; release step 1 clears it before the teardown.
        mediaPlayer.setEventListener(this);
    }

    /** Options communes VOD + LIVE. */
    private static void addCommonOptions(@NonNull List<String> opts) {
        // Pas de collecte de statistiques.
        opts.add("--no-stats");
        // RTSP sur TCP (passe-partout NAT/firewall, tolérant aux pertes UDP).
        opts.add("--rtsp-tcp");
        // Reconnexion automatique des flux HTTP.
        opts.add("--http-reconnect");
        // Pas de sortie audio S/PDIF en passthrough.
        opts.add("--no-spdif");
    }

    /**
     * Mode <b>LIVE</b> — buffers courts et horloge permissive. Optimisé pour le zapping.
     */
    private static void addLiveOptions(@NonNull List<String> opts) {
        // Cache réseau d’une seconde, caches locaux ~300 ms.
        opts.add("--network-caching=1000");
        opts.add("--live-caching=300");
        opts.add("--file-caching=300");
        opts.add("--sout-mux-caching=300");
        // Laisse libVLC dé-synchroniser l’horloge interne pour absorber les pertes de PTS.
        opts.add("--clock-synchro=0");
        opts.add("--clock-jitter=0");
        // Flux HTTP continu.
        opts.add("--http-continuous");
        // Décodage libavcodec en mode rapide.
        opts.add("--avcodec-fast");
        // Loop filter ignoré pour alléger le décodage logiciel.
        opts.add("--avcodec-skiploopfilter=4");
    }

    /**
     * Mode <b>VOD</b> — buffers plus amples (~3 s) ; la latence n’est pas critique.
     */
    private static void addVodOptions(@NonNull List<String> opts) {
        // VOD keeps LibVLC's default clock and decoding behaviour and only enlarges the caches: 3
        // s for network, 1.5 s for files and muxing.
        opts.add("--network-caching=3000");
        opts.add("--file-caching=1500");
        opts.add("--sout-mux-caching=1500");
    }

    /** Ramène un index de style hors plage au style standard (0). */
    private static int normalizeSubtitleStyle(int idx) {
        // Example: 5 and -1 both become 0, while 2 stays 2.
        return (idx < 0 || idx > 2) ? 0 : idx;
    }

    /**
     * Options sous-titres libVLC (rendu freetype) : taille de police, opacité du fond et épaisseur
     * du contour selon le style choisi.
     */
    private static void addSubtitleStyleOptions(@NonNull List<String> opts, int styleIndex) {
        // Normalized again because this static helper may receive a raw index.
        styleIndex = normalizeSubtitleStyle(styleIndex);
        int fontSize, bgAlpha, outline;
        // Example: style 2 gives font size 17, background opacity 0 (no visible box) and outline
        // thickness 3; style 1 gives 14, 204 and 0.
        switch (styleIndex) {
            case 1:  // Police plus petite, fond plus opaque, sans contour
                fontSize = 14;
                bgAlpha  = 204;
                outline  = 0;
                break;
            case 2:  // Aucune boîte + contour marqué
                fontSize = 17;
                bgAlpha  = 0;
                outline  = 3;
                break;
            case 0:  // Standard, lisible partout
            default:
                fontSize = 16;
                bgAlpha  = 0x80;
                outline  = 0;
                break;
        }
        opts.add("--freetype-rel-fontsize=" + fontSize);
        // Texte blanc opaque — la couleur reste partout la même.
        opts.add("--freetype-color=16777215");
        opts.add("--freetype-opacity=255");
        // Fond + contour noirs.
        opts.add("--freetype-background-color=0");
        // An opacity of 0, used by style 2, makes the black box invisible, leaving only the
        // outline to separate text from the picture.
        opts.add("--freetype-background-opacity=" + bgAlpha);
        opts.add("--freetype-outline-color=0");
        opts.add("--freetype-outline-opacity=255");
        opts.add("--freetype-outline-thickness=" + outline);
        opts.add("--freetype-shadow-opacity=0");
    }

    public void setSubtitleStyle(int styleIndex) {
        // Mémorise seulement l’index : les options libVLC ont été fixées à la création.
        subtitleStyleIndex = normalizeSubtitleStyle(styleIndex);
    }

    @Override
    public void setCallback(@Nullable IVideoPlayer.Callback callback) {
        // A plain write with no thread hop; the posted bodies read the field when they run, so
        // they use whatever callback is current at that time.
        this.callback = callback;
    }

    @Override
    public void release() {
        // Idempotent. released is set first, so every event body, poll tick and queued task that
        // runs afterwards returns early.
        if (released) return;
        released = true;
        currentMediaUrl = null;
        // Any error reported after this point is rejected by the executor and goes to
        // reportFallbackError, which returns at once because released is set.
        errorDiagnosticExecutor.shutdownNow();
        stopPositionPoll();
        main.removeCallbacks(preparedFallback);
        // The subtitle surface is unregistered from its holder and hidden, so a later
        // surfaceCreated cannot queue a reattach.
        if (subtitleSurface != null) {
            try {
                subtitleSurface.getHolder().removeCallback(subtitleHolderCallback);
            } catch (Throwable ignored) {}
            try {
                subtitleSurface.setVisibility(View.GONE);
            } catch (Throwable ignored) {}
            subtitleSurface = null;
        }
        // The host view is left in a neutral state: listener removed, aspect cleared and layout
        // restored to MATCH_PARENT, so another player can use it.
        if (surfaceView != null) {
            surfaceView.removeSurfaceListener(surfaceLifecycle);
            surfaceView.clearVideoAspect();
            applyVideoLayout(surfaceView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            surfaceView = null;
        }
        // Native teardown runs on the VLC thread. The latch is counted down right after the vout
        // is detached (step 2), so the UI thread waits for the detach only, not for the full
        // release.
        CountDownLatch latch = new CountDownLatch(1);
        runOnVlcThread(() -> runReleaseStepsOnVlcThread(latch));
        // Waits only when called on the main looper, and for at most 500 ms.
        awaitOnMain(latch, DETACH_WAIT_MS);
    }

    // =====================================================================
    // ----- SurfaceView ----------------------------------------------------
    // =====================================================================

    @Override
    public void attachSurface(@NonNull BaseVideoSurfaceView sv) {
        // Décroche l’éventuelle vue précédente avant de suivre la nouvelle.
        if (surfaceView != null) surfaceView.removeSurfaceListener(surfaceLifecycle);
        // The listener is registered before the vout attach is queued, so a surface created later
        // still triggers reattachVout.
        surfaceView = sv;
        sv.addSurfaceListener(surfaceLifecycle);
        // Aucun ratio imposé tant que la vraie résolution n’est pas connue.
        sv.clearDesiredAspectRatio();
        // If the holder surface is not valid yet, attachVoutInline returns without attaching and
        // onSurfaceCreated takes over.
        if (mediaPlayer != null && !released) {
            // Attache le vout sur le thread VLC, puis recalcule le rendu une fois la vue postée.
            runOnVlcThread(this::reattachVoutBody);
            // Posted to the view so it runs after the current layout pass, when the parent has
            // real dimensions.
            sv.post(this::refreshSurface);
        }
    }

    @Override
    public void detachSurface() {
        if (surfaceView != null) {
            surfaceView.removeSurfaceListener(surfaceLifecycle);
            surfaceView.clearVideoAspect();
            applyVideoLayout(surfaceView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Cleared before the detach task is queued, so an attachVoutInline already queued finds no
        // view and does nothing.
        surfaceView = null;
        // detachSurfaceBody does not check released; it only needs mediaPlayer, which release step
        // 4 sets to null.
        runOnVlcThread(this::detachSurfaceBody);
    }

    /**
     * Replaces the subtitle surface: the previous one loses its holder callback and is hidden;
     * passing null only clears it.
     */
    public void setSubtitleSurface(@Nullable SurfaceView surface) {
        if (subtitleSurface != null) {
            subtitleSurface.getHolder().removeCallback(subtitleHolderCallback);
            try {
                subtitleSurface.setVisibility(View.GONE);
            } catch (Throwable ignored) {}
        }
        subtitleSurface = surface;
        if (surface == null) return;
        try {
            surface.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {}
        SurfaceHolder holder = surface.getHolder();
        // If the surface is already valid the attach is queued now; otherwise the holder callback
        // does it in surfaceCreated. The vout is fully detached and reattached because
        // attachVoutInline sets the subtitle surface only before attachViews.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            runOnVlcThread(() -> setSubtitleSurfaceBody(surface));
        } else {
            // Surface pas encore prête : l’attachement se fera dans surfaceCreated.
            holder.addCallback(subtitleHolderCallback);
        }
    }

    /**
     * Intentionally empty: with LibVLC, subtitles are drawn by the vout, either into the video or
     * into the dedicated subtitle surface.
     */
    @Override
    public void setSubtitleView(@Nullable SubtitleView view) {}

    @Override
    public void setVideoFitMode(@NonNull VideoFitMode mode) {
        // Mémorise le mode ; il est appliqué par refreshSurface.
        this.fitMode = mode;
        // Posted so refreshSurface always runs on the UI thread, whichever thread changes the
        // mode.
        main.post(this::refreshSurface);
    }

    @Override @NonNull
    public VideoFitMode getVideoFitMode() {
        return fitMode;
    }

    // =====================================================================
    // ----- Lecture --------------------------------------------------------
    // =====================================================================

    @Override
    public void playUrl(@NonNull String url) {
        // Same as stopAndPlay: there is no separate path for a first play.
        stopAndPlay(url);
    }

    @Override
    public void stopAndPlay(@NonNull String url) {
        // The UI-visible reset is done synchronously, so the UI sees an empty state at once; for
        // example getPositionMs returns -1 and the track lists are empty until the new media
        // reports.
        if (released) return;
        // Bumping the generation invalidates work for the previous media. Example: zapping to A
        // (generation 1) then quickly to B (generation 2) makes A's queued stopAndPlayBody see 1
        // != 2 and return without touching LibVLC.
        long generation = playGeneration.incrementAndGet();
        currentMediaUrl = url;
        preparedNotified = false;
        playingEventFired = false;
        stopPositionPoll();
        main.removeCallbacks(preparedFallback);
        resetSnapshot();
        videoWidth = 0;
        videoHeight = 0;
        videoVisibleWidth = 0;
        videoVisibleHeight = 0;
        videoSarNum = 1;
        videoSarDen = 1;
        // Clearing the cache forces the next applyFitMode call through, even if mode and viewport
        // are unchanged.
        lastPlayerFitMode = null;
        lastVideoCodec = null;
        lastAudioCodec = null;
        lastAudioChannels = 0;
        lastAudioRate = 0;
        runOnVlcThread(() -> stopAndPlayBody(generation, url));
    }

    @Override
    public void play() {
        if (released || mediaPlayer == null) return;
        runOnVlcThread(this::playBody);
    }

    /**
     * Freezes the projected position into the snapshot so the UI does not jump back to the last
     * polled value while paused. Example: 10000 ms polled 400 ms earlier at rate 1.0 gives a
     * frozen 10400 ms.
     */
    @Override public void pause() {
        if (!released && mediaPlayer != null) {
            long cur = getPositionMs();
            if (cur >= 0L) {
                snapPositionMs = cur;
                snapPositionAt = SystemClock.elapsedRealtime();
            }
            // Cleared at once rather than waiting for the Paused event, so isPlaying and the
            // projection stop immediately.
            snapPlaying = false;
            runOnVlcThread(this::pauseBody);
        }
    }

    /**
     * The poll stops and the playing flag clears at once; the latch is counted down just after the
     * vout detach, before the native stop, which keeps running on the VLC thread.
     */
    @Override
    public void stop() {
        if (released || mediaPlayer == null) return;
        stopPositionPoll();
        snapPlaying = false;
        // Attend brièvement le détachement du vout avant de rendre la main.
        CountDownLatch latch = new CountDownLatch(1);
        runOnVlcThread(() -> stopBody(latch));
        awaitOnMain(latch, DETACH_WAIT_MS);
    }

    /**
     * Blocks only on the main looper; on any other thread it returns at once without waiting. An
     * interrupt ends the wait and restores the interrupt flag.
     */
    private static void awaitOnMain(@NonNull CountDownLatch latch, long timeoutMs) {
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void setPlaybackSpeed(float multiplier) {
        if (released || mediaPlayer == null) return;
        // Vitesse bornée entre 0,25 et 4.
        float clamped = this.rate = Math.max(0.25f, Math.min(4.0f, multiplier));
        runOnVlcThread(() -> setPlaybackSpeedBody(clamped));
    }

    @Override
    public void seekTo(long positionMs) {
        if (released || mediaPlayer == null) return;
        // Le wrapper met immédiatement à jour la position courante pour l’UI.
        snapPositionMs = positionMs;
        snapPositionAt = SystemClock.elapsedRealtime();
        runOnVlcThread(() -> seekBody(positionMs));
    }

    /**
     * Read from the snapshot, so it reflects pause() immediately, before the Paused event arrives.
     */
    @Override public boolean isPlaying() { return !released && snapPlaying; }
    /**
     * Projects the position from the last snapshot. Example: 10000 ms taken 300 ms ago at rate 1.5
     * gives 10450 ms; taken 1200 ms ago it gives 10000 ms unchanged; a projection past a known
     * duration of 10200 ms is clamped to 10200 ms.
     */
    @Override public long getPositionMs() {
        if (released) return -1L;
        long base = snapPositionMs;
        if (base < 0L) return -1L;
        // Projeter la lecture pendant l’avance native entre deux events/polls.
        // Borné à 1 s pour éviter une dérive si aucun snapshot récent n’est disponible.
        if (!snapPlaying) return base;
        long age = SystemClock.elapsedRealtime() - snapPositionAt;
        // A non-positive age, or one over 1 s, returns the snapshot unprojected rather than
        // extrapolating from stale data.
        if (age <= 0L || age > 1000L) return base;
        long dur = snapDurationMs;
        long projected = base + (long) (age * rate);
        if (dur > 0L && projected > dur) return dur;
        return projected;
    }
    @Override public long getDurationMs() {
        // -1 when released or when no positive length is known.
        return released ? -1L : snapDurationMs;
    }
    @Override public float getPlaybackSpeed() { return rate; }

    // =====================================================================
    // ----- Pistes ---------------------------------------------------------
    // =====================================================================

    @Override @NonNull
    public List<TrackInfo> listAudioTracks() {
        // Snapshot lists may lag behind LibVLC until an ESAdded or ESDeleted event has been
        // processed on the VLC thread.
        return released ? Collections.emptyList() : snapAudioTracks;
    }
    @Override @NonNull
    public List<TrackInfo> listSubtitleTracks() {
        return released ? Collections.emptyList() : snapSubtitleTracks;
    }
    @Override
    public int getAudioTrackCount() {
        return released ? 0 : snapAudioTracks.size();
    }
    @Override
    public int getSubtitleTrackCount() {
        return released ? 0 : snapSubtitleTracks.size();
    }
    /**
     * The id is the decimal string of a LibVLC track id, as produced by readTracks; a non-numeric
     * id is logged and ignored.
     */
    @Override
    public void selectAudioTrack(@NonNull String id) {
        if (released || mediaPlayer == null) return;
        try {
            int idx = Integer.parseInt(id);
            runOnVlcThread(() -> selectAudioTrackBody(idx));
        } catch (NumberFormatException e) {
            Log.e(TAG, "selectAudioTrack: bad id=" + id);
        }
    }

    @Override
    public void selectSubtitleTrack(@NonNull String id) {
        if (released || mediaPlayer == null) return;
        try {
            int idx = Integer.parseInt(id);
            runOnVlcThread(() -> selectSubtitleTrackBody(idx));
        } catch (NumberFormatException e) {
            Log.e(TAG, "selectSubtitleTrack: bad id=" + id);
        }
    }

    /**
     * Queues selection of track -1, which LibVLC treats as no audio track; the snapshot is re-read
     * afterwards.
     */
    @Override
    public void disableAudio() {
        if (released || mediaPlayer == null) return;
        runOnVlcThread(this::disableAudioBody);
    }

    @Override
    public void disableSubtitles() {
        if (released || mediaPlayer == null) return;
        runOnVlcThread(this::disableSubtitlesBody);
    }

    /** Sélectionne la première piste audio valide (id ≥ 0). */
    @Override
    public void autoSelectAudio() {
        // Tracks are tried in LibVLC's order; if none has an id of 0 or more, the current
        // selection stays.
        if (released || mediaPlayer == null) return;
        runOnVlcThread(this::autoSelectAudioBody);
    }

    /** Sélectionne la première piste de sous-titres valide (id ≥ 0). */
    @Override
    public void autoSelectSubtitles() {
        if (released || mediaPlayer == null) return;
        runOnVlcThread(this::autoSelectSubtitlesBody);
    }

    // =====================================================================
    // ----- Codecs ---------------------------------------------------------
    // =====================================================================

    @Override @NonNull
    public CodecInfo getAudioCodecInfo() {
        // 0 means unknown and becomes null; when codec, channels and rate are all unknown, an
        // all-null CodecInfo is returned instead.
        Integer channels = lastAudioChannels > 0 ? Integer.valueOf(lastAudioChannels) : null;
        Integer sampleRate = lastAudioRate > 0 ? Integer.valueOf(lastAudioRate) : null;
        if (lastAudioCodec == null && channels == null && sampleRate == null) return emptyCodec();
        return new CodecInfo(lastAudioCodec, null, null, null, null, channels, sampleRate);
    }

    @Override @NonNull
    public CodecInfo getVideoCodecInfo() {
        // videoWidth and videoHeight are written by both onNewVideoLayout and
        // refreshCodecInfoInline, so whichever ran last wins.
        Integer width = videoWidth > 0 ? Integer.valueOf(videoWidth) : null;
        Integer height = videoHeight > 0 ? Integer.valueOf(videoHeight) : null;
        if (lastVideoCodec == null && width == null && height == null) return emptyCodec();
        return new CodecInfo(lastVideoCodec, null, width, height, null, null, null);
    }

    // =====================================================================
    // ----- VLC MediaPlayer.EventListener — mises à jour snapshot seulement --
    // =====================================================================

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Callback UI minimal : aucun appel libVLC n’est autorisé ici.
        switch (event.type) {
            // The callback receives true while the buffer is below 100 percent and false once it
            // reaches it.
            case MediaPlayer.Event.Buffering: {
                float percentage = event.getBuffering();
                main.post(() -> onBufferingBody(percentage));
                break;
            }
            // The flag is set before posting, so isPlaying is already true when the posted
            // onPlayingBody runs.
            case MediaPlayer.Event.Playing:
                snapPlaying = true;
                main.post(this::onPlayingBody);
                break;
            case MediaPlayer.Event.Paused:
                snapPlaying = false;
                main.post(this::onPausedBody);
                break;
            case MediaPlayer.Event.Stopped:
                snapPlaying = false;
                main.post(this::onStoppedBody);
                break;
            case MediaPlayer.Event.EndReached:
                snapPlaying = false;
                main.post(this::onEndReachedBody);
                break;
            // Errors skip the main post here: handleEncounteredError deduplicates them per
            // generation and moves the blocking probe off this thread.
            case MediaPlayer.Event.EncounteredError:
                snapPlaying = false;
                handleEncounteredError();
                break;
            // Reading the track lists calls into LibVLC, so it is done on the VLC thread, not
            // here.
            case MediaPlayer.Event.ESAdded:
            case MediaPlayer.Event.ESDeleted:
                runOnVlcThread(this::onTracksEventBody);
                break;
            // Only a positive length updates the snapshot; the value is still posted, and
            // onLengthChangedBody filters out non-positive ones.
            case MediaPlayer.Event.LengthChanged: {
                long len = event.getLengthChanged();
                if (len > 0) snapDurationMs = len;
                main.post(() -> onLengthChangedBody(len));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Une seule erreur signalée par génération de lecture ; la sonde HTTP qui compose le message
     * tourne hors thread UI.
     */
    private void handleEncounteredError() {
        // getAndSet both records and tests. Example: in generation 3, the first error swaps out
        // the previous value 2 and proceeds; a second error gets 3 back and returns. The initial
        // -1 lets the very first error through.
        long generation = playGeneration.get();
        if (reportedErrorGeneration.getAndSet(generation) == generation) return;
        // Captured now; if stopAndPlay changes the URL before the probe runs, reportError's
        // generation check drops the stale message.
        String mediaUrl = currentMediaUrl;

        // Posted because positionHandler is driven from the main looper.
        main.post(() -> {
            if (!released) stopPositionPoll();
        });
        Runnable task = () -> diagnoseAndReport(mediaUrl, generation);
        try {
            errorDiagnosticExecutor.execute(task);
        } catch (RejectedExecutionException rejected) {
            main.post(() -> reportFallbackError(generation));
        }
    }

    /**
     * Runs on the diagnostic thread; the message is always logged, but only delivered if its
     * generation is still current.
     */
    void diagnoseAndReport(@Nullable String mediaUrl, long generation) {
        String message = diagnosePlaybackError(mediaUrl);
        Log.e(TAG, message);
        main.post(() -> reportError(generation, message));
    }

    /**
     * Drops messages for an outdated generation, for example when the user zapped while the 8 s
     * probe was still running.
     */
    void reportError(long generation, String message) {
        if (released || generation != playGeneration.get()) return;
        IVideoPlayer.Callback cb = callback;
        if (cb != null) cb.onError(message);
    }

    /**
     * Generic message used when the probe could not be scheduled.
     */
    void reportFallbackError(long generation) {
        if (released || generation != playGeneration.get()) return;
        IVideoPlayer.Callback cb = callback;
        if (cb != null) {
            cb.onError(PlaybackErrors.message(PlaybackErrors.texte("errHttpOther",
                    "flux illisible ou serveur injoignable."), null));
        }
    }

    /**
     * Runs for every Playing event, including resumes, restarting the poll and refreshing the
     * surface; the prepared fallback timer is armed only on the first Playing after stopAndPlay.
     */
    void onPlayingBody() {
        if (released) return;
        IVideoPlayer.Callback cb = callback;
        if (cb != null) cb.onPlaybackStateChanged(true);
        startPositionPoll();
        refreshSurface();
        if (!playingEventFired) {
            playingEventFired = true;
            // If no video layout arrives within 1.5 s, for example for audio-only media, the
            // fallback emits onPrepared anyway.
            main.postDelayed(preparedFallback, PREPARED_FALLBACK_MS);
        }
    }

    void onPausedBody() {
        if (released) return;
        stopPositionPoll();
        IVideoPlayer.Callback cb = callback;
        if (cb != null) cb.onPlaybackStateChanged(false);
    }

    /**
     * preparedNotified is reset, so a later video layout event can emit onPrepared again.
     */
    void onStoppedBody() {
        if (released) return;
        stopPositionPoll();
        preparedNotified = false;
        IVideoPlayer.Callback cb = callback;
        if (cb != null) cb.onPlaybackStateChanged(false);
    }

    void onEndReachedBody() {
        if (released) return;
        stopPositionPoll();
        IVideoPlayer.Callback cb = callback;
        if (cb != null) cb.onPlaybackEnded();
    }

    void onBufferingBody(float percentage) {
        if (released) return;
        IVideoPlayer.Callback cb = callback;
        if (cb != null) cb.onBuffering(percentage < 100.0f);
    }

    /**
     * Non-positive lengths, possible for live streams, are not forwarded.
     */
    void onLengthChangedBody(long length) {
        if (released) return;
        IVideoPlayer.Callback cb = callback;
        if (cb != null && length > 0L) cb.onDurationChanged(length);
    }

    /**
     * Runs on the VLC thread. The snapshot is updated before onTracksChanged is posted, so a
     * listener reading the lists already sees the new ones.
     */
    void onTracksEventBody() {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        refreshTracksInline(playerRef);
        main.post(this::tracksChangedBody);
    }

    void tracksChangedBody() {
        if (released) return;
        IVideoPlayer.Callback cb = callback;
        if (cb != null) cb.onTracksChanged();
    }

    /**
     * preparedNotified is set before the asynchronous refresh, so a video layout arriving
     * meanwhile cannot emit a second onPrepared.
     */
    void preparedFallbackBody() {
        if (preparedNotified) return;
        preparedNotified = true;
        refreshSnapshotThenNotifyPrepared();
    }

    /**
     * Lit les pistes d’un type donné et construit une {@link TrackInfo} par piste valide. VLC
     * ne fournit que l’id et le nom — les autres champs restent {@code null}/{@code false}.
     */
    @NonNull
    private static List<TrackInfo> readTracks(@NonNull MediaPlayer mp, boolean isAudio) {
        // Each valid track is marked selected when its id matches LibVLC's current selection. Any
        // exception from LibVLC gives an empty list instead of propagating.
        try {
            MediaPlayer.TrackDescription[] descs = isAudio
                    ? mp.getAudioTracks() : mp.getSpuTracks();
            if (descs == null) return Collections.emptyList();
            int selectedId = isAudio ? mp.getAudioTrack() : mp.getSpuTrack();

            List<TrackInfo> result = new ArrayList<>(descs.length);
            for (MediaPlayer.TrackDescription td : descs) {
                if (td == null || td.id < 0) continue;  // -1 = "Disable"
                result.add(new TrackInfo(
                        String.valueOf(td.id),
                        isAudio ? "audio" : "sub",
                        td.name,
                        td.name,
                        null,
                        td.id == selectedId,
                        false,
                        false,
                        false));
            }
            // Unmodifiable because the same list is shared through the snapshot with every caller.
            return Collections.unmodifiableList(result);
        } catch (Throwable t) {
            Log.w(TAG, "readTracks failed", t);
            return Collections.emptyList();
        }
    }

    // =====================================================================
    // ----- IVLCVout.OnNewVideoLayoutListener -----------------------------
    // =====================================================================

    @Override
    public void onNewVideoLayout(IVLCVout vout,
                                 int width, int height,
                                 int visibleWidth, int visibleHeight,
                                 int sarNum, int sarDen) {
        // A layout with zero width or height is ignored, leaving the previous dimensions in place.
        if (width == 0 || height == 0) return;
        this.videoWidth        = width;
        this.videoHeight       = height;
        // A missing visible size falls back to the full size, and a non-positive SAR term falls
        // back to 1, so refreshSurface never divides by zero.
        this.videoVisibleWidth = visibleWidth  > 0 ? visibleWidth  : width;
        this.videoVisibleHeight = visibleHeight > 0 ? visibleHeight : height;
        this.videoSarNum       = sarNum  > 0 ? sarNum  : 1;
        this.videoSarDen       = sarDen  > 0 ? sarDen  : 1;
        main.post(() -> onVideoLayoutBody(width, height));
    }

    /**
     * The first layout after stopAndPlay cancels the fallback timer and emits onPrepared through a
     * fresh snapshot read; later layouts only resize.
     */
    void onVideoLayoutBody(int width, int height) {
        if (released) return;
        IVideoPlayer.Callback cb = callback;
        if (cb != null) cb.onVideoSizeChanged(width, height);
        refreshSurface();
        if (!preparedNotified) {
            main.removeCallbacks(preparedFallback);
            preparedNotified = true;
            refreshSnapshotThenNotifyPrepared();
        }
    }

    // =====================================================================

    /**
     * Pousse la taille du viewport au vout et applique l’aspect vidéo selon le mode d’ajustement.
     */
    public void refreshSurface() {
        // The viewport is the parent's size when the parent is a View, else the view's own size.
        // The view is kept at MATCH_PARENT, and the picture shape is passed through
        // setVideoAspect.
        if (released || mediaPlayer == null) return;
        BaseVideoSurfaceView sv = surfaceView;
        if (sv == null) return;
        ViewParent parent = sv.getParent();
        int viewportW;
        int viewportH;
        if (parent instanceof View) {
            View parentView = (View) parent;
            viewportW = parentView.getWidth();
            viewportH = parentView.getHeight();
        } else {
            viewportW = sv.getWidth();
            viewportH = sv.getHeight();
        }
        if (viewportW > 0 && viewportH > 0) pushWindowSize(viewportW, viewportH);
        applyVideoLayout(sv, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        int videoW = videoWidth;
        int videoH = videoHeight;
        int visW = videoVisibleWidth > 0 ? videoVisibleWidth : videoW;
        int visH = videoVisibleHeight > 0 ? videoVisibleHeight : videoH;
        // Example: a 1920x1088 frame with a visible 1920x1080 area and SAR 1:1 gives visAspect
        // about 1.778, scaleX 1.0 and scaleY about 1.0074. A 720x576 frame with SAR 16:15 gives
        // (720*16/15)/576 = 1.333.
        if (videoW > 0 && videoH > 0 && visW > 0 && visH > 0) {
            float visAspect = visW / (float) visH;
            if (videoSarNum != videoSarDen && videoSarDen > 0) {
                visAspect = (visW * (float) videoSarNum / videoSarDen) / visH;
            }
            float scaleX = videoW / (float) visW;
            float scaleY = videoH / (float) visH;
            // STRETCH_TO_FILL clears the aspect so the view fills the viewport. Only CROP_TO_FILL
            // passes true as the last argument; the fixed modes impose 16:9 or 4:3 whatever the
            // source.
            switch (fitMode) {
                case STRETCH_TO_FILL:
                    sv.clearVideoAspect();
                    break;
                case CROP_TO_FILL:
                    sv.setVideoAspect(visAspect, scaleX, scaleY, true);
                    break;
                case ASPECT_16_9:
                    sv.setVideoAspect(16f / 9f, scaleX, scaleY, false);
                    break;
                case ASPECT_4_3:
                    sv.setVideoAspect(4f / 3f, scaleX, scaleY, false);
                    break;
                case DEFAULT:
                default:
                    sv.setVideoAspect(visAspect, scaleX, scaleY, false);
                    break;
            }
            if (viewportW > 0 && viewportH > 0) {
                // Once the size is known, the view does the shaping, so applyFitMode is sent with
                // placeHolder false, which resets LibVLC to native aspect and automatic scale.
                applyFitMode(viewportW, viewportH, false);
            }
            return;
        }
        // With the video size still unknown, the view imposes nothing and LibVLC does the fitting
        // for the chosen mode (placeHolder true).
        sv.clearVideoAspect();
        if (viewportW > 0 && viewportH > 0) applyFitMode(viewportW, viewportH, true);
    }

    /**
     * setLayoutParams is called only when a value differs, so repeated refreshes do not request a
     * new layout each time; a view without layout params is left untouched.
     */
    private static void applyVideoLayout(@NonNull View view, int widthPx, int heightPx) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) return;
        if (lp.width != widthPx || lp.height != heightPx) {
            lp.width = widthPx;
            lp.height = heightPx;
            view.setLayoutParams(lp);
        }
    }

    /**
     * Applique le mode d’ajustement côté libVLC (sur le thread VLC), seulement si le mode, le
     * drapeau ou les dimensions ont changé depuis le dernier appel.
     */
    private void applyFitMode(int displayW, int displayH, boolean placeHolder) {
        // Deduplicates on the UI side: with the same mode, flag and a 1920x1080 viewport as the
        // last call, nothing is queued.
        if (released || mediaPlayer == null) return;
        VideoFitMode mode = fitMode;
        if (mode == lastPlayerFitMode && placeHolder == lastPlayerPlaceHolder
                && displayW == lastPlayerDisplayW && displayH == lastPlayerDisplayH) return;

        lastPlayerFitMode = mode;
        lastPlayerPlaceHolder = placeHolder;
        lastPlayerDisplayW = displayW;
        lastPlayerDisplayH = displayH;

        runOnVlcThread(() -> applyFitModeBody(placeHolder, mode, displayW, displayH));
    }

    /**
     * Only hops to the VLC thread; the body skips the call while no views are attached.
     */
    private void pushWindowSize(int displayW, int displayH) {
        runOnVlcThread(() -> pushWindowSizeBody(displayW, displayH));
    }

    // =====================================================================
    // ----- Tâches exécutées sur le thread VLC -----------------------------
    // =====================================================================

    private void applyFitModeBody(boolean placeHolder, VideoFitMode mode, int displayW, int displayH) {
        // With placeHolder false, LibVLC is returned to native aspect with automatic scale,
        // whatever the mode.
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        try {
            if (!placeHolder) {
                playerRef.setAspectRatio(null);
                playerRef.setScale(0f);
                return;
            }
            switch (mode) {
                case STRETCH_TO_FILL:
                    // Ratio forcé sur celui du viewport : l’image remplit tout l’écran.
                    playerRef.setAspectRatio(displayW + ":" + displayH);
                    playerRef.setScale(0f);
                    break;
                case CROP_TO_FILL:
                    // Zoom calculé pour couvrir tout le viewport ; l’excédent est rogné.
                    playerRef.setAspectRatio(null);
                    playerRef.setScale(cropScale(playerRef, displayW, displayH));
                    break;
                case ASPECT_16_9:
                    playerRef.setAspectRatio("16:9");
                    playerRef.setScale(0f);
                    break;
                case ASPECT_4_3:
                    playerRef.setAspectRatio("4:3");
                    playerRef.setScale(0f);
                    break;
                case DEFAULT:
                default:
                    // null = aspect natif ; scale 0 = ajustement automatique.
                    playerRef.setAspectRatio(null);
                    playerRef.setScale(0f);
                    break;
            }
        } catch (Throwable t) {
            Log.w(TAG, "applyFitMode (vlc) failed", t);
        }
    }

    /**
     * Facteur de zoom pour CROP_TO_FILL, calculé depuis la taille d’affichage de la piste vidéo
     * courante (rotation et SAR compris). Renvoie 0 si elle est inconnue.
     */
    private static float cropScale(@NonNull MediaPlayer mp, int displayW, int displayH) {
        // Example: a 1280x720 track in a 1080x1920 viewport has videoAspect 1.778 and viewAspect
        // 0.5625, so the height is filled: 1920/720 = 2.667. In a 2400x1080 viewport, viewAspect
        // 2.22 fills the width: 2400/1280 = 1.875.
        try {
            IMedia.VideoTrack vt = mp.getCurrentVideoTrack();
            if (vt == null || vt.width <= 0 || vt.height <= 0) return 0f;
            int videoW = vt.width;
            int videoH = vt.height;
            // Orientations 5 et 6 : image tournée d’un quart de tour.
            int orientation = vt.orientation;
            boolean rotated = (orientation == 5 || orientation == 6);
            int displayVideoW = rotated ? videoH : videoW;
            int displayVideoH = rotated ? videoW : videoH;
            int sarNum = vt.sarNum;
            int sarDen = vt.sarDen;
            if (sarNum != sarDen && sarDen > 0) {
                // Integer arithmetic: a 720-wide track with SAR 16:15 becomes 720*16/15 = 768.
                displayVideoW = displayVideoW * sarNum / sarDen;
            }
            if (displayVideoW <= 0 || displayVideoH <= 0) return 0f;
            float videoAspect = (float) displayVideoW / displayVideoH;
            float viewAspect  = (float) displayW / displayH;
            // Viewport plus large : remplit la largeur ; sinon remplit la hauteur.
            return viewAspect >= videoAspect
                    ? displayW / (float) displayVideoW
                    : displayH / (float) displayVideoH;
        } catch (Throwable t) {
            Log.w(TAG, "cropScale failed", t);
            return 0f;
        }
    }

    /**
     * Skipped while no views are attached; attachVoutInline posts refreshSurface after attaching,
     * which pushes the size again.
     */
    void pushWindowSizeBody(int displayW, int displayH) {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        try {
            IVLCVout vout = playerRef.getVLCVout();
            if (!vout.areViewsAttached()) return;
            vout.setWindowSize(displayW, displayH);
        } catch (Throwable t) {
            Log.w(TAG, "setWindowSize failed", t);
        }
    }

    void setSubtitleSurfaceBody(@NonNull SurfaceView target) {
        attachSubtitleSurfaceToVlc(target);
    }

    // ----- Sous-titres surface dédiée -----

    void attachSubtitleSurfaceToVlc(@NonNull SurfaceView target) {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        // Évite un callback périmé quand la surface de sous-titres a changé entre-temps.
        if (subtitleSurface != target) return;
        detachVoutInline(playerRef);
        attachVoutInline(playerRef);
    }

    void setPlaybackSpeedBody(float speed) {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        try { playerRef.setRate(speed); } catch (Throwable t) {
            Log.w(TAG, "vlc setRate failed", t);
        }
    }

    /**
     * The vout is attached before play, so a resume after a surface change renders into the
     * current surface.
     */
    void playBody() {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        attachVoutInline(playerRef);
        try { playerRef.play(); } catch (Throwable t) {
            Log.w(TAG, "vlc play after release/bad-state", t);
        }
    }

    void pauseBody() {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        try { playerRef.pause(); } catch (Throwable t) {
            Log.w(TAG, "vlc pause after release/bad-state", t);
        }
    }

    /**
     * When released or with no player, the latch is counted down at once so the waiting UI thread
     * is not held. Otherwise it is counted down in finally after the detach, even if the detach
     * throws, and the native stop follows afterwards.
     */
    void stopBody(@NonNull CountDownLatch latch) {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) {
            latch.countDown();
            return;
        }
        try { detachVoutInline(playerRef); } finally { latch.countDown(); }
        try { playerRef.stop(); } catch (Throwable t) {
            Log.w(TAG, "vlc stop after release/bad-state", t);
        }
    }

    /**
     * LibVLC takes the position in milliseconds.
     */
    void seekBody(long positionMs) {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        try { playerRef.setTime(positionMs); } catch (Throwable t) {
            Log.w(TAG, "vlc seekTo after release/bad-state", t);
        }
    }

    /**
     * The snapshot is re-read after the selection so the selected flags are current; no
     * onTracksChanged is posted from here.
     */
    void selectAudioTrackBody(int idx) {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        try { playerRef.setAudioTrack(idx); } catch (Throwable t) {
            Log.w(TAG, "vlc selectAudioTrack failed", t);
        }
        refreshTracksInline(playerRef);
    }

    void selectSubtitleTrackBody(int idx) {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        try { playerRef.setSpuTrack(idx); } catch (Throwable t) {
            Log.w(TAG, "vlc selectSubtitleTrack failed", t);
        }
        refreshTracksInline(playerRef);
    }

    void disableSubtitlesBody() {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        try { playerRef.setSpuTrack(-1); } catch (Throwable t) {
            Log.w(TAG, "vlc disableSubtitles failed", t);
        }
        refreshTracksInline(playerRef);
    }

    void disableAudioBody() {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        try { playerRef.setAudioTrack(-1); } catch (Throwable t) {
            Log.w(TAG, "vlc disableAudio failed", t);
        }
        refreshTracksInline(playerRef);
    }

    /**
     * Picks the first track with an id of 0 or more; id -1 is LibVLC's disable entry and is
     * skipped.
     */
    void autoSelectAudioBody() {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        try {
            MediaPlayer.TrackDescription[] descs = playerRef.getAudioTracks();
            if (descs != null) {
                for (MediaPlayer.TrackDescription td : descs) {
                    if (td != null && td.id >= 0) {
                        playerRef.setAudioTrack(td.id);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "vlc autoSelectAudio failed", t);
        }
        refreshTracksInline(playerRef);
    }

    void autoSelectSubtitlesBody() {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        try {
            MediaPlayer.TrackDescription[] descs = playerRef.getSpuTracks();
            if (descs != null) {
                for (MediaPlayer.TrackDescription td : descs) {
                    if (td != null && td.id >= 0) {
                        playerRef.setSpuTrack(td.id);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "vlc autoSelectSubtitles failed", t);
        }
        refreshTracksInline(playerRef);
    }

    /**
     * Does not check released, unlike the other bodies.
     */
    void detachSurfaceBody() {
        MediaPlayer playerRef = mediaPlayer;
        if (playerRef == null) return;
        detachVoutInline(playerRef);
    }

    /** Arrête le média courant puis lance le suivant, si aucun autre zap n’a eu lieu entre-temps. */
    void stopAndPlayBody(long generation, @NonNull String mediaUrl) {
        // The generation is checked first, so a task queued for a media that has since been
        // replaced does nothing.
        if (released || mediaPlayer == null || generation != playGeneration.get()) return;
        // Détache d’abord le vout, puis arrête le média en cours.
        detachVoutInline(mediaPlayer);
        try {
            mediaPlayer.stop();
        } catch (Throwable t) {
            Log.w(TAG, "VLC stop before zap failed", t);
        }
        // Contrôle de nouveau la génération et l’état de release avant de créer le média.
        if (released || mediaPlayer == null || generation != playGeneration.get()) return;

        // setMediaAndPlay re-checks the generation itself, since it can also be reached only
        // through here.
        setMediaAndPlay(mediaUrl, generation);
    }

    /** Crée un nouveau {@link Media} avec décodage matériel activé et le lance. */
    private void setMediaAndPlay(@NonNull String url, long generation) {
        // The URL goes through StreamProxy.proxifier before parsing. Hardware decoding is enabled
        // without being forced, and the user agent is set as a per-media option.
        if (released || mediaPlayer == null || libVLC == null
                || generation != playGeneration.get()) return;
        Media media = null;
        try {
            String playbackUrl = StreamProxy.proxifier(url);
            media = new Media(libVLC, Uri.parse(playbackUrl));
            media.setHWDecoderEnabled(true, false);
            media.addOption(":http-user-agent=" + AgentHttp.actuel());
            mediaPlayer.setMedia(media);
            // Un zap a eu lieu pendant la préparation : on abandonne ce média.
            if (generation != playGeneration.get()) {
                try { mediaPlayer.stop(); } catch (Throwable ignored) {}
                return;
            }
            // The vout is attached before play so the first frames have a surface; if none is
            // valid yet, onSurfaceCreated attaches it later.
            attachVoutInline(mediaPlayer);
            mediaPlayer.play();
        } catch (Throwable t) {
            Log.e(TAG, "VLC setMediaAndPlay failed", t);
            // Any failure, including an invalid URL, is posted to the host with the exception
            // message; the posted task reads the callback again, in case it was cleared.
            if (callback != null) main.post(() -> {
                IVideoPlayer.Callback cb = callback;
                if (cb != null) cb.onError("VLC: " + t.getMessage());
            });
        } finally {
            // Le MediaPlayer garde sa propre référence au média.
            if (media != null) {
                try { media.release(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Queues the snapshot read on the VLC thread; the body itself posts notifyPrepared once the
     * snapshot is filled.
     */
    private void refreshSnapshotThenNotifyPrepared() {
        runOnVlcThread(this::refreshSnapshotBody);
    }

    /**
     * Codec info is read first because it can fill videoWidth and videoHeight, which
     * notifyPrepared reports.
     */
    void refreshSnapshotBody() {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        refreshCodecInfoInline(playerRef);
        refreshTracksInline(playerRef);
        refreshTimesInline(playerRef);
        main.post(() -> {
            if (!released) notifyPrepared();
        });
    }

    /**
     * Best‑effort pour capturer <b>codec vidéo et audio</b> via {@code Media.getTracks()}. Le code
     * 4CC de chaque piste est converti en nom mime Android ; en cas d’échec, les champs restent
     * {@code null}.
     */
    private void refreshCodecInfoInline(@NonNull MediaPlayer player) {
        // The media obtained from the player is released in finally, as in release step 4; any
        // failure, including the reflective lookup, leaves the previous values in place.
        if (released) return;
        IMedia media = null;
        try {
            media = player.getMedia();
            if (!(media instanceof Media)) return;
            // Lecture par réflexion de Media.getTracks().
            Method tracksMethod = Media.class.getDeclaredMethod("getTracks");
            tracksMethod.setAccessible(true);
            Object tracks = tracksMethod.invoke(media);
            if (tracks == null || !tracks.getClass().isArray()) return;
            int count = Array.getLength(tracks);
            // Later tracks overwrite earlier ones: with two audio tracks, the codec, channels and
            // rate of the last valid one win.
            for (int i = 0; i < count; i++) {
                Object track = Array.get(tracks, i);
                if (track instanceof IMedia.AudioTrack) {
                    IMedia.AudioTrack at = (IMedia.AudioTrack) track;
                    String audio = fourCCToCodecName(at.fourcc, false);
                    if (audio != null) lastAudioCodec = audio;
                    if (at.channels > 0) lastAudioChannels = at.channels;
                    if (at.rate > 0) lastAudioRate = at.rate;
                }
                if (track instanceof IMedia.VideoTrack) {
                    IMedia.VideoTrack vt = (IMedia.VideoTrack) track;
                    String video = fourCCToCodecName(vt.fourcc, true);
                    if (video != null) lastVideoCodec = video;
                    if (vt.width > 0)  videoWidth  = vt.width;
                    if (vt.height > 0) videoHeight = vt.height;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Unable to read VLC codec", t);
        } finally {
            if (media != null) {
                try { media.release(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Convertit un code 4CC VLC ({@code h264}, {@code hevc}, {@code mp4a}…) en mime Android.
     * Un code inconnu est renvoyé tel quel avec le préfixe {@code video/} ou {@code audio/}.
     */
    @Nullable
    private static String fourCCToCodecName(int fourcc, boolean isVideo) {
        // Example: "H264" is normalized to "h264" and mapped to video/avc; "a52 " loses its space
        // and maps to audio/ac3; an unlisted code such as "wmv3" becomes video/wmv3.
        String code = fourCCToString(fourcc);
        if (code == null || code.trim().isEmpty()) return null;
        code = code.trim().toLowerCase(Locale.ROOT)
                .replace("\0", "")
                .replace(" ", "")
                .replace("-", "")
                .replace("_", "");

        if (isVideo) {
            switch (code) {
                case "h264":
                case "avc1":
                case "avc3":
                    return "video/avc";
                case "hevc":
                case "h265":
                case "hvc1":
                case "hev1":
                    return "video/hevc";
                case "mp2v":
                case "mpeg2":
                    return "video/mpeg2";
                case "mp4v":
                case "mpeg4":
                    return "video/mp4v-es";
                case "vp8":
                case "vp80":
                    return "video/x-vnd.on2.vp8";
                case "vp9":
                case "vp90":
                    return "video/x-vnd.on2.vp9";
                case "av01":
                case "av1":
                    return "video/av01";
                default:
                    break;
            }
            return "video/" + code;
        }

        switch (code) {
            case "mp4a":
            case "aac":
                return "audio/mp4a-latm";
            case "mpga":
            case "mp3":
                return "audio/mpeg";
            case "a52":
            case "ac3":
                return "audio/ac3";
            case "eac3":
                return "audio/eac3";
            case "opus":
                return "audio/opus";
            case "vorb":
                return "audio/vorbis";
            case "flac":
                return "audio/flac";
            case "dts":
                return "audio/vnd.dts";
            default:
                return "audio/" + code;
        }
    }

    @Nullable
    private static String fourCCToString(int fourcc) {
        // Characters are taken low byte first, so the least significant byte is the first letter;
        // NUL bytes and surrounding blanks are dropped, and zero or an all-blank result gives
        // null.
        if (fourcc == 0) return null;
        StringBuilder sb = new StringBuilder();
        sb.append((char) ((fourcc) & 0xff));
        sb.append((char) ((fourcc >> 8) & 0xff));
        sb.append((char) ((fourcc >> 16) & 0xff));
        sb.append((char) ((fourcc >> 24) & 0xff));
        String out = sb.toString().replace("\0", "").trim();
        return out.isEmpty() ? null : out;
    }

    /**
     * Réduit une description de codec à un nom court en majuscules : préfixe avant " - ",
     * contenu court entre parenthèses, ou premier mot.
     */
    @Nullable
    private static String shortCodec(@Nullable String description) {
        // Examples: "H264 - MPEG-4 AVC (part 10)" yields "H264" from the short dash prefix. "MPEG
        // AAC Audio (mp4a)" yields "MP4A" from the parentheses. "MPEG-4 AVC (part 10)" has no " -
        // " and a "part" parenthesis, so it falls back to the first word, "MPEG-4".
        if (description == null || description.isEmpty()) return null;
        String text = description.trim();
        int dash = text.indexOf(" - ");
        if (dash > 0 && dash <= 12) {
            return text.substring(0, dash).trim().toUpperCase(Locale.ROOT);
        }
        int open = text.lastIndexOf('(');
        int close = text.lastIndexOf(')');
        if (open >= 0 && close > open) {
            String inner = text.substring(open + 1, close).trim();
            if (!inner.toLowerCase(Locale.ROOT).startsWith("part") && !inner.contains(" ")
                    && inner.length() <= 8) {
                return inner.replace("-", "").toUpperCase(Locale.ROOT);
            }
        }
        return text.split("[ /]")[0].toUpperCase(Locale.ROOT);
    }

    /**
     * Runs on the VLC thread. Both fields are nulled here before native release is posted to the
     * main thread, so tasks queued later see no player. shutdown lets already-queued tasks run,
     * and they return because released is set.
     */
    void runReleaseStepsOnVlcThread(@NonNull CountDownLatch latch) {
        MediaPlayer player = mediaPlayer;
        if (player == null) latch.countDown();
        if (player != null) {
            // 1) Coupe les events avant le teardown.
            try { player.setEventListener(null); } catch (Throwable ignored) {}

            // 2) Détache le vout ; le thread UI peut reprendre dès ce point.
            try { detachVoutInline(player); } finally { latch.countDown(); }

            // 3) Stop synchrone.
            try { player.stop(); } catch (Throwable ignored) {}

            // 4) Libère le Media, puis le player et libVLC sur le thread principal.
            try {
                IMedia m = player.getMedia();
                if (m != null) m.release();
            } catch (Throwable ignored) {}
            LibVLC libRef = libVLC;
            mediaPlayer = null;
            libVLC = null;
            main.post(() -> releaseNative(player, libRef));
        } else if (libVLC != null) {
            LibVLC libRef = libVLC;
            libVLC = null;
            main.post(() -> releaseLibVlc(libRef));
        }
        synchronized (execLock) {
            ExecutorService executor = vlcExecutor;
            if (executor != null) executor.shutdown();
        }
    }

    /**
     * The player is released before the LibVLC instance it was created from.
     */
    static void releaseNative(@NonNull MediaPlayer player, @Nullable LibVLC lib) {
        try { player.release(); } catch (Throwable ignored) {}
        if (lib != null) {
            try { lib.release(); } catch (Throwable ignored) {}
        }
    }

    static void releaseLibVlc(@NonNull LibVLC lib) {
        try { lib.release(); } catch (Throwable ignored) {}
    }

    /**
     * Idempotent; the first tick comes 500 ms after Playing, and positions in between come from
     * getPositionMs projection.
     */
    private void startPositionPoll() {
        if (positionPollRunning) return;
        positionPollRunning = true;
        positionHandler.postDelayed(positionPoll, 500L);
    }

    void stopPositionPoll() {
        positionPollRunning = false;
        positionHandler.removeCallbacks(positionPoll);
    }

    /**
     * Runs on the main thread; duration can be -1 and width or height 0 when unknown, for example
     * for live or audio-only media.
     */
    void notifyPrepared() {
        if (callback == null) return;
        CodecInfo v = getVideoCodecInfo();
        CodecInfo a = getAudioCodecInfo();
        int   w = v != null && v.width  != null ? v.width  : 0;
        int   h = v != null && v.height != null ? v.height : 0;
        long  dur = getDurationMs();
        callback.onPrepared(new PlaybackInfo(
                dur, w, h, v, a,
                listAudioTracks(),
                listSubtitleTracks()));
    }

    /**
     * Must run on the VLC thread. It does nothing if views are already attached or the surface is
     * not valid yet, and posts refreshSurface only after a successful attach.
     */
    private void attachVoutInline(@NonNull MediaPlayer player) {
        if (released) return;
        SurfaceView sv = surfaceView;
        if (sv == null) return;
        try {
            IVLCVout vout = player.getVLCVout();
            if (vout.areViewsAttached()) return; // déjà attaché — idempotent
            Surface surface = sv.getHolder().getSurface();
            if (surface == null || !surface.isValid()) {
                // La surface n’est pas encore prête ; le listener de surface réattachera.
                return;
            }
            vout.setVideoSurface(surface, null);
            // Surface de sous-titres dédiée, si elle est prête.
            SurfaceView subtitleView = subtitleSurface;
            if (subtitleView != null) {
                Surface subSurface = subtitleView.getHolder().getSurface();
                if (subSurface != null && subSurface.isValid()) {
                    vout.setSubtitlesSurface(subSurface, null);
                }
            }
            vout.attachViews(this);
        } catch (Throwable t) {
            Log.w(TAG, "attachVoutInline failed", t);
            return;
        }
        main.post(this::refreshSurface);
    }

    /** Réattache le vout sur le thread VLC si une surface est disponible. */
    void reattachVout() {
        if (!released && mediaPlayer != null && surfaceView != null) {
            runOnVlcThread(this::reattachVoutBody);
        }
    }

    void reattachVoutBody() {
        MediaPlayer playerRef = mediaPlayer;
        if (released || playerRef == null) return;
        attachVoutInline(playerRef);
    }

    /** Détache le vout sur le thread VLC en attendant au plus {@code timeoutMs}. */
    private void detachVoutAndWait(long timeoutMs) {
        if (released || mediaPlayer == null) return;
        CountDownLatch latch = new CountDownLatch(1);
        try {
            runOnVlcThread(() -> detachVoutBody(latch));
            // Unlike awaitOnMain, this blocks whichever thread calls it.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            Log.w(TAG, "detachVoutAndWait failed", t);
        }
    }

    /**
     * The latch is counted down in finally, so the waiter is released even when the detach fails
     * or the player is gone.
     */
    void detachVoutBody(@NonNull CountDownLatch latch) {
        try {
            MediaPlayer playerRef = mediaPlayer;
            if (playerRef != null) detachVoutInline(playerRef);
        } finally {
            latch.countDown();
        }
    }

    /**
     * Lit position et durée depuis libVLC (thread VLC) et met à jour le snapshot.
     */
    void refreshTimesInline(@NonNull MediaPlayer player) {
        // A negative time keeps the last position; the timestamp is written together with each
        // accepted position so the projection age stays correct. A non-positive length resets the
        // duration to -1.
        try {
            long t = player.getTime();
            if (t >= 0) {
                snapPositionAt = SystemClock.elapsedRealtime();
                snapPositionMs = t;
            }
        } catch (Throwable ignored) {}
        try {
            long dur = player.getLength();
            snapDurationMs = dur > 0 ? dur : -1L;
        } catch (Throwable ignored) {}
    }

    /**
     * Lit les pistes audio + sous-titres depuis libVLC (thread VLC) et met à jour le snapshot.
     */
    private void refreshTracksInline(@NonNull MediaPlayer player) {
        // The two lists are assigned one after the other, so a reader may briefly see new audio
        // tracks with old subtitle tracks.
        snapAudioTracks    = readTracks(player, true);
        snapSubtitleTracks = readTracks(player, false);
    }

    /**
     * Vide le snapshot entre deux médias, pour que l’UI ne voie pas les données du précédent.
     */
    private void resetSnapshot() {
        snapPlaying = false;
        snapPositionMs = -1L;
        snapPositionAt = 0L;
        snapDurationMs = -1L;
        snapAudioTracks = Collections.emptyList();
        snapSubtitleTracks = Collections.emptyList();
    }

    /**
     * Exécute la tâche sur le thread VLC, en le recréant s’il n’existe pas ou a été arrêté.
     */
    private void runOnVlcThread(@NonNull Runnable task) {
        // The executor is created lazily and recreated after shutdown, each time on a new thread,
        // but not once release has shut it down: that thread would never be shut down again.
        // execute is called outside the lock so a slow task submission does not hold it.
        Executor executor;
        synchronized (execLock) {
            if (vlcExecutor == null || vlcExecutor.isShutdown() || vlcExecutor.isTerminated()) {
                if (released && vlcExecutor != null) return;
                vlcExecutor = Executors.newSingleThreadExecutor(VLCPlayer::newVlcThread);
            }
            executor = vlcExecutor;
        }
        executor.execute(task);
    }

    /**
     * Détache le vout de la surface si des vues sont attachées.
     */
    private void detachVoutInline(@NonNull MediaPlayer player) {
        // Does nothing when no views are attached, so it can be called repeatedly; failures are
        // only logged.
        try {
            IVLCVout vout = player.getVLCVout();
            if (vout.areViewsAttached()) {
                vout.detachViews();
            }
        } catch (Throwable t) {
            Log.w(TAG, "detachVoutInline failed", t);
        }
    }

    /**
     * Sonde HTTP l’adresse du flux pour composer un message d’erreur. Seuls les protocoles
     * http/https sont sondés — on ne sonde pas {@code file://} &amp; co.
     */
    private static String diagnosePlaybackError(@Nullable String mediaUrl) {
        // Blocking; it runs on the diagnostic thread. A 2xx answer means the server is reachable,
        // so the message describes the content; any other status is mapped by PlaybackErrors.http.
        if (mediaUrl == null || mediaUrl.trim().isEmpty()) {
            return PlaybackErrors.message(PlaybackErrors.texte("errNoUrl", "aucune adresse de flux à lire."), null);
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(mediaUrl);
            String scheme = url.getProtocol();
            // Example: an rtsp address returns errUnsupportedSource with scheme "rtsp", without
            // opening any connection.
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return PlaybackErrors.message(PlaybackErrors.avec(PlaybackErrors.texte(
                        "errUnsupportedSource", "source non lisible ({{scheme}})."),
                        "scheme", scheme), null);
            }

            // Uses the system proxy choice, so the probe goes through the same route a normal
            // connection would take.
            connection = (HttpURLConnection) url.openConnection(proxyPourSonde(url));
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(ERROR_DIAGNOSTIC_TIMEOUT_MS);
            connection.setReadTimeout(ERROR_DIAGNOSTIC_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("User-Agent",
                    "VLC/3.0.0 LibVLC/3.0.0");

            // getResponseCode sends the request and waits for the status line, bounded by the two
            // timeouts.
            int responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                // HTTP OK mais VLC a échoué : contenu non jouable ou décodage en échec.
                String message = PlaybackErrors.contenuNonJouable(connection.getContentType(),
                        connection.getContentLength());
                if (message == null) {
                    message = PlaybackErrors.texte("errUndecodable",
                            "le serveur répond, mais le flux est illisible (format non pris en "
                                    + "charge, média corrompu ou décodeur en échec).");
                }
                return PlaybackErrors.message(message, responseCode);
            }
            return PlaybackErrors.message(PlaybackErrors.http(responseCode), responseCode);
        } catch (MalformedURLException e) {
            return PlaybackErrors.message(PlaybackErrors.texte("errBadUrl",
                    "adresse de flux invalide."), null);
        } catch (UnknownHostException e) {
            return PlaybackErrors.message(PlaybackErrors.texte("errNetDns",
                    "Nom du serveur introuvable (DNS)."), null);
        } catch (SocketTimeoutException e) {
            return PlaybackErrors.message(PlaybackErrors.texte("errNetTimeout",
                    "Le serveur n'a pas répondu à temps."), null);
        } catch (ConnectException e) {
            return PlaybackErrors.message(PlaybackErrors.texte("errNetRefused",
                    "Connexion refusée par le serveur."), null);
        } catch (SSLException e) {
            return PlaybackErrors.message(PlaybackErrors.texte("errNetTls",
                    "Échec de la connexion sécurisée (certificat ou protocole TLS)."), null);
        } catch (SecurityException e) {
            return PlaybackErrors.message(PlaybackErrors.texte("errNetDenied",
                    "Android a refusé l'accès à cette adresse."), null);
        } catch (IOException e) {
            return PlaybackErrors.message(PlaybackErrors.avec(PlaybackErrors.texte("errNetIo",
                    "Échec réseau ({{detail}})."), "detail", e.getClass().getSimpleName()), null);
        } catch (Throwable t) {
            return PlaybackErrors.message(PlaybackErrors.avec(PlaybackErrors.texte("errNetIo",
                    "Échec réseau ({{detail}})."), "detail", t.getClass().getSimpleName()), null);
        } finally {
            if (connection != null) {
                try { connection.disconnect(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Premier proxy non direct proposé par le {@link ProxySelector} système pour la sonde,
     * sinon connexion directe.
     */
    @NonNull
    private static Proxy proxyPourSonde(@NonNull URL url) {
        // Example: a selector list of DIRECT then an HTTP proxy returns the HTTP proxy; a missing
        // selector, a null list or an address that cannot become a URI gives a direct connection.
        try {
            ProxySelector selector = ProxySelector.getDefault();
            if (selector == null) return Proxy.NO_PROXY;
            List<Proxy> proxies = selector.select(url.toURI());
            if (proxies == null) return Proxy.NO_PROXY;
            for (Proxy proxy : proxies) {
                if (proxy != null && proxy.type() != Proxy.Type.DIRECT) return proxy;
            }
            return Proxy.NO_PROXY;
        } catch (Throwable ignored) {
            return Proxy.NO_PROXY;
        }
    }

    /**
     * A CodecInfo with every field null, returned when nothing about the codec is known.
     */
    private static CodecInfo emptyCodec() {
        return new CodecInfo(null, null, null, null, null, null, null);
    }
}
