/*
 * Stand-in for libVLC's MediaPlayer that decodes nothing: no audio or video is produced. It keeps
 * a playback clock and reports the events a player would (Opening, Playing, LengthChanged, then
 * TimeChanged/PositionChanged ticks, Paused, Stopped, EndReached, EncounteredError) to the
 * registered listener, from its own event thread. For http(s) media it checks with one HTTP
 * request that the server answers 2xx before reporting Playing; otherwise it reports an error.
 */
package org.videolan.libvlc;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MediaPlayer {

    /** A player event; the type values are those of the public libvlc_events.h enumeration. */
    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int LengthChanged = 0x111;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;

        public final int type;
        /** Time in ms for TimeChanged, length in ms for LengthChanged. */
        private final long longValue;
        /** Percentage for Buffering, 0..1 fraction for PositionChanged. */
        private final float floatValue;

        Event(int type, long longValue, float floatValue) {
            this.type = type;
            this.longValue = longValue;
            this.floatValue = floatValue;
        }

        public float getBuffering() {
            return type == Buffering ? floatValue : 0f;
        }

        public long getLengthChanged() {
            return type == LengthChanged ? longValue : 0L;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** An audio or subtitle track entry; id -1 stands for "disabled". */
    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private enum State { IDLE, OPENING, PLAYING, PAUSED, STOPPED, ENDED, ERROR }

    private static final String TAG = "LibVLCStandIn";
    private static final long TICK_MS = 250L;
    private static final int PROBE_TIMEOUT_MS = 5000;
    private static final TrackDescription[] NO_TRACKS = new TrackDescription[0];

    private final Object lock = new Object();
    private final LibVLC libVLC;
    private final Vout vout = new Vout();
    /** Single thread: every event is delivered from here, in the order it was queued. */
    private final ScheduledExecutorService events =
            Executors.newSingleThreadScheduledExecutor(MediaPlayer::newEventThread);
    private volatile EventListener listener;
    private volatile boolean released;

    // Everything below is guarded by lock.
    private Media media;
    private State state = State.IDLE;
    /** Bumped by each start from scratch, stop, setMedia and release; stale probes compare it. */
    private long session;
    /** Media time in ms at runningSinceNanos. */
    private long baseTimeMs;
    private long runningSinceNanos;
    private float rate = 1f;
    /** Nothing is demuxed, so the length stays 0 (unknown); EndReached needs a positive length. */
    private long lengthMs;
    private ScheduledFuture<?> ticker;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private String aspectRatio;
    private float scale;

    public MediaPlayer(LibVLC libVLC) {
        if (libVLC == null || libVLC.releasedInternal()) {
            throw new IllegalStateException("LibVLC is released");
        }
        this.libVLC = libVLC;
    }

    private static Thread newEventThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "libvlc-standin-events");
        thread.setDaemon(true);
        return thread;
    }

    /** Null stops delivery; events already queued are dropped when they come up. */
    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /** Takes its own reference on the media; the previous media, if any, is given up silently. */
    public void setMedia(IMedia newMedia) {
        Media next;
        if (newMedia == null) {
            next = null;
        } else if (newMedia instanceof Media) {
            next = (Media) newMedia;
        } else {
            throw new IllegalArgumentException("unsupported IMedia: " + newMedia.getClass());
        }
        Media previous;
        synchronized (lock) {
            checkNotReleased();
            if (next == media) return;
            if (next != null && !next.retainInternal()) {
                throw new IllegalStateException("Media is released");
            }
            resetLocked(State.IDLE);
            lengthMs = 0L;
            audioTrack = -1;
            spuTrack = -1;
            previous = media;
            media = next;
        }
        if (previous != null) previous.release();
    }

    /** Returns the current media with one more reference the caller must release, or null. */
    public IMedia getMedia() {
        synchronized (lock) {
            if (media == null || !media.retainInternal()) return null;
            return media;
        }
    }

    /**
     * From idle, stopped, ended or error: starts a new session (Opening, then Playing and
     * LengthChanged, or EncounteredError after a failed http probe). From paused: resumes with
     * Playing. Does nothing without media or while already opening or playing.
     */
    public void play() {
        long token;
        String url;
        String userAgent;
        synchronized (lock) {
            checkNotReleased();
            if (media == null) return;
            switch (state) {
                case OPENING:
                case PLAYING:
                    return;
                case PAUSED:
                    state = State.PLAYING;
                    runningSinceNanos = System.nanoTime();
                    post(new Event(Event.Playing, 0L, 0f));
                    startTickerLocked();
                    return;
                default:
                    break;
            }
            token = ++session;
            baseTimeMs = 0L;
            state = State.OPENING;
            post(new Event(Event.Opening, 0L, 0f));
            url = media.locationInternal();
            if (!isHttp(url)) {
                // Nothing to check without a network probe: the "decoding" starts at once.
                becomePlayingLocked();
                return;
            }
            userAgent = media.optionValueInternal(":http-user-agent=");
        }
        Thread probe = new Thread(() -> finishOpening(token, probe(url, userAgent)),
                "libvlc-standin-probe");
        probe.setDaemon(true);
        probe.start();
    }

    /** Freezes the clock and reports Paused; only acts while playing. */
    public void pause() {
        synchronized (lock) {
            if (released || state != State.PLAYING) return;
            baseTimeMs = currentTimeLocked();
            state = State.PAUSED;
            cancelTickerLocked();
            post(new Event(Event.Paused, 0L, 0f));
        }
    }

    /** Ends the session and reports Stopped; does nothing when idle or already stopped. */
    public void stop() {
        synchronized (lock) {
            if (released || state == State.IDLE || state == State.STOPPED) return;
            resetLocked(State.STOPPED);
            post(new Event(Event.Stopped, 0L, 0f));
        }
    }

    /** Stops the clock and the event thread and gives up the media; idempotent. */
    public void release() {
        Media previous;
        synchronized (lock) {
            if (released) return;
            released = true;
            resetLocked(State.IDLE);
            previous = media;
            media = null;
        }
        vout.detachViews();
        events.shutdownNow();
        if (previous != null) previous.release();
    }

    /** Media time in ms, or -1 when no session is running (idle, stopped, error). */
    public long getTime() {
        synchronized (lock) {
            switch (state) {
                case OPENING:
                case PLAYING:
                case PAUSED:
                case ENDED:
                    return currentTimeLocked();
                default:
                    return -1L;
            }
        }
    }

    /** Moves the clock while opening, playing or paused; clamped to 0 and to a known length. */
    public void setTime(long timeMs) {
        synchronized (lock) {
            if (state != State.OPENING && state != State.PLAYING && state != State.PAUSED) return;
            long t = Math.max(0L, timeMs);
            if (lengthMs > 0L) t = Math.min(t, lengthMs);
            baseTimeMs = t;
            runningSinceNanos = System.nanoTime();
        }
    }

    /** -1 without media, else the known length in ms (0 while unknown, which is always here). */
    public long getLength() {
        synchronized (lock) {
            return media == null ? -1L : lengthMs;
        }
    }

    /** Scales how fast the clock advances; non-positive or NaN rates are ignored. */
    public void setRate(float newRate) {
        if (!(newRate > 0f)) return;
        synchronized (lock) {
            baseTimeMs = currentTimeLocked();
            runningSinceNanos = System.nanoTime();
            rate = newRate;
        }
    }

    /** Nothing is demuxed, so there are no audio tracks. */
    public TrackDescription[] getAudioTracks() {
        return NO_TRACKS.clone();
    }

    /** Nothing is demuxed, so there are no subtitle tracks. */
    public TrackDescription[] getSpuTracks() {
        return NO_TRACKS.clone();
    }

    public int getAudioTrack() {
        synchronized (lock) {
            return audioTrack;
        }
    }

    public int getSpuTrack() {
        synchronized (lock) {
            return spuTrack;
        }
    }

    /** Only -1 (disable) succeeds, since no track exists. */
    public boolean setAudioTrack(int index) {
        if (index != -1) return false;
        synchronized (lock) {
            audioTrack = -1;
        }
        return true;
    }

    /** Only -1 (disable) succeeds, since no track exists. */
    public boolean setSpuTrack(int index) {
        if (index != -1) return false;
        synchronized (lock) {
            spuTrack = -1;
        }
        return true;
    }

    /** No video track is ever decoded. */
    public IMedia.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    /** Only recorded; null means the source aspect. */
    public void setAspectRatio(String aspect) {
        synchronized (lock) {
            aspectRatio = aspect;
        }
    }

    /** Only recorded; 0 means fit automatically. */
    public void setScale(float factor) {
        synchronized (lock) {
            scale = factor;
        }
    }

    // ----- internals --------------------------------------------------------------------------

    private void checkNotReleased() {
        if (released) throw new IllegalStateException("MediaPlayer is released");
    }

    /** Ends any session: stale probes are ignored, the clock stops and returns to 0. */
    private void resetLocked(State next) {
        session++;
        cancelTickerLocked();
        baseTimeMs = 0L;
        state = next;
    }

    private void becomePlayingLocked() {
        state = State.PLAYING;
        runningSinceNanos = System.nanoTime();
        post(new Event(Event.Playing, 0L, 0f));
        post(new Event(Event.LengthChanged, lengthMs, 0f));
        startTickerLocked();
    }

    /** Called from the probe thread; ignored if the session was stopped or replaced meanwhile. */
    private void finishOpening(long token, boolean reachable) {
        synchronized (lock) {
            if (released || token != session || state != State.OPENING) return;
            if (reachable) {
                becomePlayingLocked();
            } else {
                cancelTickerLocked();
                state = State.ERROR;
                post(new Event(Event.EncounteredError, 0L, 0f));
            }
        }
    }

    private long currentTimeLocked() {
        long t = baseTimeMs;
        if (state == State.PLAYING) {
            long elapsedMs = (System.nanoTime() - runningSinceNanos) / 1_000_000L;
            t += (long) (elapsedMs * (double) rate);
        }
        if (lengthMs > 0L && t > lengthMs) t = lengthMs;
        return t;
    }

    private void startTickerLocked() {
        if (ticker != null) return;
        try {
            ticker = events.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // Released: no more events.
        }
    }

    private void cancelTickerLocked() {
        if (ticker != null) {
            ticker.cancel(false);
            ticker = null;
        }
    }

    /** Runs on the event thread; reports time and position, and EndReached at a known end. */
    private void tick() {
        Event time;
        Event position;
        Event end = null;
        synchronized (lock) {
            if (released || state != State.PLAYING) return;
            long t = currentTimeLocked();
            if (lengthMs > 0L && t >= lengthMs) {
                t = lengthMs;
                baseTimeMs = lengthMs;
                state = State.ENDED;
                cancelTickerLocked();
                end = new Event(Event.EndReached, 0L, 0f);
            }
            time = new Event(Event.TimeChanged, t, 0f);
            position = new Event(Event.PositionChanged, 0L,
                    lengthMs > 0L ? (float) t / lengthMs : 0f);
        }
        deliver(time);
        deliver(position);
        if (end != null) deliver(end);
    }

    /** Queues the event on the event thread, behind the ones queued before it. */
    private void post(Event event) {
        try {
            events.execute(() -> deliver(event));
        } catch (RejectedExecutionException ignored) {
            // Released: no more events.
        }
    }

    private void deliver(Event event) {
        EventListener current = listener;
        if (current == null || released) return;
        try {
            current.onEvent(event);
        } catch (RuntimeException e) {
            Log.w(TAG, "event listener failed", e);
        }
    }

    private static boolean isHttp(String location) {
        if (location == null) return false;
        String lower = location.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** HEAD (or GET when HEAD is refused) on the URL; true only for a 2xx answer. */
    private static boolean probe(String location, String userAgent) {
        try {
            int code = request(location, "HEAD", userAgent);
            if (code == HttpURLConnection.HTTP_BAD_METHOD
                    || code == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
                code = request(location, "GET", userAgent);
            }
            return code >= 200 && code < 300;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static int request(String location, String method, String userAgent)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(PROBE_TIMEOUT_MS);
            connection.setReadTimeout(PROBE_TIMEOUT_MS);
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /** Records surfaces, attachment and window size; never draws and never reports a layout. */
    private static final class Vout implements IVLCVout {
        private Surface videoSurface;
        private SurfaceHolder videoHolder;
        private Surface subtitlesSurface;
        private SurfaceHolder subtitlesHolder;
        private OnNewVideoLayoutListener layoutListener;
        private boolean attached;
        private int windowWidth = -1;
        private int windowHeight = -1;

        @Override
        public synchronized void setVideoSurface(Surface surface, SurfaceHolder holder) {
            videoSurface = surface;
            videoHolder = holder;
        }

        @Override
        public synchronized void setSubtitlesSurface(Surface surface, SurfaceHolder holder) {
            subtitlesSurface = surface;
            subtitlesHolder = holder;
        }

        @Override
        public synchronized void attachViews(OnNewVideoLayoutListener listener) {
            if (videoSurface == null) {
                throw new IllegalStateException("a video surface must be set before attachViews");
            }
            layoutListener = listener;
            attached = true;
        }

        /** Forgets the surfaces too; they must be set again before the next attach. */
        @Override
        public synchronized void detachViews() {
            attached = false;
            layoutListener = null;
            videoSurface = null;
            videoHolder = null;
            subtitlesSurface = null;
            subtitlesHolder = null;
        }

        @Override
        public synchronized boolean areViewsAttached() {
            return attached;
        }

        @Override
        public synchronized void setWindowSize(int width, int height) {
            windowWidth = width;
            windowHeight = height;
        }
    }
}
