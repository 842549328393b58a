/*
 * Immutable holder for one codec: a codec string, a description, picture size, frame rate, channel
 * count and sample rate. Every field is final and may be null, and each is set once by the
 * constructor.
 */
package com.galrezo.cordova.plugins.mkEXO.player.model;

import androidx.annotation.Nullable;

public class CodecInfo {
    public final @Nullable String codec;
    public final @Nullable String codecDesc;
    public final @Nullable Integer width;
    public final @Nullable Integer height;
    public final @Nullable Float fps;
    public final @Nullable Integer channels;
    public final @Nullable Integer sampleRate;

    /**
     * Stores the arguments exactly as given, with no validation or defaults.
     */
    public CodecInfo(
            @Nullable String codec,
            @Nullable String codecDesc,
            @Nullable Integer width,
            @Nullable Integer height,
            @Nullable Float fps,
            @Nullable Integer channels,
            @Nullable Integer sampleRate
    ) {
        this.codec = codec;
        this.codecDesc = codecDesc;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.channels = channels;
        this.sampleRate = sampleRate;
    }
}
