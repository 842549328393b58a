/*
 * Defines the operations shared by the MPV, VLC and Media3 backends, plus the Callback through
 * which a backend reports playback events. DualPlayerController forwards each call to one
 * implementation and switches between them using attachSurface, detachSurface and setCallback. The
 * speed methods have defaults, so a backend without speed control still satisfies the contract.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.SubtitleView;

import com.galrezo.cordova.plugins.mkEXO.player.model.CodecInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.TrackInfo;
import com.galrezo.cordova.plugins.mkEXO.player.model.VideoFitMode;

import java.util.List;

/**
 * Contrat commun des backends de lecture ({@link MPVPlayer}, {@link VLCPlayer},
 * {@link Media3Player}), présentés sous une API unifiée par
 * {@link DualPlayerController}.
 */
public interface IVideoPlayer {

    void play();
    void pause();

    /** Lance la lecture de l'URL. */
    void playUrl(@NonNull String url);

    void stop();
    /** Arrête la lecture en cours puis lit l'URL. */
    void stopAndPlay(@NonNull String url);

    void disableAudio();
    void disableSubtitles();

    /** Sélectionne automatiquement une piste de sous-titres. */
    void autoSelectSubtitles();

    /** Sélectionne automatiquement une piste audio. */
    void autoSelectAudio();

    /** Position courante en ms. */
    long getPositionMs();
    /** Durée totale en ms. */
    long getDurationMs();
    boolean isPlaying();

    /**
     * positionMs uses milliseconds, the same unit as getPositionMs().
     */
    void seekTo(long positionMs);

    /**
     * Vitesse de lecture. 1.0 = vitesse nominale. Sans effet par défaut.
     */
    default void setPlaybackSpeed(float speed) {}

    /**
     * Vitesse de lecture courante ; 1.0 par défaut.
     */
    default float getPlaybackSpeed() { return 1.0f; }

    @NonNull
    List<TrackInfo> listAudioTracks();
    @NonNull
    List<TrackInfo> listSubtitleTracks();
    /**
     * DualPlayerController reports 0 for both counts while it has no backend.
     */
    int getAudioTrackCount();
    int getSubtitleTrackCount();

    /**
     * The id string is passed through unchanged by DualPlayerController.
     */
    void selectAudioTrack(@NonNull String id);
    void selectSubtitleTrack(@NonNull String id);

    @NonNull
    CodecInfo getAudioCodecInfo();
    @NonNull
    CodecInfo getVideoCodecInfo();

    @NonNull
    VideoFitMode getVideoFitMode();
    void setVideoFitMode(@NonNull VideoFitMode mode);

    /**
     * Indique au backend un {@link SubtitleView} où il peut pousser ses cues de
     * sous-titres ; chaque backend décide de l'usage qu'il en fait.
     */
    void setSubtitleView(@Nullable SubtitleView subtitleView);

    /**
     * DualPlayerController.use() passes null to the outgoing backend before handing its stored
     * callback to the next one.
     */
    void setCallback(@Nullable Callback callback);

    /** Attache le player à la Surface fournie par la vue hôte. */
    void attachSurface(@NonNull BaseVideoSurfaceView surfaceView);

    /**
     * DualPlayerController calls this on the outgoing backend before the next one attaches, and
     * again before release().
     */
    void detachSurface();

    /** Libère les ressources natives. */
    void release();

    /** Événements de lecture remontés par le backend. */
    interface Callback {
        /**
         * One Callback instance is moved between backends by DualPlayerController, so after a
         * switch these events come from the new backend.
         */
        void onPrepared(@NonNull PlaybackInfo info);
        void onPlaybackStateChanged(boolean isPlaying);
        void onPlaybackEnded();
        void onError(@NonNull String message);

        void onBuffering(boolean isBuffering);
        void onTracksChanged();
        void onPositionChanged(long positionMs);
        void onVideoSizeChanged(int width, int height);
        void onDurationChanged(long durationMs);
    }
}
