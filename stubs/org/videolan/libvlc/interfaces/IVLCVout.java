/*
 * Stand-in for libVLC's IVLCVout that decodes nothing: an implementation only records the
 * surfaces, the attached state and the window size; no frame is ever drawn.
 */
package org.videolan.libvlc.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IVLCVout {

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height,
                              int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder);

    void setSubtitlesSurface(Surface subtitlesSurface, SurfaceHolder surfaceHolder);

    /** Throws IllegalStateException when no video surface was set first. */
    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void detachViews();

    boolean areViewsAttached();

    void setWindowSize(int width, int height);
}
