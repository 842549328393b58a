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
import androidx.media3.ui.SubtitleView;

import com.galrezo.cordova.plugins.mkEXO.player.model.PlaybackInfo;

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
                final MPVPlayer player = ((MPVPlayer.SurfaceCallback) target).player;
                // Nothing in this case runs once the player is released.
                if (!MPVPlayer.isReleased(player)) {
                    // The order is fixed: the player is prepared, the surface is attached and
                    // marked as attached, the video output and fit mode are set, and only then is
                    // any queued URL loaded.
                    MPVPlayer.forwardEnsurePrepared(player);
                    MPVLib.attachSurface((Surface) value);
                    MPVPlayer.setSurfaceAttached(player, true);
                    MPVLib.setPropertyString("vo", "gpu-next");
                    MPVPlayer.runApplyFitMode(player);
                    // A URL queued while no surface was attached is played now. It is copied into
                    // the command and cleared before loading, so it loads only once, and buffering
                    // is reported before the load command is sent.
                    if (MPVPlayer.getPendingUrl(player) != null) {
                        final String[] cmd = {"loadfile", MPVPlayer.getPendingUrl(player), "replace"};
                        MPVPlayer.clearPendingUrl(player);
                        MPVPlayer.forwardSetBuffering(player, true);
                        MPVLib.command(cmd);
                    }
                }
                break;
            }
            case 1: {
                final IVideoPlayer.Callback cb = Media3Player.getCallback(((Media3Player.PlayerListener) target).player);
                final VideoSize vs = (VideoSize) value;
                // Requires a callback to be set. The width and height are taken directly from the
                // Media3 VideoSize.
                cb.onVideoSizeChanged(vs.width, vs.height);
                break;
            }
            case 2: {
                final Media3Player player = ((Media3Player.PlayerListener) target).player;
                // The error message is dropped when no callback is registered.
                if (Media3Player.getCallback(player) != null) {
                    Media3Player.getCallback(player).onError((String) value);
                }
                break;
            }
            case 3: {
                final VLCPlayer player = ((VLCPlayer.SubtitleSurfaceCallback) target).player;
                VLCPlayer.attachSubtitleSurfaceStatic(player, (SurfaceView) value);
                break;
            }
            case 4:
                MPVPlayer.applySubtitleOverlay((String) target, (SubtitleView) value);
                break;
            case 5: {
                final PlaybackInfo info = (PlaybackInfo) value;
                MPVPlayer.runNotifyPrepared((MPVPlayer) target, info);
                break;
            }
            case 6: {
                final CountDownLatch latch = (CountDownLatch) value;
                MPVPlayer.runRelease((MPVPlayer) target, latch);
                break;
            }
            case 7:
                Media3Player.invokeOnError((Media3Player) target, (String) value);
                break;
            case 8: {
                final PlaybackInfo info = (PlaybackInfo) value;
                Media3Player.invokeOnPrepared((Media3Player) target, info);
                break;
            }
            case 9:
                VLCPlayer.setSubtitleSurfaceInline((VLCPlayer) target, (SurfaceView) value);
                break;
            case 10: {
                final Throwable t = (Throwable) value;
                VLCPlayer.reportSetMediaError((VLCPlayer) target, t);
                break;
            }
            default:
                // The default case expects target to be a VLC MediaPlayer and value to be its
                // LibVLC, which are released together.
                VLCPlayer.releaseHandles((MediaPlayer) target, (LibVLC) value);
        }
    }
}
