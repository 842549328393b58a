/*
 * Wraps IjkExo2MediaPlayer so that cue lists reach an attached SubtitleView, while most player and
 * analytics callbacks are overridden with empty bodies. The caller builds it with a Context, then
 * calls setSubtitleView, after which each List<Cue> update arriving through onCues is passed
 * straight to that view. Events overridden here as no-ops take no action in this class, and
 * whatever the superclass would do for them is not run, because no override calls super.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.ui.SubtitleView;

import java.io.IOException;
import java.util.List;

import tv.danmaku.ijk.media.exo2.IjkExo2MediaPlayer;

public class IjkExo2MediaPlayerExtends extends IjkExo2MediaPlayer {

    /**
     * Set only through setSubtitleView and read on every cue update; it stays null until then, and
     * while it is null incoming cues are dropped rather than buffered, so cues delivered before
     * attachment are never shown.
     */
    private SubtitleView subtitleView;

    /**
     * Empty overrides like this one replace the inherited method entirely; to react to the event
     * again, the body must be filled in or call super, since nothing else in this class observes
     * it.
     */
    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {}

    /**
     * Deprecated analytics overloads are kept beside their newer forms, here the variant without
     * the initialized timestamp; both are empty, so whichever one the player invokes, decoder
     * setup goes unobserved.
     */
    @Override
    @Deprecated
    @UnstableApi
    public void onAudioDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializationDurationMs) {}

    @Override
    @UnstableApi
    public void onAudioSessionIdChanged(int audioSessionId) {}

    @Override
    public void onAvailableCommandsChanged(Player.Commands commands) {}

    /**
     * Cue groups are ignored: subtitles are drawn only from the List<Cue> overload below, so a
     * source that delivers cues solely through this method would leave the view unchanged.
     */
    @Override
    public void onCues(CueGroup cueGroup) {

    }

    /**
     * Hands the list to the view as is, replacing whatever it showed; an empty list clears the
     * text on screen, and a null subtitleView makes this a silent no-op.
     */
    @Override
    public void onCues(List<Cue> cues) {

        if (subtitleView != null) {
            subtitleView.setCues(cues);
        }
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {}

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {}

    @Override
    @Deprecated
    @UnstableApi
    public void onDrmSessionAcquired(EventTime eventTime) {}

    /**
     * Batched events are dropped; reacting to several changes from one player iteration together
     * would need code here.
     */
    @Override
    public void onEvents(Player player, Player.Events events) {}

    @Override
    @UnstableApi
    public void onIsPlayingChanged(EventTime eventTime, boolean isPlaying) {}

    @Override
    @Deprecated
    @UnstableApi
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {}

    @Override
    @Deprecated
    @UnstableApi
    public void onLoadingChanged(EventTime eventTime, boolean isLoading) {}

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {}

    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {}

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}

    /**
     * Error changes, including the reset to null when an error clears, produce no action in this
     * class.
     */
    @Override
    public void onPlayerErrorChanged(@Nullable PlaybackException error) {}

    @Override
    @Deprecated
    @UnstableApi
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {}

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {}

    @Override
    @Deprecated
    @UnstableApi
    public void onPositionDiscontinuity(int reason) {}

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {}

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {}

    @Override
    @UnstableApi
    public void onSkipSilenceEnabledChanged(EventTime eventTime, boolean skipSilenceEnabled) {}

    @Override
    public void onSurfaceSizeChanged(int width, int height) {}

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}

    @Override
    @Deprecated
    @UnstableApi
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializationDurationMs) {}

    /**
     * Video size updates are not tracked here, so any aspect-ratio or layout change has to be
     * driven from outside this class.
     */
    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {}

    @Override
    public void onVolumeChanged(float volume) {}

    @Override
    @UnstableApi
    public void onAudioAttributesChanged(EventTime eventTime, AudioAttributes audioAttributes) {}

    @Override
    @UnstableApi
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}

    @Override
    @UnstableApi
    public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {}

    @Override
    @UnstableApi
    public void onAvailableCommandsChanged(EventTime eventTime, Player.Commands commands) {}

    /**
     * The timed analytics cue callbacks, both this CueGroup form and the deprecated list form
     * further down, are empty, so subtitle updates depend only on the untimed list overload.
     */
    @Override
    @UnstableApi
    public void onCues(EventTime eventTime, CueGroup cueGroup) {}

    @Override
    @UnstableApi
    public void onDeviceInfoChanged(EventTime eventTime, DeviceInfo deviceInfo) {}

    @Override
    @UnstableApi
    public void onDeviceVolumeChanged(EventTime eventTime, int volume, boolean muted) {}

    @Override
    @UnstableApi
    public void onDrmSessionAcquired(EventTime eventTime, int state) {}

    /**
     * This analytics form of onEvents overloads the Player form above by its Events type; both are
     * empty.
     */
    @Override
    @UnstableApi
    public void onEvents(Player player, AnalyticsListener.Events events) {}

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {}

    @Override
    @UnstableApi
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int retryCount) {}

    @Override
    @Deprecated
    @UnstableApi
    public void onLoadingChanged(boolean isLoading) {}

    @Override
    @UnstableApi
    public void onMaxSeekToPreviousPositionChanged(EventTime eventTime, long maxSeekToPreviousPositionMs) {}

    @Override
    @UnstableApi
    public void onMediaItemTransition(EventTime eventTime, @Nullable MediaItem mediaItem, int reason) {}

    @Override
    @UnstableApi
    public void onMediaMetadataChanged(EventTime eventTime, MediaMetadata mediaMetadata) {}

    @Override
    @UnstableApi
    public void onPlaybackSuppressionReasonChanged(EventTime eventTime, int playbackSuppressionReason) {}

    @Override
    @UnstableApi
    public void onPlayerErrorChanged(EventTime eventTime, @Nullable PlaybackException error) {}

    @Override
    @Deprecated
    @UnstableApi
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

    @Override
    @UnstableApi
    public void onPlaylistMetadataChanged(EventTime eventTime, MediaMetadata mediaMetadata) {}

    @Override
    @Deprecated
    @UnstableApi
    public void onPositionDiscontinuity(EventTime eventTime, int reason) {}

    @Override
    @UnstableApi
    public void onSeekBackIncrementChanged(EventTime eventTime, long seekBackIncrementMs) {}

    @Override
    @UnstableApi
    public void onSeekForwardIncrementChanged(EventTime eventTime, long seekForwardIncrementMs) {}

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}

    @Override
    @UnstableApi
    public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {}

    @Override
    @UnstableApi
    public void onTrackSelectionParametersChanged(EventTime eventTime, TrackSelectionParameters parameters) {}

    @Override
    @UnstableApi
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}

    /**
     * The deprecated width-and-height form is empty like the VideoSize form, so neither path
     * reports rotation or pixel ratio.
     */
    @Override
    @Deprecated
    @UnstableApi
    public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}

    @Override
    @UnstableApi
    public void onVolumeChanged(EventTime eventTime, float volume) {}

    @Override
    @Deprecated
    @UnstableApi
    public void onCues(AnalyticsListener.EventTime eventTime, List<Cue> list) {}

    /**
     * The four-argument discontinuity callback carries old and new positions, yet like the one-
     * and two-argument forms it is ignored, so seeks and period changes are not tracked here.
     */
    @Override
    @UnstableApi
    public void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {}

    @Override
    @UnstableApi
    public void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {}

    @Override
    @UnstableApi
    public void onAudioDecoderReleased(EventTime eventTime, String decoderName) {}

    @Override
    @UnstableApi
    public void onAudioEnabled(EventTime eventTime, DecoderCounters decoderCounters) {}

    @Override
    @UnstableApi
    public void onAudioInputFormatChanged(EventTime eventTime, Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {}

    @Override
    @UnstableApi
    public void onAudioPositionAdvancing(EventTime eventTime, long playoutStartSystemTimeMs) {}

    @Override
    @UnstableApi
    public void onAudioSinkError(EventTime eventTime, Exception audioSinkError) {}

    @Override
    @UnstableApi
    public void onAudioTrackInitialized(EventTime eventTime, AudioSink.AudioTrackConfig audioTrackConfig) {}

    @Override
    @UnstableApi
    public void onAudioTrackReleased(EventTime eventTime, AudioSink.AudioTrackConfig audioTrackConfig) {}

    @Override
    @UnstableApi
    public void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {}

    @Override
    @UnstableApi
    public void onDrmSessionReleased(EventTime eventTime) {}

    @Override
    @UnstableApi
    public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {}

    @Override
    @UnstableApi
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {}

    /**
     * Load errors arrive here with the IOException and a cancellation flag, but are neither logged
     * nor counted in this class.
     */
    @Override
    @UnstableApi
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {}

    /**
     * Playback state transitions, such as buffering or ended, cause no action through this
     * analytics path.
     */
    @Override
    @UnstableApi
    public void onPlaybackStateChanged(EventTime eventTime, int state) {}

    /**
     * Fatal errors reported through analytics have no handling in this class.
     */
    @Override
    @UnstableApi
    public void onPlayerError(EventTime eventTime, PlaybackException error) {}

    /**
     * Release of the player is not observed, so the subtitleView reference is kept until this
     * object is dropped or setSubtitleView(null) is called.
     */
    @Override
    @UnstableApi
    public void onPlayerReleased(EventTime eventTime) {}

    /**
     * The first rendered frame is not signalled from here, so nothing in this class can hide a
     * loading indicator at that point.
     */
    @Override
    public void onRenderedFirstFrame() {}

    @Override
    @UnstableApi
    public void onRendererReadyChanged(EventTime eventTime, int rendererIndex, int rendererTrackType, boolean isRendererReady) {}

    @Override
    @Deprecated
    @UnstableApi
    public void onSeekStarted(EventTime eventTime) {}

    /**
     * Timeline changes, which carry duration and window updates, are ignored here.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {}

    /**
     * Track availability changes are not reported from this class.
     */
    @Override
    @UnstableApi
    public void onTracksChanged(EventTime eventTime, Tracks tracks) {}

    @Override
    @UnstableApi
    public void onUpstreamDiscarded(EventTime eventTime, MediaLoadData mediaLoadData) {}

    @Override
    @UnstableApi
    public void onVideoCodecError(EventTime eventTime, Exception videoCodecError) {}

    @Override
    @UnstableApi
    public void onVideoDecoderReleased(EventTime eventTime, String decoderName) {}

    @Override
    @UnstableApi
    public void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {}

    @Override
    @UnstableApi
    public void onVideoEnabled(EventTime eventTime, DecoderCounters decoderCounters) {}

    @Override
    @UnstableApi
    public void onVideoFrameProcessingOffset(EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {}

    @Override
    @UnstableApi
    public void onVideoInputFormatChanged(EventTime eventTime, Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {}

    /**
     * Only passes the Context on; the subtitle view is attached afterwards, so the instance exists
     * briefly without one and drops any cues in that gap.
     */
    public IjkExo2MediaPlayerExtends(final Context context) {
        super(context);
    }

    /**
     * Can be called again to move cue output to another view, or with null to stop it; the old
     * view keeps the last cues it received, since nothing clears it. The field is unsynchronized,
     * so a call from a thread other than the one delivering cues has no visibility guarantee.
     */
    public void setSubtitleView(SubtitleView subtitleView) {
        this.subtitleView = subtitleView;
    }
}
