/*
 * Plays a media URL through a single ExoPlayer instance and forwards its events to an
 * IVideoPlayer.Callback, always posted to the main looper. Every instance shares one lazily built
 * OkHttpClient, and each wraps its data source so that an AssertionError from a stream becomes an
 * IOException. The constructor builds the player at once, with a load control picked by MediaType,
 * so calls can be made right away; release() sets a flag that turns every later call, listener
 * event and pending position poll into a no-op. A surface listener pauses playback when the
 * surface is destroyed and resumes it when the surface is recreated. Track IDs returned by the
 * listing methods are the ones selectTrackInternal parses back.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.evdelia.R;
import com.google.common.collect.ImmutableList;
import com.galrezo.cordova.plugins.mkEXO.cordova.AgentHttp;
import com.galrezo.cordova.plugins.mkEXO.cordova.DohDns;
import com.galrezo.cordova.plugins.mkEXO.player.model.CodecInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.MediaType;
import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.VideoFitMode;
import com.galrezo.cordova.plugins.mkEXO.player.utils.CodecNames;
import com.galrezo.cordova.plugins.mkEXO.player.utils.PlaybackErrors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Moteur de lecture base sur androidx.media3 (ExoPlayer).
 */
public class Media3Player implements IVideoPlayer {

    private static final String TAG = "Media3Player";

    /**
     * OkHttpClient unique partage par tous les lecteurs du processus.
     */
    private static volatile OkHttpClient fluxClient;

    /** Client HTTP partage (voir {@link #fluxClient}). */
    private static OkHttpClient fluxClient() {
        // Double-checked lazy init: the volatile field is read once into c, so the common path
        // costs a single volatile read and no lock.
        OkHttpClient c = fluxClient;
        if (c == null) {
            synchronized (Media3Player.class) {
                c = fluxClient;
                // Checked again under the class lock, because another thread may have built the
                // client between the first check and taking the lock; without this two clients
                // could be created.
                if (c == null) {
                    OkHttpClient.Builder b = new OkHttpClient.Builder()
                            .dns(new DohDns())
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(15, TimeUnit.SECONDS)
                            .followRedirects(true)
                            .followSslRedirects(true);
                    // The fully built client is published through the volatile field, so threads
                    // that skip the lock never see a half-built one. Every later Media3Player
                    // reuses it, with the same DohDns resolver, 15 s timeouts and redirect
                    // handling, including redirects between http and https.
                    fluxClient = c = b.build();
                }
            }
        }
        return c;
    }

    /**
     * Fabrique de DataSource : DefaultDataSource (file:, asset:, http, ...) avec
     * un fournisseur HTTP OkHttp partage via {@link #fluxClient}, enveloppee par
     * {@link SafeDataSourceFactory}.
     */
    private DataSource.Factory buildDataSourceFactory() {
        // A new factory is made for each player, but all of them wrap the shared client. The user
        // agent is read once, when the player is built.
        OkHttpDataSource.Factory okhttp = new OkHttpDataSource.Factory(fluxClient())
                .setUserAgent(AgentHttp.actuel());
        DefaultDataSource.Factory defaultFactory =
                new DefaultDataSource.Factory(appContext, okhttp);
        // The wrapper is the outermost layer, so local schemes served by DefaultDataSource and
        // HTTP served through OkHttp both have their AssertionErrors converted.
        return new SafeDataSourceFactory(defaultFactory);
    }

    /**
     * DataSource qui delegue tout a la DataSource amont mais convertit toute
     * {@link AssertionError} levee par celle-ci en {@link IOException}.
     */
    public static final class SafeDataSource implements DataSource {
        /**
         * The wrapped source. Every call is forwarded to it unchanged except for the conversion of
         * AssertionError.
         */
        public final DataSource upstream;
        public SafeDataSource(DataSource upstream) { this.upstream = upstream; }

        @Override public void addTransferListener(TransferListener transferListener) {
            upstream.addTransferListener(transferListener);
        }
        /**
         * Opening is where a bad redirect from the server can show up. AssertionError is an Error,
         * not an Exception, so without this wrapping it would slip past the IOException handling
         * of the code that calls it.
         */
        @Override public long open(DataSpec dataSpec) throws IOException {
            try { return upstream.open(dataSpec); }
            catch (AssertionError e) { throw new IOException("Redirection invalide renvoyée par le serveur", e); }
        }
        /**
         * Reads are forwarded unchanged; only an AssertionError is turned into an IOException,
         * with the original kept as its cause.
         */
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            try { return upstream.read(buffer, offset, length); }
            catch (AssertionError e) { throw new IOException("Erreur de lecture du flux", e); }
        }
        @Override public Uri getUri() { return upstream.getUri(); }
        @Override public Map<String, List<String>> getResponseHeaders() { return upstream.getResponseHeaders(); }
        /**
         * Close gets the same conversion, so no AssertionError escapes from any of the three calls
         * that declare IOException.
         */
        @Override public void close() throws IOException {
            try { upstream.close(); }
            catch (AssertionError e) { throw new IOException("Erreur à la fermeture du flux", e); }
        }
    }

    public static final class SafeDataSourceFactory implements DataSource.Factory {
        public final DefaultDataSource.Factory upstream;
        public SafeDataSourceFactory(DefaultDataSource.Factory upstream) { this.upstream = upstream; }
        @Override public DataSource createDataSource() {
            // Each data source the player asks for is a fresh upstream source wrapped in its own
            // SafeDataSource.
            return new SafeDataSource(upstream.createDataSource());
        }
    }

    @NonNull private final MediaType mediaType;
    private final Context appContext;
    /**
     * Every callback is posted through this handler, so listeners always run on the main thread
     * whatever thread raised the event.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;

    @Nullable private BaseVideoSurfaceView surfaceView;
    @Nullable private SubtitleView subtitleView;
    @Nullable IVideoPlayer.Callback callback;
    private VideoFitMode fitMode = VideoFitMode.DEFAULT;
    /**
     * Makes onPrepared fire once per stream. It is set in notifyPrepared and cleared only in
     * stopAndPlay, so calling playUrl on its own does not re-arm it.
     */
    private boolean preparedNotified = false;

    /**
     * Set first in release() and checked through unusable() by almost every entry point.
     */
    private boolean released = false;

    private final Handler positionHandler = new Handler(Looper.getMainLooper());
    private boolean positionPollRunning = false;
    /**
     * The last position sent to the callback, so the 500 ms poll reports only changes. -1 means
     * nothing has been sent yet.
     */
    private long lastPositionMs = -1;
    /**
     * Runs on the main looper about every 500 ms while isPlaying() is true, then stops by itself.
     * positionPollRunning tracks whether it is scheduled, so startPositionPoll never queues it
     * twice.
     */
    private final Runnable positionPoll = new Runnable() {
        @Override public void run() {
            // Runnable differe : peut s'executer apres release() ou tandis que
            // le player est en mauvais etat ; getCurrentPosition() peut alors
            // lever une exception, d'ou la protection.
            if (unusable()) { positionPollRunning = false; return; }
            try {
                if (callback != null) {
                    long pos = getPositionMs();
                    // Negative positions (unset or unreadable) are dropped, and so are repeats.
                    // For example, reads of 1000, 1000 and 1500 produce only two callbacks.
                    if (pos >= 0 && pos != lastPositionMs) {
                        lastPositionMs = pos;
                        callback.onPositionChanged(pos);
                    }
                }
                // Reschedules only while playing, so a paused player leaves no pending work.
                // onIsPlayingChanged starts it again when playback resumes.
                if (player.isPlaying()) {
                    positionHandler.postDelayed(this, 500);
                } else {
                    positionPollRunning = false;
                }
            } catch (Throwable t) {
                positionPollRunning = false;
                Log.w(TAG, "media3 positionPoll after release/bad-state", t);
            }
        }
    };

    /**
     * Forwards player events to the callback through the main handler; each posted task reads the
     * callback again, so one cleared in the meantime gets nothing. State and position events are
     * dropped after release, while cues go straight to the subtitle view.
     */
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onPlaybackStateChanged(int state) {
            if (unusable()) return;
            // Computed for every state change, so leaving STATE_BUFFERING also posts false and the
            // UI can hide its spinner.
            final boolean buffering = state == Player.STATE_BUFFERING;
            if (callback != null) main.post(() -> {
                Callback cb = callback;
                if (cb != null) cb.onBuffering(buffering);
            });
            if (state == Player.STATE_ENDED) {
                if (callback != null) main.post(() -> {
                    Callback cb = callback;
                    if (cb != null) cb.onPlaybackEnded();
                });
            }
            // On READY the duration is posted first, then notifyPrepared builds the one-time
            // PlaybackInfo. Later READY transitions, for example after a rebuffer, post the
            // duration again but do not repeat onPrepared.
            if (state == Player.STATE_READY) {
                final long duration = getDurationMs();
                if (callback != null) main.post(() -> {
                    Callback cb = callback;
                    if (cb != null) cb.onDurationChanged(duration);
                });
                notifyPrepared();
            }
        }

        @Override public void onIsPlayingChanged(boolean isPlaying) {
            if (unusable()) return;
            if (callback != null) main.post(() -> {
                Callback cb = callback;
                if (cb != null) cb.onPlaybackStateChanged(isPlaying);
            });
            // Polling follows the playing state, so positions are sent only while the media is
            // actually advancing.
            if (isPlaying) startPositionPoll();
            else stopPositionPoll();
        }

        @Override public void onTracksChanged(Tracks tracks) {
            if (callback != null) main.post(() -> {
                Callback cb = callback;
                if (cb != null) cb.onTracksChanged();
            });
        }

        @Override public void onVideoSizeChanged(VideoSize videoSize) {
            if (callback != null) {
                main.post(() -> {
                    Callback cb = callback;
                    if (cb != null) cb.onVideoSizeChanged(videoSize.width, videoSize.height);
                });
            }
        }

        @Override public void onCues(CueGroup cueGroup) {
            if (subtitleView != null) {
                subtitleView.setCues(cueGroup.cues);
            }
        }

        @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                                       Player.PositionInfo newPosition, int reason) {
            if (unusable()) return;
            if (callback != null) {
                // A seek or jump is pushed at once rather than waiting up to 500 ms for the poll.
                // lastPositionMs is updated so the next poll does not send the same value again.
                final long pos = getPositionMs();
                lastPositionMs = pos;
                main.post(() -> {
                    Callback cb = callback;
                    if (cb != null) cb.onPositionChanged(pos);
                });
            }
        }

        @Override public void onPlayerError(PlaybackException error) {
            // The message comes from describeError, which favours the HTTP status code found
            // anywhere in the cause chain.
            String message = describeError(error);
            Log.e(TAG, message, error);
            if (callback != null) main.post(() -> {
                Callback cb = callback;
                if (cb != null) cb.onError(message);
            });
        }

    };

    public Media3Player(@NonNull Context context) {
        // With no type given, the player is set up with the LIVE load control.
        this(context, MediaType.LIVE);
    }

    public Media3Player(@NonNull Context context, @NonNull MediaType mediaType) {
        // Only the application context is kept, so the player never holds on to an Activity.
        this.appContext = context.getApplicationContext();
        this.mediaType = mediaType;
        initPlayer();
    }

    /** LoadControl pour LIVE / catch-up. */
    @NonNull
    private static LoadControl buildLiveLoadControl(@NonNull Context context) {
        // LIVE starts quickly on a small buffer and keeps at most 30 s ahead. The byte ceiling
        // comes from plafondTampon with a 32 MiB target.
        DefaultLoadControl.Builder b = new DefaultLoadControl.Builder();
        b.setBufferDurationsMs(
                /*minBufferMs=*/2_000,
                /*maxBufferMs=*/30_000,
                /*bufferForPlaybackMs=*/500,
                /*bufferForPlaybackAfterRebufferMs=*/1_500);
        // Set to the heap-bounded byte ceiling, not the raw target. See plafondTampon for how it
        // is worked out.
        b.setTargetBufferBytes(plafondTampon(context, LIVE_TARGET_BUFFER_BYTES));
        b.setPrioritizeTimeOverSizeThresholds(true);
        return b.build();
    }

    /** LoadControl pour VOD : tampon plus grand, demarrage moins strict. */
    @NonNull
    private static LoadControl buildVodLoadControl(@NonNull Context context) {
        // VOD waits for more data before it starts and buffers up to 50 s ahead. Its byte target
        // is 64 MiB, still bounded by the heap.
        DefaultLoadControl.Builder b = new DefaultLoadControl.Builder();
        b.setBufferDurationsMs(
                /*minBufferMs=*/5_000,
                /*maxBufferMs=*/50_000,
                /*bufferForPlaybackMs=*/2_500,
                /*bufferForPlaybackAfterRebufferMs=*/5_000);
        b.setTargetBufferBytes(plafondTampon(context, VOD_TARGET_BUFFER_BYTES));
        b.setPrioritizeTimeOverSizeThresholds(true);
        return b.build();
    }

    // Tampon borne par un plafond calcule a partir du tas applicatif :
    // 1/PART_DU_TAS du tas, jamais sous TAMPON_PLANCHER ni au-dessus de la cible.
    private static final int TAMPON_PLANCHER = 12 * 1024 * 1024;
    private static final int MO = 1024 * 1024;
    private static final int PART_DU_TAS = 8;

    /**
     * Returns min(target, max(12 MiB, largeMemoryClass / 8 MiB)). If the heap class cannot be
     * read, is not positive or the lookup throws, the target is returned unchanged.
     */
    private static int plafondTampon(@NonNull Context context, int cibleOctets) {
        try {
            ActivityManager am = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                int tasMb = am.getLargeMemoryClass();
                if (tasMb > 0) {
                    // Example with a 256 MB large heap class: 256 / 8 = 32, so the cap is 32 MiB,
                    // above the 12 MiB floor. With 64 MB: 64 / 8 = 8 MiB, which is raised to 12
                    // MiB.
                    int plafond = Math.max(TAMPON_PLANCHER, (tasMb / PART_DU_TAS) * MO);
                    // With a 32 MiB cap, LIVE keeps its 32 MiB target and VOD's 64 MiB is cut to
                    // 32 MiB. With a 12 MiB cap both get 12 MiB.
                    int annonce = Math.min(cibleOctets, plafond);
                    Log.i(TAG, "tampon media3 : tas=" + tasMb
                            + " Mo, retenu=" + (annonce / MO) + " Mo"
                            + " (souhaite " + (cibleOctets / MO) + " Mo)");
                    return annonce;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "plafondTampon: lecture du tas impossible, valeur par defaut", t);
        }
        return cibleOctets;
    }

    /**
     * The buffer targets before the heap cap is applied. They are used only inside static methods,
     * so declaring them after those methods is fine.
     */
    private static final int LIVE_TARGET_BUFFER_BYTES = 32 * 1024 * 1024;
    private static final int VOD_TARGET_BUFFER_BYTES  = 64 * 1024 * 1024;

    private void initPlayer() {
        // Any type other than VOD, including LIVE, gets the live load control.
        LoadControl loadControl = (mediaType == MediaType.VOD)
                ? buildVodLoadControl(appContext)
                : buildLiveLoadControl(appContext);

        // Kept in a field, but track choices made later go through the player's selection
        // parameters in the methods below.
        trackSelector = new DefaultTrackSelector(appContext);
        DefaultRenderersFactory rf = new DefaultRenderersFactory(appContext);
        rf.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        rf.setEnableDecoderFallback(true);

        ExoPlayer.Builder pb = new ExoPlayer.Builder(appContext, rf)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        buildDataSourceFactory(),
                        new DefaultExtractorsFactory()))
                .setLoadControl(loadControl);
        // The listener is attached right after the player is built, so no state change from the
        // first playUrl is missed.
        player = pb.build();
        player.setSeekParameters(SeekParameters.PREVIOUS_SYNC);
        player.addListener(listener);
        // Default scaling for a new player. applyFitModeInternal replaces it when a surface is
        // attached or the fit mode changes.
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
    }

    @Override public void release() {
        // Set before anything else, so position polls, posted work and listener events that run
        // during or after teardown stop at unusable().
        released = true;
        // Each step has its own catch, so a failure in one still lets the rest run and release()
        // never throws.
        try { stopPositionPoll(); } catch (Throwable ignored) {}
        try { player.removeListener(listener); } catch (Throwable ignored) {}
        try { player.release(); } catch (Throwable ignored) {}
        // Clears the cues last, so no subtitle stays on screen after the player is gone.
        try { if (subtitleView != null) subtitleView.setCues(Collections.emptyList()); }
        catch (Throwable ignored) {}
    }

    @Override public void attachSurface(@NonNull BaseVideoSurfaceView view) {
        if (unusable()) return;
        surfaceView = view;
        // Registered before binding, so if the surface is not yet valid, onSurfaceCreated binds it
        // later.
        view.addSurfaceListener(surfaceListener);
        SurfaceHolder holder = view.getHolder();
        // Binds now only when the holder already has a valid surface. Otherwise the surface
        // listener handles it once the surface exists.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            try { player.setVideoSurfaceHolder(holder); } catch (Throwable t) {
                Log.w(TAG, "media3 attachSurface failed", t);
            }
        }
        // Applies the stored fit mode even if setVideoFitMode was called before any surface
        // existed.
        applyFitModeInternal();
    }

    @Override public void detachSurface() {
        // The listener is removed even after release, so a released player does not stay
        // referenced by the view.
        if (surfaceView != null) {
            surfaceView.removeSurfaceListener(surfaceListener);
            surfaceView = null;
        }
        if (unusable()) return;
        try { player.clearVideoSurface(); } catch (Throwable t) {
            Log.w(TAG, "media3 detachSurface failed", t);
        }
    }

    @Override public void playUrl(@NonNull String url) {
        if (unusable()) return;
        try {
            // The URL is parsed with no check, so whether a bad URI fails here or later in loading
            // is decided by the player.
            MediaItem item = new MediaItem.Builder().setUri(Uri.parse(url)).build();
            // Replaces any current item, so calling playUrl again switches streams without a
            // separate stop.
            player.setMediaItem(item);

            player.prepare();
            player.play();
        } catch (Throwable t) {
            Log.e(TAG, "media3 playUrl failed: " + url, t);
            // Failures here raise no player error event, so they are reported through the callback
            // with a "Media3: " prefix. The posted lambda reads the callback again, in case it was
            // cleared in the meantime.
            final String message = "Media3: " + t.getMessage();
            if (callback != null) main.post(() -> {
                IVideoPlayer.Callback cb = callback;
                if (cb != null) cb.onError(message);
            });
        }
    }

    @Override public void stop() {
        if (unusable()) return;
        // The poll is stopped before stopping the player, so no stale position is sent after the
        // stop.
        stopPositionPoll();
        try { player.stop(); } catch (Throwable t) {
            Log.w(TAG, "media3 stop failed", t);
        }
        // Posted explicitly so the UI shows paused even if the player raises no isPlaying change.
        if (callback != null) main.post(() -> {
            IVideoPlayer.Callback cb = callback;
            if (cb != null) cb.onPlaybackStateChanged(false);
        });
        if (subtitleView != null) subtitleView.setCues(Collections.emptyList());
    }

    @Override public void seekTo(long positionMs) {
        if (unusable()) return;
        // Negative positions are clamped, for example -3000 becomes 0.
        try { player.seekTo(Math.max(0, positionMs)); } catch (Throwable t) {
            Log.w(TAG, "media3 seekTo failed", t);
        }
    }

    /**
     * Arret puis lecture d'une nouvelle URL (zap) ; la notification
     * onPrepared est rearmee pour le nouveau flux.
     */
    @Override public void stopAndPlay(@NonNull String url) {
        // Switches streams. preparedNotified is cleared first, so the next READY sends onPrepared
        // with the new stream's info.
        if (unusable()) return;
        preparedNotified = false;
        stopPositionPoll();
        try { player.stop(); } catch (Throwable t) {
            Log.w(TAG, "media3 stop (zap) failed", t);
        }
        // Old subtitles are cleared before the new stream loads, so none from the previous channel
        // stay visible.
        if (subtitleView != null) subtitleView.setCues(Collections.emptyList());
        playUrl(url);
    }

    @Override public void play() {
        if (unusable()) return;
        try { player.play(); } catch (Throwable t) {
            Log.w(TAG, "media3 play failed", t);
        }
    }

    @Override public void pause() {
        if (unusable()) return;
        try { player.pause(); } catch (Throwable t) {
            Log.w(TAG, "media3 pause failed", t);
        }
    }

    @Override public boolean isPlaying() {
        if (unusable()) return false;
        // Any failure counts as not playing rather than throwing.
        try { return player.isPlaying(); } catch (Throwable t) { return false; }
    }

    @Override public long getPositionMs() {
        if (unusable()) return -1L;
        try {
            long pos = player.getCurrentPosition();
            // C.TIME_UNSET is mapped to -1, the same value returned when the player is unusable or
            // throws, so callers test for a negative value only.
            return pos == C.TIME_UNSET ? -1L : pos;
        } catch (Throwable t) { return -1L; }
    }

    @Override public long getDurationMs() {
        if (unusable()) return -1L;
        try {
            long d = player.getDuration();
            // Live streams with no known length come back as -1 through the same mapping.
            return d == C.TIME_UNSET ? -1L : d;
        } catch (Throwable t) { return -1L; }
    }

    @Override public void setPlaybackSpeed(float speed) {
        if (unusable()) return;
        try {
            // The speed is clamped to [0.25, 4], for example 10 gives 4 and 0.1 gives 0.25.
            player.setPlaybackParameters(new PlaybackParameters(Math.max(0.25f, Math.min(4f, speed))));
        } catch (Throwable t) {
            Log.w(TAG, "media3 setPlaybackSpeed failed", t);
        }
    }

    @Override public float getPlaybackSpeed() {
        if (unusable()) return 1f;
        // 1 (normal speed) is returned when the player is unusable or the read fails.
        try { return player.getPlaybackParameters().speed; } catch (Throwable t) { return 1f; }
    }

    @Override public void setVideoFitMode(@NonNull VideoFitMode mode) {
        // Stored first, so getVideoFitMode and a surface attached later both use the new mode even
        // when no view is attached now.
        this.fitMode = mode;
        BaseVideoSurfaceView v = surfaceView;
        if (v != null) {
            // The aspect-ratio modes are handled by the view's desired ratio. Every other mode
            // clears it and relies only on the player's scaling mode below.
            if (mode == VideoFitMode.ASPECT_16_9) {
                v.setDesiredAspectRatio(16f / 9f);
            } else if (mode == VideoFitMode.ASPECT_4_3) {
                v.setDesiredAspectRatio(4f / 3f);
            } else {
                v.clearDesiredAspectRatio();
            }
        }
        applyFitModeInternal();
    }

    @Override @NonNull public VideoFitMode getVideoFitMode() {
        return fitMode;
    }

    /**
     * Maps the stored mode to the player's video scaling mode. Modes with no case of their own,
     * such as the aspect-ratio ones, get plain scale-to-fit.
     */
    private void applyFitModeInternal() {
        if (unusable()) return;
        switch (fitMode) {
            case CROP_TO_FILL:
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                break;
            case STRETCH_TO_FILL:
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                break;
            case DEFAULT:
            default:
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                break;
        }
    }

    @Override public void setCallback(@Nullable IVideoPlayer.Callback cb) {
        this.callback = cb;
    }

    @Override public void setSubtitleView(@Nullable SubtitleView view) {
        this.subtitleView = view;
        if (view != null) {
            // A fixed caption style is set each time a view is given: white text with a black
            // outline, no background, and the bundled Arabic-script font.
            Typeface typeface = ResourcesCompat.getFont(appContext, R.font.noto_naskh_arabic_regular);
            view.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, typeface));
            // Subtitle styles and font sizes from the stream are turned off, so the style and
            // fractional size set here always apply.
            view.setApplyEmbeddedStyles(false);
            view.setApplyEmbeddedFontSizes(false);
            view.setFractionalTextSize(0.055965f);
        }
    }

    @Override @NonNull public List<TrackInfo> listAudioTracks() {
        return listTracksForType(C.TRACK_TYPE_AUDIO, "audio");
    }

    @Override @NonNull public List<TrackInfo> listSubtitleTracks() {
        return listTracksForType(C.TRACK_TYPE_TEXT, "sub");
    }

    /**
     * IDs are "prefix:groupIndex:trackIndex", where groupIndex counts all of the player's track
     * groups, not just those of this type. For example, if the only audio group is group 1, its
     * third track is "audio:1:2". IDs are valid only while the track list stays the same.
     */
    @NonNull private List<TrackInfo> listTracksForType(int type, @NonNull String prefix) {
        List<TrackInfo> result = new ArrayList<>();
        if (unusable()) return result;
        Tracks tracks;
        // If the track read fails, an empty list is returned, the same as for a released player.
        try { tracks = player.getCurrentTracks(); } catch (Throwable t) {
            Log.w(TAG, "media3 listTracks failed", t);
            return result;
        }
        ImmutableList<Tracks.Group> groups = tracks.getGroups();
        for (int gi = 0; gi < groups.size(); gi++) {
            Tracks.Group g = groups.get(gi);
            // Groups of other types are skipped but still counted in gi, which keeps the IDs in
            // step with selectTrackInternal.
            if (g.getMediaTrackGroup().type != type) continue;
            for (int ti = 0; ti < g.length; ti++) {
                Format f = g.getTrackFormat(ti);
                String id = prefix + ":" + gi + ":" + ti;
                String name = f.language;
                String codec = (f.codecs != null) ? f.codecs : f.sampleMimeType;
                boolean selected = g.isTrackSelected(ti);
                boolean isDefault = (f.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0;
                boolean forced = (f.selectionFlags & C.SELECTION_FLAG_FORCED) != 0;
                String label = f.label;
                // Name fallback: the language if it is not empty, otherwise the label, otherwise
                // the prefix and a 1-based index. For example, an unlabelled track with no
                // language at ti = 1 becomes "audio 2".
                if (name == null || name.isEmpty()) {
                    name = (label != null && !label.isEmpty()) ? label : (prefix + " " + (ti + 1));
                }
                result.add(new TrackInfo(id, prefix, name, label, codec, selected, isDefault, forced, false));
            }
        }
        return result;
    }

    @Override public void selectAudioTrack(@NonNull String trackId) {
        selectTrackInternal(trackId, C.TRACK_TYPE_AUDIO);
    }

    @Override public void selectSubtitleTrack(@NonNull String trackId) {
        selectTrackInternal(trackId, C.TRACK_TYPE_TEXT);
    }

    /**
     * Rebuilds the current selection parameters with the audio flag set to false and the audio
     * type passed to b. disableAudio differs only in passing true and skipping that call. Unlike
     * the playback controls, these calls have no catch.
     */
    @Override public void autoSelectAudio() {
        if (unusable()) return;
        TrackSelectionParameters p = player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .build();
        player.setTrackSelectionParameters(p);
    }

    @Override public void disableAudio() {
        if (unusable()) return;
        TrackSelectionParameters p = player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .build();
        player.setTrackSelectionParameters(p);
    }

    @Override public void autoSelectSubtitles() {
        if (unusable()) return;
        TrackSelectionParameters p = player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .build();
        player.setTrackSelectionParameters(p);
    }

    @Override public void disableSubtitles() {
        if (unusable()) return;
        TrackSelectionParameters p = player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build();
        player.setTrackSelectionParameters(p);
        // The displayed cues are cleared as well, so the last subtitle does not stay on screen
        // once text tracks are turned off.
        if (subtitleView != null) subtitleView.setCues(Collections.emptyList());
    }

    /**
     * The first part of the ID is not read. The type is checked against the group found at
     * groupIndex instead, so an audio ID passed to selectSubtitleTrack is ignored.
     */
    private void selectTrackInternal(@NonNull String trackId, int expectedType) {
        if (unusable()) return;
        // Anything other than exactly three parts, or parts that are not integers, leaves parsed
        // null, and the method returns without changing anything.
        String[] parts = trackId.split(":");
        ParsedId parsed = null;
        if (parts.length == 3) {
            try {
                parsed = new ParsedId(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            } catch (Throwable ignored) {}
        }
        if (parsed == null) return;
        // Uses the same group indexing as listTracksForType. If the tracks have changed since the
        // list was built, out-of-range indexes are rejected below, but in-range ones now point at
        // whatever sits there.
        ImmutableList<Tracks.Group> groups = player.getCurrentTracks().getGroups();
        if (parsed.groupIndex < 0 || parsed.groupIndex >= groups.size()) return;
        Tracks.Group g = groups.get(parsed.groupIndex);
        // The type check stops, for example, "sub:0:0" from being applied when group 0 holds
        // video.
        if (g.getMediaTrackGroup().type != expectedType) return;
        if (parsed.trackIndex < 0 || parsed.trackIndex >= g.length) return;
        // The override names one track of the chosen group. For example, "audio:1:0" overrides
        // group 1 with track 0.
        TrackSelectionOverride override = new TrackSelectionOverride(
                g.getMediaTrackGroup(), ImmutableList.of(parsed.trackIndex));
        TrackSelectionParameters p = player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(expectedType, false)
                .setOverrideForType(override)
                .build();
        player.setTrackSelectionParameters(p);
    }

    /**
     * Resizes the holder to the view's current size and binds it to the player again. Called when
     * the surface size changes, and it does nothing without a valid surface.
     */
    public void refreshSurface() {
        if (unusable()) return;
        if (surfaceView == null) return;
        SurfaceHolder holder = surfaceView.getHolder();
        if (holder.getSurface() == null || !holder.getSurface().isValid()) return;

        int w = surfaceView.getWidth();
        int h = surfaceView.getHeight();
        // When the view has not been laid out yet (width or height 0), the holder falls back to
        // its size from the layout instead of a fixed 0-sized buffer.
        if (w > 0 && h > 0) {
            holder.setFixedSize(w, h);
        } else {
            holder.setSizeFromLayout();
        }

        try {
            // The scaling mode is read back and set again after binding, so it carries over to the
            // rebound holder.
            player.setVideoSurfaceHolder(holder);
            player.setVideoScalingMode(player.getVideoScalingMode());
        } catch (Throwable t) {
            Log.w(TAG, "media3 refreshSurface failed", t);
        }
    }

    /**
     * The full track list is built just to count it, so this costs as much as listAudioTracks.
     */
    @Override public int getAudioTrackCount() { return listAudioTracks().size(); }
    @Override public int getSubtitleTrackCount() { return listSubtitleTracks().size(); }

    @NonNull @Override public CodecInfo getVideoCodecInfo() {
        return codecFromSelected(C.TRACK_TYPE_VIDEO);
    }

    @NonNull @Override public CodecInfo getAudioCodecInfo() {
        return codecFromSelected(C.TRACK_TYPE_AUDIO);
    }

    /**
     * Describes the first selected track of the given type. An all-null CodecInfo is returned when
     * the player is unusable, the track read fails or no track of that type is selected.
     */
    @NonNull private CodecInfo codecFromSelected(int type) {
        CodecInfo empty = new CodecInfo(null, null, null, null, null, null, null);
        if (unusable()) return empty;
        Tracks tracks;
        try { tracks = player.getCurrentTracks(); } catch (Throwable t) { return empty; }
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getMediaTrackGroup().type != type) continue;
            for (int i = 0; i < g.length; i++) {
                // Only the track actually selected in the group is described, not the first one
                // listed.
                if (!g.isTrackSelected(i)) continue;
                Format f = g.getTrackFormat(i);
                String codecs = f.codecs;
                String mimeType = f.sampleMimeType;
                // The raw codec string is the codecs field if there is one, otherwise the MIME
                // type. The readable name comes from CodecNames using both.
                String codec = (codecs != null) ? codecs : mimeType;
                String nice = codec;

                if (type == C.TRACK_TYPE_VIDEO) {
                    nice = CodecNames.videoFromMedia3(codecs, mimeType);
                } else if (type == C.TRACK_TYPE_AUDIO) {
                    nice = CodecNames.audioFromMedia3(codecs, mimeType);
                }
                if (type == C.TRACK_TYPE_VIDEO) {
                    // Values that are zero or negative (unknown) become null, so CodecInfo never
                    // carries a 0 dimension or frame rate.
                    Integer w = f.width > 0 ? f.width : null;
                    Integer h = f.height > 0 ? f.height : null;
                    Float fps = f.frameRate > 0 ? f.frameRate : null;
                    return new CodecInfo(nice, codec, w, h, fps, null, null);
                }
                if (type == C.TRACK_TYPE_AUDIO) {
                    // The audio values follow the same rule: only positive values are kept,
                    // otherwise null.
                    Integer ch = f.channelCount > 0 ? f.channelCount : null;
                    Integer sr = f.sampleRate > 0 ? f.sampleRate : null;
                    return new CodecInfo(nice, codec, null, null, null, ch, sr);
                }
            }
        }
        return empty;
    }

    private void startPositionPoll() {
        // The flag stops a second copy of positionPoll being queued when playback starts again
        // while one is still scheduled.
        if (positionPollRunning) return;
        positionPollRunning = true;
        positionHandler.post(positionPoll);
    }

    private void stopPositionPoll() {
        // removeCallbacks drops a poll that is already queued, so no position arrives after a
        // pause or stop.
        if (!positionPollRunning) return;
        positionPollRunning = false;
        positionHandler.removeCallbacks(positionPoll);
    }

    /**
     * Written in onSurfaceDestroyed and read once and cleared in onSurfaceCreated, so a surface
     * recreated while paused does not start playback.
     */
    private boolean wasPlayingBeforeSurfaceLoss = false;

    /**
     * Keeps playback tied to the life of the view's surface: pause and unbind when it goes, rebind
     * and resume when it comes back, refresh when its size changes.
     */
    private final BaseVideoSurfaceView.SurfaceListener surfaceListener =
            new BaseVideoSurfaceView.SurfaceListener() {

        @Override public void onSurfaceCreated(Surface surface) {
            BaseVideoSurfaceView v = surfaceView;
            // The view is read into a local, because detachSurface may clear the field at any
            // time.
            if (v == null || unusable()) return;
            try { player.setVideoSurfaceHolder(v.getHolder()); applyFitModeInternal(); } catch (Throwable t) {
                Log.w(TAG, "media3 onSurfaceCreated bind failed", t);
            }
            // Reprise apres recreation de la surface : relance si la lecture
            // tournait avant sa perte.
            try {
                if (player.isCurrentMediaItemLive()) player.seekToDefaultPosition();
                // Playback resumes only if it was running when the surface was lost. A stream the
                // user had paused stays paused.
                if (wasPlayingBeforeSurfaceLoss) player.play();
            } catch (Throwable t) {
                Log.w(TAG, "media3 onSurfaceCreated live-recovery failed", t);
            }
            // Cleared even if resuming failed, so a later unrelated surface recreation does not
            // restart playback.
            wasPlayingBeforeSurfaceLoss = false;
        }

        @Override public void onSurfaceDestroyed() {
            if (unusable()) return;
            try {
                // Captured before pausing, since isPlaying() is false after the pause.
                wasPlayingBeforeSurfaceLoss = player.isPlaying();
                if (wasPlayingBeforeSurfaceLoss) player.pause();
            } catch (Throwable t) {
                Log.w(TAG, "media3 onSurfaceDestroyed pause failed", t);
            }
            // Unbinds the destroyed surface in its own try, so a failed pause does not leave the
            // player rendering to a dead surface.
            try { player.clearVideoSurface(); } catch (Throwable t) {
                Log.w(TAG, "media3 onSurfaceDestroyed clear failed", t);
            }
        }

        @Override public void onSurfaceSizeChanged(int width, int height) {
            // Zero or negative sizes are ignored, so refreshSurface never sees a view that has not
            // been laid out.
            if (width <= 0 || height <= 0) return;
            if (unusable()) return;
            try { refreshSurface(); } catch (Throwable t) {
                Log.w(TAG, "media3 onSurfaceSizeChanged refresh failed", t);
            }
        }
    };

    /**
     * Sends one PlaybackInfo per stream, made of size, duration, codecs and track lists, all read
     * on the calling thread before posting, so the callback gets a consistent snapshot.
     */
    private void notifyPrepared() {
        if (unusable()) return;
        if (preparedNotified) return;
        Callback cb0 = callback;
        // With no callback the flag stays false, so a later READY, once a callback is set, can
        // still send the info.
        if (cb0 == null) return;
        VideoSize vs = player.getVideoSize();
        // A missing video size gives 0 by 0, for example for an audio-only stream.
        int w = vs != null ? vs.width : 0;
        int h = vs != null ? vs.height : 0;
        long dur = getDurationMs();
        CodecInfo video = getVideoCodecInfo();
        CodecInfo audio = getAudioCodecInfo();
        List<TrackInfo> audioTracks = listAudioTracks();
        List<TrackInfo> subTracks = listSubtitleTracks();
        // Set before posting, so another READY arriving before the post runs cannot queue a second
        // onPrepared.
        preparedNotified = true;
        PlaybackInfo info = new PlaybackInfo(dur, w, h, video, audio, audioTracks, subTracks);
        main.post(() -> { Callback cb = callback; if (cb != null) cb.onPrepared(info); });
    }

    /** True si le player est libere ou absent. */
    private boolean unusable() {
        // Checked at the start of nearly every public method and listener, so calls made after
        // release() are ignored.
        return released || player == null;
    }

    /** Erreur humaine d'un PlaybackException (parcourt la chaine de causes HTTP). */
    private static String describeError(@NonNull PlaybackException error) {
        Throwable t = error.getCause();
        // Walks the whole cause chain, because the HTTP exception may be nested more than one
        // level deep.
        while (t != null) {
            if (t instanceof HttpDataSource.InvalidResponseCodeException) {
                int code = ((HttpDataSource.InvalidResponseCodeException) t).responseCode;
                return PlaybackErrors.message(PlaybackErrors.http(code), code);
            }
            t = t.getCause();
        }
        // Each case passes a message key and a French fallback text to PlaybackErrors.texte. Codes
        // that share a meaning share a case, and anything unlisted gets the generic "errHttpOther"
        // text.
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_TIMEOUT:
                return PlaybackErrors.message(PlaybackErrors.texte("errOpenTimeout",
                        "délai dépassé pendant l'ouverture du flux."), null);
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED:
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED:
                return PlaybackErrors.message(PlaybackErrors.texte("errAudioOutput",
                        "sortie audio indisponible."), null);
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
                return PlaybackErrors.message(PlaybackErrors.texte("errHttpOther",
                        "échec de lecture du flux."), null);
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                return PlaybackErrors.message(PlaybackErrors.texte("errNetRefused",
                        "Connexion au serveur impossible."), null);
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                return PlaybackErrors.message(PlaybackErrors.texte("errNetTimeout",
                        "Le serveur n'a pas répondu à temps."), null);
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                return PlaybackErrors.message(PlaybackErrors.texte("errHttp4xx",
                        "le serveur a rejeté la demande."), null);
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                return PlaybackErrors.message(PlaybackErrors.texte("errHttp404",
                        "cette chaîne n'existe plus chez le fournisseur."), null);
            case PlaybackException.ERROR_CODE_IO_NO_PERMISSION:
                return PlaybackErrors.message(PlaybackErrors.texte("errHttp403",
                        "accès au flux refusé."), null);
            case PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED:
                return PlaybackErrors.message(PlaybackErrors.texte("errCleartext",
                        "flux en clair (http) refusé par la configuration réseau."), null);
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                return PlaybackErrors.message(PlaybackErrors.texte("errParsingMalformed",
                        "flux illisible ou corrompu."), null);
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
                return PlaybackErrors.message(PlaybackErrors.texte("errParsingUnsupported",
                        "format de flux non pris en charge."), null);
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED:
                return PlaybackErrors.message(PlaybackErrors.texte("errDecoderInit",
                        "aucun décodeur disponible pour ce flux sur cet appareil."), null);
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
                return PlaybackErrors.message(PlaybackErrors.texte("errDecoding",
                        "échec du décodage vidéo ou audio."), null);
            default:
                return PlaybackErrors.message(PlaybackErrors.texte("errHttpOther",
                        "le flux n'a pas pu être lu."), null);
        }
    }

    /** "track_id" avec forme media3 = "type:groupIndex:trackIndex" (ex. "audio:0:2"). */
    public static final class ParsedId {
        /**
         * Both indexes are kept exactly as parsed. The bounds checks are done in
         * selectTrackInternal against the player's current tracks.
         */
        public final int groupIndex, trackIndex;

        public ParsedId(int g, int t) { groupIndex = g; trackIndex = t; }
    }
}
