/*
 * Stand-in for GSYVideoPlayer's IjkExo2MediaPlayer, which is not published on Maven Central. It
 * holds only what IjkExo2MediaPlayerExtends needs: the two listener interfaces whose methods that
 * subclass overrides, and a constructor taking a Context.
 */
package tv.danmaku.ijk.media.exo2;

import android.content.Context;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

public class IjkExo2MediaPlayer implements Player.Listener, AnalyticsListener {

    public IjkExo2MediaPlayer(Context context) {
    }
}
