/*
 * Draws a vertical capsule slider that shows either a sun or a speaker icon and turns vertical
 * drags into 0..1 levels for a Listener. The slider never changes its own level while dragging:
 * touch and accessibility input only reach the Listener, and the drawn state changes only when the
 * owner calls setLevel or settleFill. The capsule's geometry is recomputed from the view size and
 * the animated active factor on every draw and hit test, and the move handling reuses it. Two
 * animators, one for the active factor and one for the fill, drive redraws and are cancelled when
 * the view leaves the window.
 */
package com.galrezo.cordova.plugins.mkEXO.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.evdelia.R;

/**
 * Brightness/volume capsule slider. Dragging vertically reports an absolute 0..1 level to the
 * {@link Listener}; the shown fill and value are pushed back through {@link #setLevel}.
 */
public class LevelSlider extends View {
  public static final int KIND_BRIGHTNESS = 0;
  public static final int KIND_VOLUME = 1;

  public interface Listener {
    void onLevelTouchStart(LevelSlider slider);
    /** @param level absolute 0..1 (the slider owns the drag math). */
    void onLevelChanged(LevelSlider slider, float level);
    void onLevelTouchEnd(LevelSlider slider);
  }

  private static final int COLOR_TRACK = 0x8C1E2024;
  private static final int COLOR_STROKE = 0x24F5F2EB;
  private static final int COLOR_FILL = 0xF0F5F2EB;
  private static final int COLOR_ICON_DARK = 0xFF0B0C0F;
  private static final int COLOR_ICON_LIGHT = 0xFFF5F2EB;
  private static final int COLOR_LABEL_BG = 0xEB14161A;

  /**
   * Pixels per dp, cached once so that dp() and the stroke widths scale with the screen.
   */
  private final float density;
  private int kind = KIND_VOLUME;
  /**
   * Drawn fill height as a fraction of the capsule; it can lag behind value while settleFill
   * animates.
   */
  private float fill = 0.5f;
  /**
   * Level shown by the label, the icon details and accessibility; both fields stay within 0..1
   * because they are only set through clamp01 or animated between clamped values.
   */
  private float value = 0.5f;
  /**
   * Active factor from 0 to 1; it widens the capsule, lifts the icon and fades in the label.
   */
  private float active = 0f;
  private boolean tracking = false;
  private float downY;
  /**
   * Fill captured at ACTION_DOWN; each move is measured from this and downY, not from the previous
   * move.
   */
  private float downLevel;
  @Nullable private Listener listener;
  private ValueAnimator activeAnim;
  private ValueAnimator fillAnim;

  private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint iconFill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint iconStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint labelBg = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint labelText = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF capsule = new RectF();
  private final RectF arc = new RectF();
  private final Path clip = new Path();
  private final Path speaker = new Path();

  public LevelSlider(Context context) {
    this(context, null);
  }

  public LevelSlider(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    density = context.getResources().getDisplayMetrics().density;

    trackPaint.setColor(COLOR_TRACK);
    strokePaint.setStyle(Paint.Style.STROKE);
    // Kept at least one pixel wide so the outline still shows on low-density screens.
    strokePaint.setStrokeWidth(Math.max(1f, density));
    strokePaint.setColor(COLOR_STROKE);
    fillPaint.setColor(COLOR_FILL);
    iconFill.setStyle(Paint.Style.FILL);
    iconFill.setPathEffect(new CornerPathEffect(dp(1.2f)));
    iconStroke.setStyle(Paint.Style.STROKE);
    iconStroke.setStrokeCap(Paint.Cap.ROUND);
    iconStroke.setStrokeJoin(Paint.Join.ROUND);
    labelBg.setColor(COLOR_LABEL_BG);
    labelText.setColor(COLOR_ICON_LIGHT);
    labelText.setTextAlign(Paint.Align.CENTER);
    // Given in sp, so the label follows the user's font scale.
    labelText.setTextSize(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 12.5f, context.getResources().getDisplayMetrics()));
    Typeface bold = null;
    try {
      bold = ResourcesCompat.getFont(context, R.font.inter_bold);
    } catch (Exception ignored) {}
    labelText.setTypeface(bold != null ? bold : Typeface.create("sans-serif-medium", Typeface.NORMAL));

    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    setFocusable(false);
  }

  public int getKind() { return kind; }

  public float getValue() { return value; }

  public void setKind(int k) {
    kind = k;
    invalidate();
  }

  public void setListener(@Nullable Listener l) { listener = l; }

  /** Active = wider shell and visible value label. */
  public void setActive(boolean isActive) {
    float target = isActive ? 1f : 0f;
    if (activeAnim != null) activeAnim.cancel();
    // Starts from the current active factor rather than 0 or 1, so reversing mid-animation
    // continues smoothly; expanding takes 140 ms and collapsing 260 ms.
    activeAnim = ValueAnimator.ofFloat(active, target);
    activeAnim.setDuration(isActive ? 140 : 260);
    activeAnim.setInterpolator(new DecelerateInterpolator());
    activeAnim.addUpdateListener(a -> {
      active = (float) a.getAnimatedValue();
      invalidate();
    });
    activeAnim.start();
  }

  /** Sets the drawn fill and the shown value at once, cancelling any running fill animation. */
  public void setLevel(float fillLevel, float valueLevel) {
    if (fillAnim != null) fillAnim.cancel();
    fill = clamp01(fillLevel);
    value = clamp01(valueLevel);
    invalidate();
  }

  /** Eases the drawn fill toward the current value. */
  public void settleFill() {
    if (fillAnim != null) fillAnim.cancel();
    // Gaps under 0.002 (less than a fifth of a percent) snap at once instead of starting a 160 ms
    // animation.
    if (Math.abs(fill - value) < 0.002f) {
      fill = value;
      invalidate();
      return;
    }
    fillAnim = ValueAnimator.ofFloat(fill, value);
    fillAnim.setDuration(160);
    fillAnim.setInterpolator(new DecelerateInterpolator());
    fillAnim.addUpdateListener(a -> {
      fill = (float) a.getAnimatedValue();
      invalidate();
    });
    fillAnim.start();
  }

  @Override
  public void onDetachedFromWindow() {
    if (activeAnim != null) activeAnim.cancel();
    // Stops both animators so their update listeners stop invalidating a detached view.
    if (fillAnim != null) fillAnim.cancel();
    super.onDetachedFromWindow();
  }

  @Override
  public void onDraw(Canvas canvas) {
    layoutCapsule();
    float r = capsule.width() / 2f;
    canvas.drawRoundRect(capsule, r, r, trackPaint);
    // Example: a capsule 200 px tall with fill 0.25 gives fillTop 50 px above the bottom.
    float fillTop = capsule.bottom - capsule.height() * fill;
    clip.reset();
    clip.addRoundRect(capsule, r, r, Path.Direction.CW);
    canvas.save();
    // The fill rectangle is square-cornered, so clipping to the rounded capsule keeps the bottom
    // corners round.
    canvas.clipPath(clip);
    canvas.drawRect(capsule.left, fillTop, capsule.right, capsule.bottom, fillPaint);
    canvas.restore();
    canvas.drawRoundRect(capsule, r, r, strokePaint);

    float iconSize = dp(20);
    float cx = capsule.centerX();
    // The icon rises by up to 1 dp as the capsule becomes active.
    float iconY = capsule.bottom - dp(18) - dp(1) * active;
    canvas.save();
    // The icon is drawn twice with complementary clips, light over the empty track and dark over
    // the fill, so it stays visible where the fill edge crosses it.
    canvas.clipRect(capsule.left, capsule.top, capsule.right, fillTop);
    drawIcon(canvas, cx, iconY, iconSize, COLOR_ICON_LIGHT);
    canvas.restore();
    canvas.save();
    canvas.clipRect(capsule.left, fillTop, capsule.right, capsule.bottom);
    drawIcon(canvas, cx, iconY, iconSize, COLOR_ICON_DARK);
    canvas.restore();

    if (active > 0.01f) drawLabel(canvas);
  }

  private void drawLabel(Canvas canvas) {
    String text = String.valueOf(Math.round(value * 100f));
    float h = dp(24);
    float w = Math.max(dp(38), labelText.measureText(text) + dp(16));
    float cx = capsule.centerX();
    // The label sits 8 dp above the capsule when fully active and rests 4 dp lower at active 0, so
    // it slides up while its alpha fades in.
    float bottom = capsule.top - dp(8) + dp(4) * (1f - active);
    float top = bottom - h;
    labelBg.setAlpha(Math.round(230 * active));
    labelText.setAlpha(Math.round(255 * active));
    canvas.drawRoundRect(cx - w / 2f, top, cx + w / 2f, bottom, h / 2f, h / 2f, labelBg);
    Paint.FontMetrics fm = labelText.getFontMetrics();
    // Offsets the baseline by the average of ascent and descent to centre the digits vertically in
    // the pill.
    canvas.drawText(text, cx, top + h / 2f - (fm.ascent + fm.descent) / 2f, labelText);
  }

  private void drawIcon(Canvas canvas, float cx, float cy, float s, int color) {
    iconFill.setColor(color);
    iconStroke.setColor(color);
    // Any kind other than KIND_BRIGHTNESS draws the speaker.
    if (kind == KIND_BRIGHTNESS) {
      drawSun(canvas, cx, cy, s);
    } else {
      drawSpeaker(canvas, cx, cy, s);
    }
  }

  private void drawSun(Canvas canvas, float cx, float cy, float s) {
    canvas.drawCircle(cx, cy, s * 0.2f, iconFill);
    float r0 = s * 0.33f;
    // Ray length grows with value: with a 20 dp icon, rays start 6.6 dp from the centre and run
    // 1.2 dp at value 0 and 3.6 dp at value 1.
    float len = s * (0.06f + 0.12f * value);
    iconStroke.setStrokeWidth(s * 0.095f);
    for (int i = 0; i < 8; i++) {
      double ang = (Math.PI / 4) * i;
      float ux = (float) Math.cos(ang);
      float uy = (float) Math.sin(ang);
      canvas.drawLine(
          cx + ux * r0, cy + uy * r0, cx + ux * (r0 + len), cy + uy * (r0 + len), iconStroke);
    }
  }

  private void drawSpeaker(Canvas canvas, float cx, float cy, float s) {
    // Coordinates are laid out on a 24-unit grid centred on (cx, cy), and u converts one grid unit
    // to pixels.
    float u = s / 24f;
    float half = s / 2f;
    float left = cx - half;
    float top = cy - half;
    speaker.reset();
    speaker.moveTo(left + 3 * u, top + 9 * u);
    speaker.lineTo(left + 7 * u, top + 9 * u);
    speaker.lineTo(left + 12 * u, top + 4.5f * u);
    speaker.lineTo(left + 12 * u, top + 19.5f * u);
    speaker.lineTo(left + 7 * u, top + 15 * u);
    speaker.lineTo(left + 3 * u, top + 15 * u);
    speaker.close();
    canvas.drawPath(speaker, iconFill);

    iconStroke.setStrokeWidth(2f * u);
    // iconStroke is shared by both icon passes, so its alpha is saved here and restored after the
    // arcs fade it.
    int alpha = iconStroke.getAlpha();
    // At zero volume the waves are replaced by a cross.
    if (value <= 0.001f) {
      canvas.drawLine(left + 15 * u, top + 9.5f * u, left + 20 * u, top + 14.5f * u, iconStroke);
      canvas.drawLine(left + 20 * u, top + 9.5f * u, left + 15 * u, top + 14.5f * u, iconStroke);
      return;
    }
    // The small wave fades in over 0..0.10 and the large one over 0.45..0.60; at value 0.5, small
    // is 1 and big is 0.05/0.15 ≈ 0.33 alpha.
    float small = clamp01(value / 0.10f);
    float big = clamp01((value - 0.45f) / 0.15f);
    float snd = left + 12.5f * u;
    if (small > 0f) {
      iconStroke.setAlpha(Math.round(alpha * small));
      arc.set(snd - 3.6f * u, top + 12f * u - 3.6f * u, snd + 3.6f * u, top + 12f * u + 3.6f * u);
      canvas.drawArc(arc, -50f, 100f, false, iconStroke);
    }
    if (big > 0f) {
      iconStroke.setAlpha(Math.round(alpha * big));
      arc.set(snd - 7.4f * u, top + 12f * u - 7.4f * u, snd + 7.4f * u, top + 12f * u + 7.4f * u);
      canvas.drawArc(arc, -50f, 100f, false, iconStroke);
    }
    iconStroke.setAlpha(alpha);
  }

  private void layoutCapsule() {
    float w = getWidth();
    float h = getHeight();
    float shellWidth = dp(36) + dp(6) * active;
    // Height is 62% of the view, held between 112 and 210 dp but never more than the view height
    // minus 40 dp (at least 48 dp). At density 1 with h = 300 this gives 186; with h = 100 it
    // gives 60.
    float capsuleHeight = Math.min(Math.max(dp(112), Math.min(dp(210), h * 0.62f)), Math.max(dp(48), h - dp(40)));
    float cx = w / 2f;
    // The capsule is centred 8 dp below the middle of the view, which leaves room above it for the
    // label.
    float cy = h / 2f + dp(8);
    capsule.set(cx - shellWidth / 2f, cy - capsuleHeight / 2f, cx + shellWidth / 2f, cy + capsuleHeight / 2f);
  }

  private boolean hitsCapsule(float x, float y) {
    layoutCapsule();
    // Touches count anywhere across the view's width and up to 16 dp above or below the capsule.
    return x >= 0 && x <= getWidth()
        && y >= capsule.top - dp(16) && y <= capsule.bottom + dp(16);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        if (!isEnabled() || !hitsCapsule(event.getX(), event.getY())) return false;
        // Stops parents such as scrolling containers from taking over the vertical drag.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        tracking = true;
        downY = event.getY();
        // Captures fill rather than value, so the drag continues from what the user sees.
        downLevel = fill;
        if (listener != null) listener.onLevelTouchStart(this);
        return true;
      case MotionEvent.ACTION_MOVE:
        if (!tracking) return false;
        // Reuses the capsule computed during the last layout or hit test. For example, with height
        // 200 and downLevel 0.4, a 50 px drag upward reports 0.65. The range is at least 1 px to
        // avoid dividing by zero.
        float range = Math.max(1f, capsule.height());
        if (listener != null) {
          listener.onLevelChanged(this, clamp01(downLevel + (downY - event.getY()) / range));
        }
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (!tracking) return false;
        tracking = false;
        if (listener != null) listener.onLevelTouchEnd(this);
        // Only a completed gesture counts as a click; a cancelled one still ends tracking and
        // notifies the listener.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
        return true;
      default:
        // Other actions, such as additional pointers, are consumed only while a drag is in
        // progress.
        return tracking;
    }
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }

  /** TalkBack increment/decrement → coarse ±10% through the same listener path. */
  @Override
  public boolean performAccessibilityAction(int action, @Nullable Bundle arguments) {
    if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
        || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
      // The step is based on value and clamped, so 0.95 forward reports 1.0. The slider's own
      // level changes only when the owner pushes it back through setLevel.
      float delta = action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 0.1f : -0.1f;
      if (listener != null) {
        listener.onLevelTouchStart(this);
        listener.onLevelChanged(this, clamp01(value + delta));
        listener.onLevelTouchEnd(this);
      }
      return true;
    }
    return super.performAccessibilityAction(action, arguments);
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    // Reported as a seek bar with a percent range so accessibility services announce it as an
    // adjustable control.
    info.setClassName("android.widget.SeekBar");
    info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
        AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT, 0f, 100f, Math.round(value * 100f)));
    // Each direction is advertised only while the value can still move that way.
    if (value < 1f) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
    if (value > 0f) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
  }

  private float dp(float v) { return v * density; }

  /**
   * Clamps any float into 0..1.
   */
  private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
}
