/*
 * Adapts ExternalSubtitles.compareByStart to the raw Comparator interface by casting both
 * arguments to ExternalSubtitles.Line, so passing any other type throws ClassCastException.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import java.util.Comparator;

/** Orders subtitle lines via {@code ExternalSubtitles.compareByStart}. */
public final class SubtitleLineComparator implements Comparator {
    @Override
    public final int compare(final Object o1, final Object o2) {
        return ExternalSubtitles.compareByStart((ExternalSubtitles.Line) o1, (ExternalSubtitles.Line) o2);
    }
}
