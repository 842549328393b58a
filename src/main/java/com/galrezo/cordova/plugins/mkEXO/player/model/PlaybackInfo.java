/*
 * Immutable snapshot of a stream: its duration, video dimensions, one video and one audio
 * CodecInfo, and lists of audio and subtitle TrackInfo entries. All fields are final and are
 * filled once by the constructor.
 */
package com.galrezo.cordova.plugins.mkEXO.player.model;

import androidx.annotation.NonNull;

import java.util.List;

public class PlaybackInfo {

    public final long durationMs;
    public final int videoWidth;
    public final int videoHeight;
    public final @NonNull CodecInfo videoCodec;
    public final @NonNull CodecInfo audioCodec;
    public final @NonNull List<TrackInfo> audioTracks;
    public final @NonNull List<TrackInfo> subtitleTracks;

    public PlaybackInfo(
            long durationMs,
            int videoWidth,
            int videoHeight,
            @NonNull CodecInfo videoCodec,
            @NonNull CodecInfo audioCodec,
            @NonNull List<TrackInfo> audioTracks,
            @NonNull List<TrackInfo> subtitleTracks
    ) {
        this.durationMs = durationMs;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        // The lists are stored by reference, so later changes made through the caller's list
        // objects show up here too.
        this.audioTracks = audioTracks;
        this.subtitleTracks = subtitleTracks;
    }

}
