/*
 * Stand-in for mpv-android's JNI bridge (zechs.mpv.MPVLib), which is not published on any
 * registry. It decodes nothing and renders nothing: it only keeps the bookkeeping a libmpv
 * instance would (options and properties in memory, observed properties, observers, a playback
 * clock) and sends the events and property changes mpv would send, from its own event thread.
 * Only the members the app calls are provided.
 */
package zechs.mpv;

import android.content.Context;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps an in-memory imitation of an mpv player: options and properties sit in maps, and a clock
 * anchored on System.nanoTime supplies time-pos, while loadfile, stop and seek update both.
 * Changes to observed properties and events become observer calls built under one lock. They are
 * collected in a list and handed as one batch to a single daemon thread, so observers run in order
 * and never while the lock is held. create must come before init, and destroy queues the shutdown
 * event and then drops all state. While the clock runs, a watched time-pos is also reported every
 * 250 ms.
 */
public final class MPVLib {

    /** Receives property changes (one overload per observed format) and events. */
    public interface EventObserver {
        /** The property changed but has no value (unavailable, or observed with format 0). */
        void eventProperty(String property);
        void eventProperty(String property, long value);
        void eventProperty(String property, boolean value);
        void eventProperty(String property, String value);
        void eventProperty(String property, double value);
        void event(int eventId);
    }

    /** Receives log lines. */
    public interface LogObserver {
        void logMessage(String prefix, int level, String text);
    }

    // Observed-property formats.
    private static final int FORMAT_NONE = 0;
    private static final int FORMAT_STRING = 1;
    private static final int FORMAT_FLAG = 3;
    private static final int FORMAT_INT64 = 4;
    private static final int FORMAT_DOUBLE = 5;

    // Event ids, numbered as libmpv's mpv_event_id.
    private static final int EVENT_SHUTDOWN = 1;
    private static final int EVENT_START_FILE = 6;
    private static final int EVENT_END_FILE = 7;
    private static final int EVENT_FILE_LOADED = 8;
    private static final int EVENT_PLAYBACK_RESTART = 21;

    private static final int LOG_LEVEL_INFO = 40;
    private static final long CLOCK_PERIOD_MS = 250L;

    private static final String TIME_POS = "time-pos";
    private static final String PAUSE = "pause";

    private static final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private static final List<LogObserver> logObservers = new CopyOnWriteArrayList<>();

    /** Guards every field below. Observers are never called while it is held. */
    private static final Object lock = new Object();

    private static final Map<String, String> options = new HashMap<>();
    private static final Map<String, Object> properties = new HashMap<>();
    private static final Map<String, Integer> observed = new LinkedHashMap<>();

    /** Delivers every event and runs the clock; a single thread, so delivery order is kept. */
    private static ScheduledThreadPoolExecutor eventThread;
    private static boolean created;
    private static boolean initialized;
    private static Surface surface;

    /** URL of the loaded file, or null when idle. */
    private static String loadedPath;
    /** Playback clock: position at the anchor, when the anchor was taken, and whether it runs. */
    private static double anchorPos;
    private static long anchorNanos;
    private static boolean clockRunning;

    private MPVLib() {}

    /** The stand-in is always there. */
    public static boolean estDisponible() {
        return true;
    }

    public static void create(Context context) {
        synchronized (lock) {
            if (created) return;
            created = true;
            initialized = false;
            options.clear();
            properties.clear();
            observed.clear();
            loadedPath = null;
            clockRunning = false;
            anchorPos = 0.0;
            surface = null;
            ScheduledThreadPoolExecutor ex = new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(r, "mpv-standin-event");
                t.setDaemon(true);
                return t;
            });
            ex.setRemoveOnCancelPolicy(true);
            eventThread = ex;
            ex.scheduleAtFixedRate(MPVLib::clockTick, CLOCK_PERIOD_MS, CLOCK_PERIOD_MS,
                    TimeUnit.MILLISECONDS);
        }
    }

    public static void init() {
        List<Runnable> out = new ArrayList<>();
        synchronized (lock) {
            if (!created || initialized) return;
            initialized = true;
            // What an idle player reports right after init.
            if (!properties.containsKey(PAUSE)) setLocked(PAUSE, Boolean.FALSE, out);
            setLocked("track-list/count", 0L, out);
            setLocked("paused-for-cache", Boolean.FALSE, out);
            setLocked("seeking", Boolean.FALSE, out);
            deliverLocked(out);
        }
    }

    /** Sends shutdown, stops the clock and forgets the instance; it never waits for the thread. */
    public static void destroy() {
        synchronized (lock) {
            if (!created) return;
            ScheduledThreadPoolExecutor ex = eventThread;
            List<Runnable> out = new ArrayList<>();
            out.add(() -> { for (EventObserver o : observers) o.event(EVENT_SHUTDOWN); });
            deliverLocked(out);
            // Periodic clock task is cancelled; the queued shutdown event still runs.
            ex.shutdown();
            eventThread = null;
            created = false;
            initialized = false;
            loadedPath = null;
            clockRunning = false;
            surface = null;
            options.clear();
            properties.clear();
            observed.clear();
        }
    }

    public static void attachSurface(Surface s) {
        synchronized (lock) {
            surface = s;
        }
    }

    public static void detachSurface() {
        synchronized (lock) {
            surface = null;
        }
    }

    public static void command(String[] cmd) {
        if (cmd == null || cmd.length == 0) return;
        List<Runnable> out = new ArrayList<>();
        synchronized (lock) {
            switch (cmd[0]) {
                case "loadfile":
                    // Only cmd[1] is read, and any further argument such as the append flag is
                    // ignored, so each loadfile here replaces the current file; in mpv, append
                    // adds the file to the playlist instead.
                    if (cmd.length > 1) loadfileLocked(cmd[1], out);
                    break;
                case "stop":
                    stopLocked(out);
                    break;
                case "seek":
                    if (cmd.length > 1) seekLocked(cmd[1], cmd.length > 2 ? cmd[2] : "relative", out);
                    break;
                // Commands other than loadfile, stop and seek do nothing in this stub, while mpv
                // carries out its full command set.
                default:
                    break;
            }
            deliverLocked(out);
        }
    }

    public static void setOptionString(String name, String value) {
        List<Runnable> out = new ArrayList<>();
        synchronized (lock) {
            options.put(name, value);
            // Options are readable as properties too.
            setLocked(name, value, out);
            deliverLocked(out);
        }
    }

    public static void setPropertyString(String name, String value) {
        setProperty(name, value);
    }

    public static void setPropertyBoolean(String name, boolean value) {
        setProperty(name, value);
    }

    public static void setPropertyDouble(String name, double value) {
        setProperty(name, value);
    }

    public static Integer getPropertyInt(String name) {
        Object v = get(name);
        Long l = toLong(v);
        return l == null ? null : (int) (long) l;
    }

    public static Double getPropertyDouble(String name) {
        return toDouble(get(name));
    }

    public static String getPropertyString(String name) {
        return toStr(get(name));
    }

    /** Watches a property; like mpv, the current value is reported once straight away. */
    public static void observeProperty(String name, int format) {
        List<Runnable> out = new ArrayList<>();
        synchronized (lock) {
            observed.put(name, format);
            out.add(notification(name, format, currentLocked(name)));
            deliverLocked(out);
        }
    }

    public static void addObserver(EventObserver o) {
        if (o != null && !observers.contains(o)) observers.add(o);
    }

    public static void removeObserver(EventObserver o) {
        observers.remove(o);
    }

    public static void addLogObserver(LogObserver o) {
        if (o != null && !logObservers.contains(o)) logObservers.add(o);
    }

    public static void removeLogObserver(LogObserver o) {
        logObservers.remove(o);
    }

    // ------------------------------------------------------------------ internals

    private static void setProperty(String name, Object value) {
        List<Runnable> out = new ArrayList<>();
        synchronized (lock) {
            if (TIME_POS.equals(name)) {
                // Setting time-pos is an absolute seek.
                Double d = toDouble(value);
                if (d != null) seekLocked(String.valueOf(d), "absolute", out);
            } else {
                setLocked(name, value, out);
            }
            deliverLocked(out);
        }
    }

    private static Object get(String name) {
        synchronized (lock) {
            return currentLocked(name);
        }
    }

    private static Object currentLocked(String name) {
        if (TIME_POS.equals(name)) return loadedPath == null ? null : positionLocked();
        return properties.get(name);
    }

    private static double positionLocked() {
        if (!clockRunning) return anchorPos;
        return anchorPos + (System.nanoTime() - anchorNanos) / 1e9;
    }

    /** Re-anchors the clock and runs it only while a file is loaded and pause is off. */
    private static void reanchorLocked() {
        anchorPos = loadedPath == null ? 0.0 : positionLocked();
        anchorNanos = System.nanoTime();
        clockRunning = loadedPath != null && !Boolean.TRUE.equals(toFlag(properties.get(PAUSE)));
    }

    /** Stores a value (null removes it) and queues a notification when it really changed. */
    private static void setLocked(String name, Object value, List<Runnable> out) {
        Object before = currentLocked(name);
        if (value == null) properties.remove(name); else properties.put(name, value);
        if (PAUSE.equals(name)) reanchorLocked();
        Object after = currentLocked(name);
        if (before == null ? after == null : before.equals(after)) return;
        queueChangeLocked(name, after, out);
    }

    private static void queueChangeLocked(String name, Object value, List<Runnable> out) {
        Integer format = observed.get(name);
        if (format != null) out.add(notification(name, format, value));
    }

    private static void eventLocked(int id, List<Runnable> out) {
        out.add(() -> { for (EventObserver o : observers) o.event(id); });
    }

    private static void loadfileLocked(String url, List<Runnable> out) {
        if (loadedPath != null) {
            // "replace" ends the current file first.
            eventLocked(EVENT_END_FILE, out);
        }
        eventLocked(EVENT_START_FILE, out);
        String prefix = "cplayer";
        String text = "Stand-in libmpv, nothing is decoded: " + url;
        out.add(() -> { for (LogObserver o : logObservers) o.logMessage(prefix, LOG_LEVEL_INFO, text); });
        Object oldPos = currentLocked(TIME_POS);
        loadedPath = url;
        anchorPos = 0.0;
        anchorNanos = System.nanoTime();
        clockRunning = !Boolean.TRUE.equals(toFlag(properties.get(PAUSE)));
        properties.put("path", url);
        if (!Double.valueOf(0.0).equals(oldPos)) queueChangeLocked(TIME_POS, 0.0, out);
        // Nothing is demuxed: no tracks, no duration, no video size.
        setLocked("duration", null, out);
        setLocked("track-list/count", 0L, out);
        setLocked("width", null, out);
        setLocked("height", null, out);
        setLocked("eof-reached", Boolean.FALSE, out);
        setLocked("seeking", Boolean.FALSE, out);
        setLocked("paused-for-cache", Boolean.FALSE, out);
        setLocked("cache-buffering-state", 100L, out);
        eventLocked(EVENT_FILE_LOADED, out);
    }

    private static void stopLocked(List<Runnable> out) {
        if (loadedPath == null) return;
        loadedPath = null;
        clockRunning = false;
        anchorPos = 0.0;
        properties.remove("path");
        queueChangeLocked(TIME_POS, null, out);
        setLocked("duration", null, out);
        setLocked("eof-reached", null, out);
        setLocked("track-list/count", 0L, out);
        setLocked("width", null, out);
        setLocked("height", null, out);
        setLocked("cache-buffering-state", null, out);
        eventLocked(EVENT_END_FILE, out);
    }

    private static void seekLocked(String amount, String flags, List<Runnable> out) {
        if (loadedPath == null) return;
        double secs;
        try {
            secs = Double.parseDouble(amount.trim());
        } catch (NumberFormatException e) {
            return;
        }
        // Any flag containing absolute, including absolute-percent, is read here as absolute
        // seconds; mpv reads absolute-percent as a percentage of the file.
        double target = flags != null && flags.contains("absolute") ? secs : positionLocked() + secs;
        if (target < 0) target = 0.0;
        setLocked("seeking", Boolean.TRUE, out);
        anchorPos = target;
        anchorNanos = System.nanoTime();
        clockRunning = !Boolean.TRUE.equals(toFlag(properties.get(PAUSE)));
        queueChangeLocked(TIME_POS, target, out);
        setLocked("seeking", Boolean.FALSE, out);
        eventLocked(EVENT_PLAYBACK_RESTART, out);
    }

    /** Runs on the event thread every 250 ms. */
    private static void clockTick() {
        Runnable r;
        synchronized (lock) {
            if (loadedPath == null || !clockRunning) return;
            Integer format = observed.get(TIME_POS);
            if (format == null) return;
            r = notification(TIME_POS, format, positionLocked());
        }
        runQuietly(r);
    }

    /** Hands the queued notifications to the event thread, in order. */
    private static void deliverLocked(List<Runnable> out) {
        ScheduledThreadPoolExecutor ex = eventThread;
        if (ex == null || out.isEmpty()) return;
        List<Runnable> batch = new ArrayList<>(out);
        out.clear();
        try {
            ex.execute(() -> { for (Runnable r : batch) runQuietly(r); });
        } catch (RejectedExecutionException ignored) {
            // The instance is being destroyed.
        }
    }

    private static void runQuietly(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException ignored) {
            // An observer failing must not stop the event thread.
        }
    }

    /** Builds the call mpv would make for a property observed with the given format. */
    private static Runnable notification(String name, int format, Object value) {
        switch (format) {
            case FORMAT_STRING: {
                String s = toStr(value);
                if (s != null) return () -> { for (EventObserver o : observers) o.eventProperty(name, s); };
                break;
            }
            case FORMAT_FLAG: {
                Boolean b = toFlag(value);
                if (b != null) {
                    boolean v = b;
                    return () -> { for (EventObserver o : observers) o.eventProperty(name, v); };
                }
                break;
            }
            case FORMAT_INT64: {
                Long l = toLong(value);
                if (l != null) {
                    long v = l;
                    return () -> { for (EventObserver o : observers) o.eventProperty(name, v); };
                }
                break;
            }
            case FORMAT_DOUBLE: {
                Double d = toDouble(value);
                if (d != null) {
                    double v = d;
                    return () -> { for (EventObserver o : observers) o.eventProperty(name, v); };
                }
                break;
            }
            case FORMAT_NONE:
            default:
                break;
        }
        return () -> { for (EventObserver o : observers) o.eventProperty(name); };
    }

    private static String toStr(Object v) {
        if (v == null) return null;
        if (v instanceof String) return (String) v;
        if (v instanceof Boolean) return ((Boolean) v) ? "yes" : "no";
        if (v instanceof Double) return String.format(Locale.ROOT, "%f", (Double) v);
        return String.valueOf(v);
    }

    private static Boolean toFlag(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if ("yes".equals(v)) return Boolean.TRUE;
        if ("no".equals(v)) return Boolean.FALSE;
        return null;
    }

    private static Long toLong(Object v) {
        if (v instanceof Long) return (Long) v;
        if (v instanceof Double) return (long) (double) (Double) v;
        if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Double toDouble(Object v) {
        if (v instanceof Double) return (Double) v;
        if (v instanceof Long) return (double) (Long) v;
        if (v instanceof String) {
            try {
                return Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
