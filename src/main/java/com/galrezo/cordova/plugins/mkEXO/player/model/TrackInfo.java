/*
 * Immutable description of one track: identifier and type strings, an optional language, title and
 * codec, and flags for selected, default, forced and external status. All fields are set once by
 * the constructor.
 */
package com.galrezo.cordova.plugins.mkEXO.player.model;

import androidx.annotation.Nullable;

public class TrackInfo {
    /**
     * Unlike lang, title and codec, id and type carry no Nullable annotation, but the constructor
     * does not check them.
     */
    public final String id;
    public final String type;
    public final @Nullable String lang;
    public final @Nullable String title;
    public final @Nullable String codec;
    public final boolean selected;
    public final boolean isDefault;
    public final boolean forced;
    public final boolean external;

    public TrackInfo(
            String id,
            String type,
            @Nullable String lang,
            @Nullable String title,
            @Nullable String codec,
            boolean selected,
            boolean isDefault,
            boolean forced,
            boolean external
    ) {
        this.id = id;
        this.type = type;
        this.lang = lang;
        this.title = title;
        this.codec = codec;
        this.selected = selected;
        this.isDefault = isDefault;
        this.forced = forced;
        this.external = external;
    }

}
