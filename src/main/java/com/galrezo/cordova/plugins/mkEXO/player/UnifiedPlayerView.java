/*
 * Builds a black FrameLayout that stacks three children, all created once in the constructor and
 * exposed through getters so player code can render into them: a video surface, a translucent
 * SurfaceView for VLC subtitles, and a Media3 SubtitleView. Layout runs in two passes. FrameLayout
 * first places every child, then the override re-centres the video surface by its measured size
 * and gives the VLC subtitle surface exactly the same rectangle, so subtitles drawn there line up
 * with the picture. The Media3 SubtitleView keeps the full-frame placement FrameLayout gave it.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.SubtitleView;

import java.util.Collections;

/**
 * Single view that hosts the video surface and the subtitle layers.
 *
 * Layout order (painted bottom → top):
 *  1. BaseVideoSurfaceView — video frames rendered here
 *  2. vlcSubtitleSurface   — transparent SurfaceView for VLC subtitles, starts GONE
 *  3. SubtitleView (Media3) — starts with no cues
 */
public class UnifiedPlayerView extends FrameLayout {

    private final BaseVideoSurfaceView surfaceView;
    private final SubtitleView subtitleView;
    private final SurfaceView vlcSubtitleSurface;

    public UnifiedPlayerView(@NonNull Context context) {
        this(context, null);
    }

    public UnifiedPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Opaque black, so any area the centred video does not cover shows as black bars.
        setBackgroundColor(Color.BLACK);

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        params.gravity = Gravity.CENTER;

        surfaceView = new BaseVideoSurfaceView(context);
        addView(surfaceView, params);

        LayoutParams overlayParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );

        // Transparent overlay on top of the video for VLC subtitles.
        vlcSubtitleSurface = new SurfaceView(context);
        // The translucent pixel format lets the video show through wherever no subtitle is drawn.
        vlcSubtitleSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        vlcSubtitleSurface.setZOrderMediaOverlay(true); // composited above sibling SurfaceViews
        // Hidden at first and not drawn until player code makes it visible.
        vlcSubtitleSurface.setVisibility(View.GONE);
        addView(vlcSubtitleSurface, overlayParams);

        // Media3 subtitle view, starts with no cues.
        subtitleView = new SubtitleView(context, null);
        subtitleView.setCues(Collections.emptyList());
        addView(subtitleView, overlayParams);
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }

    public BaseVideoSurfaceView getVideoSurfaceView() {
        return surfaceView;
    }

    /** Transparent surface above the video for VLC subtitles. */
    public SurfaceView getVlcSubtitleSurface() {
        return vlcSubtitleSurface;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int containerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int containerHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        int width = surfaceView.getMeasuredWidth();
        int height = surfaceView.getMeasuredHeight();
        // Centres the child inside the padded area. For example, with a container 1080 wide and a
        // measured width of 960, childLeft = 0 + (1080 - 960) / 2 = 60. A child wider than the
        // container gets a negative offset and overflows evenly on both sides.
        int childLeft = getPaddingLeft() + (containerWidth - width) / 2;
        int childTop = getPaddingTop() + (containerHeight - height) / 2;

        // Uses the sizes from the last measure pass, so this placement is only meaningful after
        // measurement has run.
        surfaceView.layout(childLeft, childTop, childLeft + width, childTop + height);
        // vlcSubtitleSurface mirrors the centred video area.
        vlcSubtitleSurface.layout(childLeft, childTop, childLeft + width, childTop + height);
    }
}
