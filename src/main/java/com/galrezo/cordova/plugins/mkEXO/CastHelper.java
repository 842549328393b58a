/*
 * Connects a player screen to Google Cast. The constructor looks up the cast context, session
 * manager and route selector, and a failure there leaves the helper inert instead of throwing. The
 * host activity must call onResume and onPause in pairs so the session listener is registered and
 * removed in step. The listener's callbacks store the current session, retint the cast button and
 * forward connect or disconnect events to the optional Callback. toggleCast either ends the
 * session or opens a route chooser, and loadMedia hands a URL, title, artwork and start position
 * to the remote client only while connected.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.mediarouter.media.MediaRouteSelector;

import com.evdelia.R;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

public class CastHelper {

    /**
     * Receives connection changes from the session listener, and only once a callback has been set
     * with setCallback.
     */
    public interface Callback {
        void onCastConnected();
        void onCastDisconnected();
    }

    /**
     * Lets the host show the unavailable message its own way; when none is given, a short Toast is
     * used instead.
     */
    public interface MessageCallback {
        void showMessage(String msg);
    }

    private static final String TAG = "CastHelper";

    private static final String CAST_UNAVAILABLE = "Cast is not available";

    private final Activity activity;
    private final MessageCallback messageCallback;
    private CastContext castContext;
    private SessionManager sessionManager;
    /**
     * Holds the last session recorded by the listener or by onResume, and null when disconnected;
     * loadMedia and toggleCast check isConnected before relying on it.
     */
    private CastSession currentSession;
    private Callback callback;
    /**
     * Optional. updateButton returns early while it is null, and setCastButton applies the current
     * tint straight away.
     */
    private ImageButton castButton;

    /**
     * Registered in onResume and removed in onPause. Three overrides change state: two record the
     * given session and report a connection, one clears it and reports a disconnection, and the
     * rest do nothing.
     */
    private final SessionManagerListener<CastSession> sessionListener =
            new SessionManagerListener<CastSession>() {
                // Records the session as current, retints the button and reports a connection; the
                // next override repeats the same steps.
                @Override
                public final void onSessionStarted(CastSession session, String sessionId) {
                    currentSession = session;
                    updateButton();
                    if (callback != null) callback.onCastConnected();
                }

                @Override
                public final void onSessionResumed(CastSession session, boolean wasSuspended) {
                    currentSession = session;
                    updateButton();
                    if (callback != null) callback.onCastConnected();
                }

                @Override
                public final void onSessionResuming(CastSession session, String sessionId) {}

                @Override
                public final void onSessionStartFailed(CastSession session, int error) {}

                // Clears the stored session first, so isConnected already reads false when the
                // disconnect callback runs.
                @Override
                public final void onSessionEnded(CastSession session, int reason) {
                    currentSession = null;
                    updateButton();
                    if (callback != null) callback.onCastDisconnected();
                }

                @Override
                public final void onSessionEnding(CastSession session) {}

                @Override
                public final void onSessionResumeFailed(CastSession session, int error) {}

                @Override
                public final void onSessionSuspended(CastSession session, int error) {}

                @Override
                public final void onSessionStarting(CastSession session) {}
            };

    /**
     * Builds a helper whose unavailable message falls back to a Toast.
     */
    public CastHelper(Activity activity) {
        this(activity, null);
    }

    public CastHelper(Activity activity, MessageCallback messageCallback) {
        this.activity = activity;
        this.messageCallback = messageCallback;
        // If a step throws, the fields after it stay null. showRouteChooser needs both castContext
        // and routeSelector, while isAvailable looks only at castContext.
        try {
            castContext = CastContext.getSharedInstance(activity);
            sessionManager = castContext.getSessionManager();
            MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
            builder.addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID));
            routeSelector = builder.build();
        } catch (Exception e) {
            Log.w(TAG, "Cast non disponible : " + e.getMessage());
        }
    }

    /**
     * Set only by the constructor, and null when setup failed before it was built.
     */
    private MediaRouteSelector routeSelector;

    public void setCastButton(ImageButton button) {
        this.castButton = button;
        updateButton();
    }

    /**
     * When setup failed, reports that cast is unavailable, preferring the MessageCallback over a
     * Toast. Otherwise the dialog is posted to the UI thread whichever thread calls toggleCast.
     */
    private void showRouteChooser() {
        if (castContext == null || routeSelector == null) {
            if (messageCallback != null) messageCallback.showMessage(CAST_UNAVAILABLE);
            else Toast.makeText(activity, CAST_UNAVAILABLE, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.runOnUiThread(new CastHelperRunnable(this, 0));
    }

    /**
     * Errors while building or showing the dialog are logged and swallowed, so a failed chooser
     * never propagates to the caller.
     */
    void showChooser() {
        try {
            androidx.mediarouter.app.MediaRouteChooserDialog dialog =
                new androidx.mediarouter.app.MediaRouteChooserDialog(activity);
            dialog.setRouteSelector(routeSelector);
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "showRouteChooser error", e);
        }
    }

    /**
     * Does nothing until a button is set. Otherwise the tint is posted to the UI thread, because
     * session callbacks and onResume call this too.
     */
    private void updateButton() {
        if (castButton == null) return;
        activity.runOnUiThread(new CastHelperRunnable(this, 1));
    }

    /**
     * Uses the accent colour while connected and the normal text colour otherwise, both read with
     * a null theme.
     */
    void applyButtonTint() {
        if (isConnected()) {
            castButton.setColorFilter(activity.getResources().getColor(R.color.av_accent, null));
        } else {
            castButton.setColorFilter(activity.getResources().getColor(R.color.av_text, null));
        }
    }

    public boolean isAvailable() { return castContext != null; }

    /**
     * Needs both a stored session and that session's own isConnected() check to pass, so a non-null session
     * alone does not count as connected.
     */
    public boolean isConnected() {
        return currentSession != null && currentSession.isConnected();
    }

    /**
     * Registers the listener and rereads the current session, so a connection made or lost while
     * paused shows on the button without waiting for a listener call.
     */
    public void onResume() {
        if (sessionManager != null) {
            sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
            currentSession = sessionManager.getCurrentCastSession();
            updateButton();
        }
    }

    /**
     * Removes the listener added in onResume, so the two must be called in pairs.
     */
    public void onPause() {
        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        }
    }

    /**
     * Does nothing unless connected, and logs rather than throws on any failure. Example: title
     * null and imageUrl "null" send an empty title and no artwork, with the content type guessed
     * from the URL.
     */
    public void loadMedia(Uri mediaUri, String title, String imageUrl, long startPositionMs) {
        if (!isConnected()) return;
        try {
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            // A null title is sent as an empty string.
            String mediaTitle = title != null ? title : "";
            metadata.putString(MediaMetadata.KEY_TITLE, mediaTitle);
            // Skips artwork when the URL is null, empty or the literal text null.
            if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null")) {
                Uri imageUri = Uri.parse(imageUrl);
                WebImage webImage = new WebImage(imageUri, 0, 0);
                metadata.addImage(webImage);
            }

            String url = mediaUri.toString();
            String contentType = guessContentType(url);

            com.google.android.gms.cast.MediaInfo mediaInfo =
                new com.google.android.gms.cast.MediaInfo.Builder(url)
                    .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType(contentType)
                    .setMetadata(metadata)
                    .build();

            // With no remote client the request is dropped without any message.
            RemoteMediaClient client = currentSession.getRemoteMediaClient();
            if (client != null) {
                // Playback on the receiver starts at startPositionMs, with autoplay set to true.
                MediaLoadRequestData request = new MediaLoadRequestData.Builder()
                    .setMediaInfo(mediaInfo)
                    .setAutoplay(true)
                    .setCurrentTime(startPositionMs)
                    .build();
                client.load(request);
            }
        } catch (Exception e) {
            Log.e(TAG, "loadMedia error", e);
        }
    }

    private String guessContentType(String url) {
        if (url == null) return "video/mp4";
        String lower = url.toLowerCase();
        if (lower.contains(".m3u8")) return "application/x-mpegurl";
        if (lower.contains(".mpd")) return "application/dash+xml";
        // Only a path that ends in .ts (before any query or fragment) is a transport stream.
        if (lower.matches(".*\\.ts([?#].*)?")) return "video/mp2t";
        return "video/mp4";
    }

    /**
     * Ends the session when connected; otherwise opens the chooser or reports that cast is
     * unavailable.
     */
    public void toggleCast() {
        if (isConnected()) {
            stopCasting();
        } else {
            showRouteChooser();
        }
    }

    /**
     * Does nothing when the session manager was never obtained.
     */
    public void stopCasting() {
        if (sessionManager != null) {
            sessionManager.endCurrentSession(true);
        }
    }

    /**
     * May be null; every listener call site checks for null before notifying.
     */
    public void setCallback(Callback cb) { this.callback = cb; }
}
