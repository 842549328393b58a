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
                public final void h(CastSession session, String sessionId) {
                    currentSession = session;
                    updateButton();
                    if (callback != null) callback.onCastConnected();
                }

                @Override
                public final void k(CastSession session, boolean wasSuspended) {
                    currentSession = session;
                    updateButton();
                    if (callback != null) callback.onCastConnected();
                }

                @Override
                public final void e(CastSession session, String sessionId) {}

                @Override
                public final void j(CastSession session, int error) {}

                // Clears the stored session first, so isConnected already reads false when the
                // disconnect callback runs.
                @Override
                public final void f(CastSession session, int reason) {
                    currentSession = null;
                    updateButton();
                    if (callback != null) callback.onCastDisconnected();
                }

                @Override
                public final void o(CastSession session) {}

                @Override
                public final void d(CastSession session, int error) {}

                @Override
                public final void m(CastSession session, int error) {}

                @Override
                public final void n(CastSession session) {}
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
            castContext = CastContext.d(activity);
            sessionManager = castContext.c();
            MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
            builder.b(CastMediaControlIntent.a("CC1AD845"));
            routeSelector = builder.c();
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
        activity.runOnUiThread(this::showChooser);
    }

    /**
     * Errors while building or showing the dialog are logged and swallowed, so a failed chooser
     * never propagates to the caller.
     */
    private void showChooser() {
        try {
            androidx.mediarouter.app.MediaRouteChooserDialog dialog =
                new androidx.mediarouter.app.MediaRouteChooserDialog(activity);
            dialog.i(routeSelector);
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
        activity.runOnUiThread(this::applyButtonTint);
    }

    /**
     * Uses the accent colour while connected and the normal text colour otherwise, both read with
     * a null theme.
     */
    private void applyButtonTint() {
        if (isConnected()) {
            castButton.setColorFilter(activity.getResources().getColor(R.color.av_accent, null));
        } else {
            castButton.setColorFilter(activity.getResources().getColor(R.color.av_text, null));
        }
    }

    public boolean isAvailable() { return castContext != null; }

    /**
     * Needs both a stored session and that session's own c() check to pass, so a non-null session
     * alone does not count as connected.
     */
    public boolean isConnected() {
        return currentSession != null && currentSession.c();
    }

    /**
     * Registers the listener and rereads the current session, so a connection made or lost while
     * paused shows on the button without waiting for a listener call.
     */
    public void onResume() {
        if (sessionManager != null) {
            sessionManager.a(sessionListener);
            currentSession = sessionManager.c();
            updateButton();
        }
    }

    /**
     * Removes the listener added in onResume, so the two must be called in pairs.
     */
    public void onPause() {
        if (sessionManager != null) {
            sessionManager.e(sessionListener);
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
            MediaMetadata metadata = new MediaMetadata(1);
            // A null title is sent as an empty string.
            String mediaTitle = title != null ? title : "";
            MediaMetadata.y(1, "com.google.android.gms.cast.metadata.TITLE");
            metadata.i.putString("com.google.android.gms.cast.metadata.TITLE", mediaTitle);
            // Skips artwork when the URL is null, empty or the literal text null.
            if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null")) {
                android.net.Uri imageUri = android.net.Uri.parse(imageUrl);
                WebImage webImage = new WebImage(imageUri, 0, 0);
                metadata.h.add(webImage);
            }

            String url = mediaUri.toString();
            String contentType = guessContentType(url);

            // The builder only holds values. They are read back out and passed to the MediaInfo
            // constructor, together with fixed values for the remaining arguments.
            com.google.android.gms.cast.MediaInfo.Builder infoBuilder =
                new com.google.android.gms.cast.MediaInfo.Builder();
            infoBuilder.a = url;
            infoBuilder.b = 1;
            infoBuilder.c = contentType;
            infoBuilder.d = metadata;

            long durationMs = com.google.android.gms.cast.MediaInfo.z;
            int streamType = infoBuilder.b;
            String contentTypeFinal = infoBuilder.c;
            com.google.android.gms.cast.MediaMetadata metadataFinal = infoBuilder.d;
            String contentId = infoBuilder.a;

            com.google.android.gms.cast.MediaInfo mediaInfo = new com.google.android.gms.cast.MediaInfo(
                contentId,
                streamType,
                contentTypeFinal,
                metadataFinal,
                -1L,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                -1L,
                null,
                null,
                null,
                null
            );

            // With no remote client the request is dropped without any message.
            RemoteMediaClient client = currentSession.j();
            if (client != null) {
                MediaLoadRequestData.Builder requestBuilder = new MediaLoadRequestData.Builder();
                requestBuilder.a = mediaInfo;
                // Playback on the receiver starts at startPositionMs, with autoplay set to true.
                requestBuilder.c = startPositionMs;
                Boolean autoplay = true;
                Object requestDefault = MediaLoadRequestData.u;
                MediaLoadRequestData request = new MediaLoadRequestData(
                    requestBuilder.a,
                    requestBuilder.b,
                    autoplay,
                    requestBuilder.c,
                    requestBuilder.d,
                    requestBuilder.e,
                    requestBuilder.f,
                    null,
                    null,
                    null,
                    null,
                    0L
                );
                client.p(request);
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
        if (lower.contains(".ts")) return "video/mp2t";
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
            sessionManager.b(true);
        }
    }

    /**
     * May be null; every listener call site checks for null before notifying.
     */
    public void setCallback(Callback cb) { this.callback = cb; }
}
