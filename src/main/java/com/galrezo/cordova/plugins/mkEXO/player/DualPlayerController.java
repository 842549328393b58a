/*
 * Puts one playback backend behind the IVideoPlayer API and forwards each call to it. The
 * constructor creates only the requested backend, or Media3Player when MPV is requested but
 * MPVLib.estDisponible() returns false, and then calls use() to bind it. use() detaches the
 * outgoing backend and picks an instantiated one. It then reapplies the surface, callback and
 * subtitle view that this controller keeps, so these survive a switch. While current is null (no
 * backend, or after release()), getters return neutral values: 0, empty lists, an all-null
 * CodecInfo, VideoFitMode.DEFAULT and speed 1.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.SubtitleView;

import com.galrezo.cordova.plugins.mkEXO.player.model.CodecInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.MediaType;
import com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.VideoFitMode;

import java.util.Collections;
import java.util.List;

import zechs.mpv.MPVLib;

/**
 * Façade {@link IVideoPlayer} au-dessus d'un backend (Media3, MPV ou VLC).
 *
 * Seul le backend demandé à la construction est instancié ; si MPV est demandé
 * mais indisponible, Media3 est utilisé à la place. Les appels sont délégués au
 * backend courant, avec des valeurs par défaut quand aucun n'est actif.
 */
public class DualPlayerController implements IVideoPlayer {

    /**
     * use() treats every value other than MPV and VLC as MEDIA3, through its default branch.
     */
    public enum Backend { MPV, MEDIA3, VLC }

    /**
     * Fixed for the controller's lifetime; use() attaches it to whichever backend becomes current.
     */
    private final BaseVideoSurfaceView surfaceView;
    @NonNull private final MediaType mediaType;

    /**
     * At most one of these three is non-null after construction, because the constructor builds
     * only the requested backend; release() sets all three to null.
     */
    private Media3Player media3;
    private MPVPlayer mpv;
    private VLCPlayer vlc;

    /**
     * Null when use() found no instantiated backend or after release(), which is why every
     * forwarding method checks it first.
     */
    private IVideoPlayer current;
    /**
     * Records the backend actually in use, fallbacks included; use() changes it only once it has
     * found a backend, so on failure it keeps its previous value.
     */
    private Backend currentBackend = Backend.MEDIA3;

    /**
     * Kept here so use() can register it again on a newly selected backend.
     */
    @Nullable private IVideoPlayer.Callback callback;

    @Nullable private SubtitleView subtitleView;

    // Constantes de réponse "player vide".
    private static final List<TrackInfo> EMPTY_TRACKS = Collections.emptyList();
    /**
     * All seven fields are null; getAudioCodecInfo() and getVideoCodecInfo() return it while no
     * backend is current.
     */
    private static final CodecInfo EMPTY_CODEC = new CodecInfo(null, null, null, null, null, null, null);

    public DualPlayerController(@NonNull Context context,
                                @NonNull BaseVideoSurfaceView surfaceView,
                                @NonNull Backend initial) {
        // Uses a fade duration of 0 and MediaType.LIVE.
        this(context, surfaceView, initial, 0, MediaType.LIVE);
    }

    public DualPlayerController(@NonNull Context context,
                                @NonNull BaseVideoSurfaceView surfaceView,
                                @NonNull Backend initial,
                                @NonNull MediaType mediaType) {
        // Uses a fade duration of 0.
        this(context, surfaceView, initial, 0, mediaType);
    }

    /**
     * fadeDurationMs reaches only VLCPlayer; mediaType goes to Media3Player and VLCPlayer, not to
     * MPVPlayer.
     */
    public DualPlayerController(@NonNull Context context,
                                @NonNull BaseVideoSurfaceView surfaceView,
                                @NonNull Backend initial,
                                int fadeDurationMs,
                                @NonNull MediaType mediaType) {
        this.surfaceView = surfaceView;
        this.mediaType = mediaType;

        // MPV indisponible : repli sur Media3, signalé dans le log et visible
        // via {@link #getBackend()}.
        Backend requested = initial;
        // The check runs before anything is instantiated, so MPVPlayer is never built when MPV is
        // unavailable.
        if (requested == Backend.MPV && !MPVLib.estDisponible()) {
            Log.w("DualPlayerController", "MPV demande mais indisponible \u2014 bascule sur Media3");
            requested = Backend.MEDIA3;
        }
        if (requested == Backend.MEDIA3) {
            media3 = new Media3Player(context, mediaType);
        }
        if (requested == Backend.MPV) {
            mpv = new MPVPlayer(context);
        }
        if (requested == Backend.VLC) {
            vlc = new VLCPlayer(context, fadeDurationMs, mediaType);
        }

        // At this point callback and subtitleView are still null, so they reach the backend only
        // when setCallback() or setSubtitleView() forward them later.
        use(requested);
    }

    /** Backend actif (MEDIA3 en repli si MPV était indisponible, par ex.). */
    public Backend getBackend() {
        return currentBackend;
    }

    @NonNull
    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Each step is wrapped in a catch of Throwable, so an exception from either backend cannot
     * stop the switch halfway.
     */
    public void use(@NonNull Backend backend) {
        if (current != null) {
            // The outgoing backend releases the surface and stops reporting events before the next
            // one attaches.
            try { current.detachSurface(); } catch (Throwable ignored) {}
            try { current.setCallback(null); } catch (Throwable ignored) {}
        }

        // Choix parmi les backends déjà instanciés ; rien n'est créé ici.
        IVideoPlayer next;
        switch (backend) {
            case MPV: next = mpv; break;
            case VLC: next = vlc; break;
            default:  next = media3; break;
        }

        // Example: use(VLC) on a controller built for MEDIA3 finds vlc null, falls back to media3
        // and records MEDIA3, so getBackend() reports the fallback.
        if (next == null) {
            // Backend demandé non instancié : repli sur le premier disponible.
            next = media3 != null ? media3 : (vlc != null ? vlc : mpv);
            if (next == null) {
                Log.e("DualPlayerController", "aucun backend disponible pour " + backend);
                current = null;
                return;
            }
            Log.w("DualPlayerController", backend + " non instancie \u2014 repli sur le backend disponible");
            // Le backend retenu reflète celui réellement utilisé.
            backend = (next == media3) ? Backend.MEDIA3 : (next == vlc) ? Backend.VLC : Backend.MPV;
        }

        // Assigned only after a backend was found, so currentBackend and current always describe
        // the same player.
        currentBackend = backend;
        current = next;

        // Reapplies the controller-held surface, callback and subtitle view, so the new backend
        // starts with the same bindings the old one had.
        try { current.attachSurface(surfaceView); } catch (Throwable ignored) {}
        try { current.setCallback(callback); } catch (Throwable ignored) {}
        try { current.setSubtitleView(subtitleView); } catch (Throwable ignored) {}
    }

    public void play() {
        if (current != null) current.play();
    }

    public void pause() {
        if (current != null) current.pause();
    }

    public void playUrl(@NonNull String url) {
        if (current != null) current.playUrl(url);
    }

    /**
     * Rafraîchit la surface vidéo du backend courant, sans toucher à la lecture
     * ni à la position.
     */
    public void refreshVideoSurface() {
        // Each refresh requires both an instance and a matching currentBackend, so only the active
        // backend is touched; MPV's refresh method is refreshSurfaceSize().
        if (media3 != null && currentBackend == Backend.MEDIA3) media3.refreshSurface();
        if (mpv != null && currentBackend == Backend.MPV) mpv.refreshSurfaceSize();
        if (vlc != null && currentBackend == Backend.VLC) vlc.refreshSurface();
    }

    public void stop() {
        if (current != null) current.stop();
    }

    public void stopAndPlay(@NonNull String url) {
        if (current != null) current.stopAndPlay(url);
    }

    public void disableAudio() {
        if (current != null) current.disableAudio();
    }

    public void disableSubtitles() {
        if (current != null) current.disableSubtitles();
    }

    public void autoSelectSubtitles() {
        if (current != null) current.autoSelectSubtitles();
    }

    public void autoSelectAudio() {
        if (current != null) current.autoSelectAudio();
    }

    public void seekTo(long positionMs) {
        if (current != null) current.seekTo(positionMs);
    }

    /**
     * Unlike most forwarders, speed calls catch Throwable: a failing backend makes the setter a
     * no-op.
     */
    public void setPlaybackSpeed(float speed) {
        if (current != null) {
            try { current.setPlaybackSpeed(speed); } catch (Throwable ignored) {}
        }
    }

    public float getPlaybackSpeed() {
        if (current == null) return 1f;
        // Falls back to 1f, the same value as the interface default, both without a backend and
        // when the backend throws.
        try { return current.getPlaybackSpeed(); } catch (Throwable ignored) { return 1f; }
    }

    public long getPositionMs() {
        return current != null ? current.getPositionMs() : 0L;
    }

    public long getDurationMs() {
        return current != null ? current.getDurationMs() : 0L;
    }

    public boolean isPlaying() {
        return current != null && current.isPlaying();
    }

    @NonNull
    public List<TrackInfo> listAudioTracks() {
        return current != null ? current.listAudioTracks() : EMPTY_TRACKS;
    }

    @NonNull
    public List<TrackInfo> listSubtitleTracks() {
        return current != null ? current.listSubtitleTracks() : EMPTY_TRACKS;
    }

    public int getAudioTrackCount() {
        return current != null ? current.getAudioTrackCount() : 0;
    }

    public int getSubtitleTrackCount() {
        return current != null ? current.getSubtitleTrackCount() : 0;
    }

    public void selectAudioTrack(@NonNull String id) {
        if (current != null) current.selectAudioTrack(id);
    }

    public void selectSubtitleTrack(@NonNull String id) {
        if (current != null) current.selectSubtitleTrack(id);
    }

    @NonNull
    public CodecInfo getAudioCodecInfo() {
        return current != null ? current.getAudioCodecInfo() : EMPTY_CODEC;
    }

    @NonNull
    public CodecInfo getVideoCodecInfo() {
        return current != null ? current.getVideoCodecInfo() : EMPTY_CODEC;
    }

    @NonNull
    public VideoFitMode getVideoFitMode() {
        return current != null ? current.getVideoFitMode() : VideoFitMode.DEFAULT;
    }

    public void setVideoFitMode(@NonNull VideoFitMode mode) {
        if (current != null) current.setVideoFitMode(mode);
    }

    /**
     * Stored first so a later use() can reapply it to another backend.
     */
    public void setSubtitleView(@Nullable SubtitleView view) {
        this.subtitleView = view;
        if (current != null) current.setSubtitleView(view);
    }

    /** Surface de dessin des sous-titres externes pour le backend VLC. */
    public void setVlcSubtitleSurface(@Nullable SurfaceView surface) {
        // Unlike setSubtitleStyle(), this does not check currentBackend; it acts whenever a
        // VLCPlayer was instantiated.
        if (vlc != null) vlc.setSubtitleSurface(surface);
    }

    /** Style de sous-titres ; appliqué uniquement en mode VLC. */
    public void setSubtitleStyle(int index) {
        // The index is passed unchanged; it is ignored unless VLC is both instantiated and
        // current.
        if (vlc != null && currentBackend == Backend.VLC) vlc.setSubtitleStyle(index);
    }

    public void setCallback(@Nullable Callback cb) {
        // Stored before forwarding so use() can hand the same callback to the next backend.
        this.callback = cb;
        if (current != null) current.setCallback(cb);
    }

    /**
     * The parameter is not used; use() has already attached the controller's own surfaceView.
     */
    public void attachSurface(@NonNull BaseVideoSurfaceView surfaceView) {
        // Rien à faire : la surface est attachée au backend par use().
    }

    public void detachSurface() {
        // current is kept, so a later use() can attach the surface again.
        if (current != null) current.detachSurface();
    }

    /**
     * Detaches first, then releases every instantiated backend, each in its own try, so one
     * failure does not prevent releasing the others. Afterwards use() finds no backend, logs an
     * error and leaves current null.
     */
    public void release() {
        if (current != null) {
            try { current.detachSurface(); } catch (Throwable ignored) {}
        }
        if (media3 != null) {
            try { media3.release(); } catch (Throwable ignored) {}
            media3 = null;
        }
        if (mpv != null) {
            try { mpv.release(); } catch (Throwable ignored) {}
            mpv = null;
        }
        if (vlc != null) {
            try { vlc.release(); } catch (Throwable ignored) {}
            vlc = null;
        }
        current = null;
    }
}
