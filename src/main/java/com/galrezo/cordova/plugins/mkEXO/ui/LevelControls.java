/*
 * Couples two LevelSlider views to the overlay, so they fade and slide in with it, and turns a
 * drag on a slider or a vertical swipe over the overlay into window brightness or music stream
 * volume. attach binds the views, and the host then forwards overlay visibility, fullscreen
 * changes and every overlay touch event. Swipes and direct drags share the begin, change and end
 * path, with adjusting naming the one live slider. Brightness is remembered across fullscreen
 * toggles, while volume is read back from the device each time. release clears the window override
 * and any pending hide.
 */
package com.galrezo.cordova.plugins.mkEXO.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.Nullable;

import com.evdelia.R;

/**
 * Coordinator for the two level controls: a brightness slider on the
 * left edge and a volume slider on the right, both fading with the
 * native controls overlay.
 *
 * <p><b>Brightness</b> is only ever applied to the player window's own
 * screenBrightness attribute, and the override is cleared again when
 * fullscreen ends or the coordinator is released.
 *
 * <p><b>Volume</b> drives {@link AudioManager#STREAM_MUSIC}.
 * AudioManager failures are ignored, and the volume slider stays
 * hidden when the device volume is fixed.
 *
 * <p><b>Gesture.</b> A vertical drag over the overlay adjusts live,
 * left half for brightness and right half for volume, over a span of
 * at least 160dp or 60% of the overlay height.
 */
public final class LevelControls implements LevelSlider.Listener {

    /** What this coordinator needs from the overlay screen. */
    public interface Host {
        /** Whether the native overlay is currently visible. */
        boolean controlsShown();
        /** Called on every level interaction. */
        void onLevelInteraction();
        /** Whether the sliders may be shown/hot right now at all. */
        boolean levelsAllowed();
        /** Window to paint brightness on, or null if it cannot be painted. */
        @Nullable
        Window playerWindow();
    }

    /**
     * Lowest value ever written to the window, so slider level 0 maps here rather than to 0.
     */
    private static final float MIN_WINDOW_BRIGHTNESS = 0.01f;
    /**
     * Delay before the sliders hide after a drag ends while the native controls are hidden.
     */
    private static final long LINGER_MS = 700L;
    private static final Interpolator DECEL = new DecelerateInterpolator();

    private final Activity activity;
    private final Host host;
    private final LevelSlider brightness;
    private final LevelSlider volume;
    @Nullable private final AudioManager audio;
    private final boolean volumeAdjustable;
    private final float density;
    private final int touchSlop;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance is kept so that removeCallbacks cancels exactly the hide that end posted.
     */
    private final Runnable lingerHide;

    /**
     * -1 means no level has been chosen yet: refreshBrightness then reads the window or system
     * value, and onFullscreenChanged skips the reapply. Otherwise it holds the 0..1 slider level
     * before the squared mapping.
     */
    private float brightnessLevel = -1f;
    /**
     * Slider value after the previous change, used to detect the first arrival at 0 or 1 for the
     * haptic tick.
     */
    private float lastValue = -1f;
    /**
     * Last index written to the stream; applyVolume skips setStreamVolume when the new index
     * equals it.
     */
    private int lastVolumeIndex = -1;

    /**
     * Set by begin and cleared by end or endAdjusting; at most one slider is active at a time.
     */
    @Nullable private LevelSlider adjusting;
    /**
     * Set only for drags started by an overlay swipe, so ACTION_UP and ACTION_CANCEL know which
     * slider to end.
     */
    @Nullable private LevelSlider swipeTarget;
    /**
     * The window this object overrode, kept so the override can be cleared later or when the host
     * hands out a different window.
     */
    @Nullable private Window brightnessWindow;

    private float downX, downY;
    /**
     * Swipe baseline: the Y and slider value when the swipe was decided, plus the pixel distance
     * that covers the full 0..1 range.
     */
    private float swipeStartY, swipeStartLevel, swipeSpan;
    private boolean swipeCandidate;

    /** Bind to the overlay views, or null if the layout lacks them. */
    @Nullable
    public static LevelControls attach(
        @Nullable Activity activity, @Nullable View overlayRoot, @Nullable Host host
    ) {
        // Missing inputs yield null rather than an exception, so callers must handle having no
        // controls.
        if (activity == null || overlayRoot == null || host == null) return null;
        View b = overlayRoot.findViewById(R.id.brightness_slider);
        View v = overlayRoot.findViewById(R.id.volume_slider);
        // Both IDs must resolve to LevelSlider instances; a missing view or one of another type
        // yields null.
        if (!(b instanceof LevelSlider) || !(v instanceof LevelSlider)) return null;
        return new LevelControls(activity, host, (LevelSlider) b, (LevelSlider) v);
    }

    private LevelControls(
        Activity activity, Host host, LevelSlider brightness, LevelSlider volume
    ) {
        this.activity = activity;
        this.host = host;
        this.brightness = brightness;
        this.volume = volume;
        final Resources res = activity.getResources();
        this.density = res.getDisplayMetrics().density;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        AudioManager mgr = null;
        try {
            mgr = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception ignored) {
            // Volume control disabled below.
        }
        this.audio = mgr;
        // Evaluated once. A null manager or a failing isVolumeFixed call counts as not adjustable,
        // which keeps the volume slider hidden and makes right-half swipes ignored.
        this.volumeAdjustable = audio != null && tryQuery(() -> !audio.isVolumeFixed(), false);

        brightness.setKind(LevelSlider.KIND_BRIGHTNESS);
        volume.setKind(LevelSlider.KIND_VOLUME);
        brightness.setListener(this);
        volume.setListener(this);
        // Both sliders stay gone until onControlsShown brings them in.
        brightness.setVisibility(View.GONE);
        volume.setVisibility(View.GONE);
        lingerHide = () -> hideSlidersIfIdle(this, host, brightness, volume);
    }

    /**
     * Full teardown: drop pending callbacks, end any live drag, restore
     * brightness, and unhook the sliders.
     */
    public void release() {
        // Clearing every message is enough because this handler only ever receives lingerHide
        // posts.
        handler.removeCallbacksAndMessages(null);
        endAdjusting();
        releaseBrightness();
        brightness.setListener(null);
        volume.setListener(null);
    }

    /** Sets the sliders' accessibility labels. */
    public void setLabels(String brightnessLabel, String volumeLabel) {
        brightness.setContentDescription(brightnessLabel);
        volume.setContentDescription(volumeLabel);
    }

    /**
     * Drops a slider to gone at once, without an animation, resetting
     * its alpha and offset.
     */
    public static void hideImmediately(LevelSlider slider) {
        slider.setVisibility(View.GONE);
        slider.setAlpha(1f);
        slider.setTranslationX(0f);
    }

    // ---- controls visibility coupling -----------------------------------

    /**
     * The native overlay just appeared: bring both controls in, or drop
     * them to gone when levels are not allowed. The volume slider stays
     * hidden when the device volume cannot be adjusted.
     */
    public void onControlsShown() {
        handler.removeCallbacks(lingerHide);
        if (!host.levelsAllowed()) {
            hide(brightness, false);
            hide(volume, false);
            return;
        }
        // During a drag the handles are not reseeded, so a device readback cannot overwrite the
        // level under the finger.
        if (adjusting == null) {
            refreshBrightness();
            refreshVolume();
        }
        show(brightness, false);
        if (volumeAdjustable) show(volume, false);
        else hide(volume, false);
    }

    /**
     * The native overlay just disappeared. If a drag is live and levels
     * are allowed the sliders stay up; otherwise they hide.
     */
    public void onControlsHidden(boolean animate) {
        // A live drag keeps the sliders up; once it ends, end schedules the linger hide because
        // the controls are no longer shown.
        if (adjusting != null && host.levelsAllowed()) return;
        handler.removeCallbacks(lingerHide);
        hide(brightness, animate);
        hide(volume, animate);
    }

    // ---- fullscreen / window lifecycle ----------------------------------

    /**
     * Fullscreen began or ended. On, the saved brightness is applied
     * again. Off, any drag ends, the window override is cleared, and
     * the sliders hide.
     */
    public void onFullscreenChanged(boolean fullscreen) {
        if (fullscreen) {
            // Reapplies the remembered level to the current player window; nothing is written if
            // no level was ever set.
            if (brightnessLevel >= 0f) applyBrightness(brightnessLevel);
            return;
        }
        // endAdjusting drops the drag without the settle, host callback and linger scheduling that
        // end performs.
        endAdjusting();
        releaseBrightness();
        hide(brightness, false);
        hide(volume, false);
    }

    // ---- touch: swipe detection (overlay is the dispatch target) --------

    /**
     * Feed every touch event the overlay root sees. Returns true while a
     * gesture is consuming motion: the touch-down marks a candidate, a
     * move decides, and the up ends the drag.
     */
    @SuppressWarnings("StatementSwitchToExpressionSwitch")
    public boolean onOverlayTouch(View overlay, MotionEvent m) {
        switch (m.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A fresh touch supersedes any unfinished drag.
                endSwipe();
                // A height of 0 (not laid out) disqualifies the touch. With a height of 1000px,
                // only downs with 120 < y < 880 become candidates, and the down itself is never
                // consumed.
                final float height = overlay.getHeight();
                downX = m.getX();
                downY = m.getY();
                // Only touches away from the top and bottom edges may
                // start a swipe.
                swipeCandidate =
                    host.levelsAllowed()
                    && height > 0f
                    && downY > height * 0.12f
                    && downY < height * 0.88f;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (swipeTarget != null) {
                    // With start level 0.4 and a span of 600px, dragging up 150px gives 0.4 +
                    // 150/600 = 0.65; dragging down gives lower values, clamped to 0..1.
                    change(swipeTarget, clamp01(
                        swipeStartLevel + (swipeStartY - m.getY()) / swipeSpan
                    ));
                    return true;
                }
                if (swipeCandidate) {
                    // With a touch slop of 16px, the gesture is rejected as horizontal once dx >
                    // 32 and dx > dy, and a vertical swipe is decided only when dy >= 24 and dy >=
                    // 1.3 * dx.
                    final float dx = Math.abs(m.getX() - downX);
                    final float dy = Math.abs(m.getY() - downY);
                    // Clearly horizontal: not a level swipe.
                    if (dx > touchSlop * 2f && dx > dy) {
                        swipeCandidate = false;
                        return false;
                    }
                    // Not yet clearly vertical; keep it eligible.
                    if (dy < touchSlop * 1.5f || dy < dx * 1.3f) return false;
                    // Vertical drag decided: left half brightness, right
                    // half volume (ignored when the volume is fixed).
                    final LevelSlider target = downX < overlay.getWidth() / 2f ? brightness : volume;
                    swipeCandidate = false;
                    // The candidate flag is already cleared, so a right-half swipe with fixed
                    // volume stays ignored for the rest of the gesture.
                    if (target == volume && !volumeAdjustable) return false;
                    swipeTarget = target;
                    begin(target);
                    // The baseline is the Y at decision time, not the down Y, so the slop already
                    // travelled does not jump the level.
                    swipeStartY = m.getY();
                    swipeStartLevel = target.getValue();
                    // The full range spans 160dp or 60% of the overlay
                    // height, whichever is larger.
                    swipeSpan = Math.max(dp(160f), overlay.getHeight() * 0.6f);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swipeCandidate = false;
                // Returns true only when a swipe was live, so a plain tap's up is not consumed.
                return endSwipe();
            default:
                // Other actions, such as extra pointers, are consumed only while a swipe is live.
                return swipeTarget != null;
        }
    }

    // ---- touch: direct slider drags (LevelSlider.Listener) --------------

    @Override
    public void onLevelTouchStart(LevelSlider slider) {
        begin(slider);
    }

    @Override
    public void onLevelChanged(LevelSlider slider, float value) {
        change(slider, value);
    }

    @Override
    public void onLevelTouchEnd(LevelSlider slider) {
        end(slider);
    }

    /** True while a slider drag (swipe or direct touch) is live. */
    public boolean isAdjusting() {
        return adjusting != null;
    }

    private void begin(LevelSlider slider) {
        handler.removeCallbacks(lingerHide);
        // Switching sliders mid-drag deactivates the previous one before the new one takes over.
        if (adjusting != null && adjusting != slider) {
            // Deactivate the previously active slider.
            adjusting.setActive(false);
        }
        adjusting = slider;
        if (slider == volume) {
            // Seed the index so the first write compares against the
            // device value.
            lastVolumeIndex = currentVolume();
            refreshVolume();
        } else {
            refreshBrightness();
        }
        // Baseline for the haptic check in change, so the first move does not tick just because
        // the value started at an extreme.
        lastValue = slider.getValue();
        show(slider, true);
        slider.setActive(true);
        host.onLevelInteraction();
    }

    private void change(LevelSlider slider, float value) {
        if (slider == brightness) {
            applyBrightness(value);
            // brightnessLevel is the clamped value, so both the live and settled handle positions
            // show the level that was actually stored.
            brightness.setLevel(brightnessLevel, brightnessLevel);
        } else {
            // applyVolume updates the volume slider's level itself.
            applyVolume(value);
        }
        // A move from 0.05 to 0 ticks once; further moves at 0 stay silent until the value rises
        // above 0 and comes back.
        final float live = slider.getValue();
        // The haptic tick fires only when an extreme is first reached.
        if ((live <= 0f && lastValue > 0f) || (live >= 1f && lastValue < 1f)) {
            slider.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        }
        lastValue = live;
        host.onLevelInteraction();
    }

    private boolean endSwipe() {
        final LevelSlider target = swipeTarget;
        swipeTarget = null;
        if (target == null) return false;
        end(target);
        return true;
    }

    private void end(LevelSlider slider) {
        // Cleared only for the same slider, so ending a superseded slider leaves the newer drag
        // live.
        if (adjusting == slider) adjusting = null;
        slider.setActive(false);
        slider.settleFill();
        host.onLevelInteraction();
        // If the native controls are still shown, nothing is scheduled and the sliders follow
        // onControlsHidden instead.
        if (!host.controlsShown()) {
            // Native controls are hidden: let the sliders linger briefly,
            // then hide them.
            handler.removeCallbacks(lingerHide);
            handler.postDelayed(lingerHide, LINGER_MS);
        }
    }

    /** Abandon any live gesture without effects. */
    private void endAdjusting() {
        // Unlike end, this does not settle the fill, notify the host or schedule the linger hide.
        swipeTarget = null;
        swipeCandidate = false;
        if (adjusting != null) {
            adjusting.setActive(false);
            adjusting = null;
        }
    }

    // ---- brightness ------------------------------------------------------

    private void applyBrightness(float value) {
        // The level is stored before the window check, so a later fullscreen reapply still works
        // when no window is available now.
        brightnessLevel = clamp01(value);
        final Window window = host.playerWindow();
        if (window == null) return;
        if (brightnessWindow != null && brightnessWindow != window) {
            // Clear the override on a previously dimmed window.
            setWindowBrightness(brightnessWindow, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        }
        // Squared mapping with a small floor.
        final float mapped = Math.max(
            MIN_WINDOW_BRIGHTNESS,
            brightnessLevel * brightnessLevel
        );
        // Level 0.5 writes 0.25, and level 0.05 squares to 0.0025, which is raised to the 0.01
        // floor.
        setWindowBrightness(window, mapped);
        brightnessWindow = window;
    }

    private void releaseBrightness() {
        if (brightnessWindow == null) return;
        setWindowBrightness(brightnessWindow, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        brightnessWindow = null;
    }

    private static void setWindowBrightness(Window window, float brightness) {
        // Any failure while reading or writing the attributes is swallowed, leaving the window as
        // it was.
        try {
            final WindowManager.LayoutParams lp = window.getAttributes();
            // An unchanged value skips setAttributes entirely.
            if (lp.screenBrightness == brightness) return;
            lp.screenBrightness = brightness;
            window.setAttributes(lp);
        } catch (Exception ignored) {
        }
    }

    /** Seed the handle from the stored level, or else the current brightness. */
    private void refreshBrightness() {
        // A remembered level wins over device readings, so the handle reopens where the user left
        // it.
        final float level = brightnessLevel >= 0f
            ? brightnessLevel
            : systemBrightness();
        // Live and settled levels start out equal.
        brightness.setLevel(level, level);
    }

    private float systemBrightness() {
        final Window window = host.playerWindow();
        if (window != null) {
            final float app = window.getAttributes().screenBrightness;
            // A negative window value means no override, which falls through to the system
            // setting. An override is reversed through the square root, for example 0.25 becomes
            // 0.5.
            if (app >= 0f) return (float) Math.sqrt(clamp01(app)); // inverse mapping
        }
        try {
            final int raw = Settings.System.getInt(
                activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS
            );
            final int max;
            // The scale is the smallest of 255, 1023, 2047 or 4095 that holds the reading: raw 600
            // picks 1023, giving sqrt(600/1023), about 0.77.
            if (raw > 2047) max = 4095;
            else if (raw > 1023) max = 2047;
            else if (raw > 255) max = 1023;
            else max = 255;
            return (float) Math.sqrt(clamp01(raw / (float) max));
        } catch (Exception ignored) {
            // If the setting cannot be read, the handle starts at the middle.
            return 0.5f;
        }
    }

    // ---- volume ----------------------------------------------------------

    private void applyVolume(float value) {
        final int max = maxVolume();
        final int min = minVolume();
        // With value 0.5 and max 15, round(7.5) = 8; the result is never below minVolume.
        int index = Math.max(min, Math.round(clamp01(value) * max));
        if (audio != null && index != lastVolumeIndex) {
            try {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
                lastVolumeIndex = index;
            } catch (Exception e) {
                // Write failed: show the device's actual index instead.
                index = currentVolume();
            }
        }
        // The first argument is the finger position and the second the index actually in effect,
        // for example 0.5 and 8/15, about 0.53.
        volume.setLevel(value, index / (float) max);
    }

    /** Seed the handle from the device's current volume. */
    private void refreshVolume() {
        // Device index 7 of 15 seeds both the live and settled handle positions at about 0.47.
        final float level = clamp01(currentVolume() / (float) maxVolume());
        volume.setLevel(level, level);
    }

    private int currentVolume() {
        // Any failure, including a null audio manager, yields 0 through tryQuery.
        return tryQuery(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
    }

    private int maxVolume() {
        // Never below 1, so the divisions by maxVolume cannot divide by zero.
        return Math.max(1, tryQuery(() -> audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 1));
    }

    private int minVolume() {
        // Below API 28, or without an audio manager, the floor is 0; otherwise it is the call's
        // result, at least 0, with 0 on failure.
        if (audio == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0;
        return tryQuery(() -> Math.max(0, audio.getStreamMinVolume(AudioManager.STREAM_MUSIC)), 0);
    }

    // ---- visibility animation -------------------------------------------

    private void show(LevelSlider slider, boolean instant) {
        // Cancelling first prevents a running hide's end action from later setting the slider gone
        // again.
        slider.animate().cancel();
        if (slider.getVisibility() != View.VISIBLE) {
            slider.setAlpha(0f);
            // Slide in from the slider's own edge.
            final float inset = dp(14f);
            // The brightness slider enters from 14dp to the left and the volume slider from 14dp
            // to the right.
            slider.setTranslationX(slider == brightness ? -inset : inset);
            slider.setVisibility(View.VISIBLE);
        }
        // instant true means a drag start (120ms), and false means the overlay appearing (220ms).
        slider.animate()
            .alpha(1f)
            .translationX(0f)
            .setStartDelay(0)
            .setDuration(instant ? 120 : 220)
            .setInterpolator(DECEL)
            .start();
    }

    private void hide(LevelSlider slider, boolean animate) {
        slider.animate().cancel();
        // An already gone slider has nothing to animate out.
        if (slider.getVisibility() != View.VISIBLE) return;
        if (!animate) {
            slider.setVisibility(View.GONE);
            slider.setAlpha(1f);
            slider.setTranslationX(0f);
            return;
        }
        final float inset = dp(14f);
        // After the 180ms fade, hideImmediately sets the slider gone and resets its alpha and
        // offset, so the next show starts from a known state.
        slider.animate()
            .alpha(0f)
            .translationX(slider == brightness ? -inset : inset)
            .setStartDelay(0)
            .setDuration(180)
            .setInterpolator(DECEL)
            .withEndAction(() -> hideImmediately(slider))
            .start();
    }

    private static void hideSlidersIfIdle(
        LevelControls self,
        Host host,
        LevelSlider b,
        LevelSlider v
    ) {
        // A live drag holds the sliders open: ending that drag
        // reschedules the hide anyway.
        if (self.adjusting != null) return;
        // If the overlay came back during the delay, the sliders stay up with it.
        if (host.controlsShown()) return;
        self.hide(b, true);
        self.hide(v, true);
    }

    // ---- helpers ---------------------------------------------------------

    private float dp(float dp) {
        return dp * density;
    }

    private static float clamp01(float v) {
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }

    private interface Query<T> {
        T get();
    }

    /** Run an AudioManager call, defaulting on any failure. */
    private static <T> T tryQuery(Query<T> query, T fallback) {
        // Catching Exception also covers runtime failures such as a missing manager, returning the
        // fallback instead.
        try {
            return query.get();
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
