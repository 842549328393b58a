/*
 * Stand-in for libVLC's Media that decodes nothing: it holds the location and the options it is
 * told, parses nothing and therefore knows no tracks.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {

    private static final IMedia.Track[] NO_TRACKS = new IMedia.Track[0];

    private final String location;
    private final List<String> options = new ArrayList<>();
    private boolean hwDecoderEnabled;
    private boolean hwDecoderForced;
    /** Starts at 1 for the creator; MediaPlayer.setMedia and getMedia each add one. */
    private int refCount = 1;

    public Media(LibVLC libVLC, Uri uri) {
        if (libVLC == null || libVLC.releasedInternal()) {
            throw new IllegalStateException("LibVLC is released");
        }
        if (uri == null) throw new IllegalArgumentException("uri is null");
        this.location = uri.toString();
    }

    /** Only recorded: nothing is decoded, in hardware or otherwise. */
    public synchronized void setHWDecoderEnabled(boolean enabled, boolean force) {
        checkNotReleased();
        hwDecoderEnabled = enabled;
        hwDecoderForced = enabled && force;
    }

    /** Options are kept in the order they were added, for example ":http-user-agent=...". */
    public synchronized void addOption(String option) {
        checkNotReleased();
        if (option != null) options.add(option);
    }

    /**
     * The media is never parsed, so it has no tracks: the result is always an empty array. Kept
     * under this name because callers look it up by reflection.
     */
    public IMedia.Track[] getTracks() {
        return NO_TRACKS.clone();
    }

    /** Drops one reference; the media is released when the last one goes. Extra calls do nothing. */
    @Override
    public synchronized void release() {
        if (refCount > 0) refCount--;
    }

    synchronized boolean retainInternal() {
        if (refCount <= 0) return false;
        refCount++;
        return true;
    }

    String locationInternal() {
        return location;
    }

    /** Value of the last option that starts with the prefix, or null. */
    synchronized String optionValueInternal(String prefix) {
        String found = null;
        for (String option : options) {
            if (option.startsWith(prefix)) found = option.substring(prefix.length());
        }
        return found;
    }

    private void checkNotReleased() {
        if (refCount <= 0) throw new IllegalStateException("Media is released");
    }
}
