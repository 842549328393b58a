/*
 * Stand-in for libVLC's LibVLC that decodes nothing: there is no native core behind it. It only
 * holds the options it was built with and a released flag, so callers compile and run on the JVM.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibVLC {

    private final Context context;
    /** Copy of the options given at construction; nothing reads them to configure decoding. */
    private final List<String> options;
    private volatile boolean released;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(options));
    }

    /** Idempotent; afterwards new Media or MediaPlayer objects cannot be built from it. */
    public void release() {
        released = true;
    }

    boolean releasedInternal() {
        return released;
    }
}
