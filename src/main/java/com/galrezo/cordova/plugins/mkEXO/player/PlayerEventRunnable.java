/*
 * Runs one of twelve deferred jobs that each pair a target with a value. Both are typed Object and
 * are cast in run() according to action, so every code needs its matching types. The cases cover
 * MPV surface attachment, Media3 listener events, VLC subtitle surfaces and error reporting, and
 * MPV prepare and release. The default case frees a VLC MediaPlayer and LibVLC pair.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.view.Surface;
import android.view.SurfaceView;

import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.ui.SubtitleView;

import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

import zechs.mpv.MPVLib;

/**
 * Runnable carrying a target and a value, used by MPVPlayer, Media3Player
 * and VLCPlayer. The work done is selected by {@code action}.
 */
public final class PlayerEventRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final Object value;

    public PlayerEventRunnable(final Object target, final int action, final Object value) {
        this.action = action;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                final MPVPlayer player = (MPVPlayer) target;
                // Nothing in this case runs once the player is released.
                if (!player.released) {
                    // The order is fixed: the player is prepared, the surface is attached and
                    // marked as attached, the video output and fit mode are set, and only then is
                    // any queued URL loaded.
                    player.ensurePrepared();
                    MPVLib.attachSurface((Surface) value);
                    player.surfaceAttached = true;
                    MPVLib.setPropertyString("vo", "gpu-next");
                    player.applyFitModeInternal();
                    // A URL queued while no surface was attached is played now. It is copied into
                    // the command and cleared before loading, so it loads only once, and buffering
                    // is reported before the load command is sent.
                    if (player.pendingUrl != null) {
                        final String[] cmd = {"loadfile", player.pendingUrl, "replace"};
                        player.pendingUrl = null;
                        player.setBuffering(true);
                        MPVLib.command(cmd);
                    }
                }
                break;
            }
            case 1: {
                final IVideoPlayer.Callback cb = ((Media3Player) target).callback;
                final VideoSize vs = (VideoSize) value;
                // Requires a callback to be set. The width and height are taken directly from the
                // Media3 VideoSize.
                cb.onVideoSizeChanged(vs.width, vs.height);
                break;
            }
            case 2: {
                final Media3Player player = (Media3Player) target;
                // The error message is dropped when no callback is registered.
                if (player.callback != null) {
                    player.callback.onError((String) value);
                }
                break;
            }
            case 3: {
                final VLCPlayer player = (VLCPlayer) target;
                player.attachSubtitleSurfaceToVlc((SurfaceView) value);
                break;
            }
            case 4: {
                // Target is the display text; an empty text clears the SubtitleView's cues.
                final String display = (String) target;
                ((SubtitleView) value).setCues(display.isEmpty() ? Collections.emptyList()
                        : Collections.singletonList(new Cue.Builder().setText(display).build()));
                break;
            }
            case 5: {
                final PlaybackInfo info = (PlaybackInfo) value;
                final IVideoPlayer.Callback cb = ((MPVPlayer) target).callback;
                if (cb != null) cb.onPrepared(info);
                break;
            }
            case 6: {
                final CountDownLatch latch = (CountDownLatch) value;
                ((MPVPlayer) target).runRelease(latch);
                break;
            }
            case 7: {
                final IVideoPlayer.Callback cb = ((Media3Player) target).callback;
                if (cb != null) cb.onError((String) value);
                break;
            }
            case 8: {
                final PlaybackInfo info = (PlaybackInfo) value;
                final IVideoPlayer.Callback cb = ((Media3Player) target).callback;
                if (cb != null) cb.onPrepared(info);
                break;
            }
            case 9:
                ((VLCPlayer) target).setSubtitleSurfaceBody((SurfaceView) value);
                break;
            case 10: {
                final Throwable t = (Throwable) value;
                ((VLCPlayer) target).callback.onError("VLC: " + t.getMessage());
                break;
            }
            default:
                // The default case expects target to be a VLC MediaPlayer and value to be its
                // LibVLC, which are released together.
                VLCPlayer.releaseNative((MediaPlayer) target, (LibVLC) value);
        }
    }
}
