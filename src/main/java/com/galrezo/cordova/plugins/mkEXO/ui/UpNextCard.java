/*
 * The "next episode" card shown near the end of an episode: the next title, a CountdownRing that
 * fills over the given seconds, and two buttons. When the ring is full, or on "play now", the
 * listener plays the next episode; "watch credits" hides the card and lets the episode end.
 */
package com.galrezo.cordova.plugins.mkEXO.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrezo.cordova.plugins.mkEXO.ClickDispatcher;

public final class UpNextCard {

    /** What the card's choices do. */
    public interface Listener {
        void onPlayNext();
        void onWatchCredits();
    }

    private static final long TICK_MS = 100L;

    private final LinearLayout card;
    private final CountdownRing ring;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long countdownMs;
    private long startedAt;
    private final Listener listener;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            float elapsed = (SystemClock.uptimeMillis() - startedAt) / (float) countdownMs;
            ring.setElapsed(elapsed);
            if (elapsed >= 1f) onPlayClick(UpNextCard.this, listener, ring);
            else handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Shows the card in the bottom corner of host, counting down seconds before the next episode.
     * heading is the "now playing next" line, playNow and credits the two buttons' words.
     */
    public UpNextCard(ViewGroup host, String heading, String nextTitle, int seconds,
                      String playNow, String credits, Listener listener) {
        Context context = host.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        this.listener = listener;
        this.countdownMs = seconds * 1000L;
        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(0xF0181818);
        int pad = Math.round(16 * density);
        card.setPadding(pad, pad, pad, pad);
        ring = new CountdownRing(context);
        card.addView(ring, new LinearLayout.LayoutParams(Math.round(40 * density), Math.round(40 * density)));
        TextView head = new TextView(context);
        head.setText(heading);
        head.setTextColor(0xFF9E9E9E);
        card.addView(head);
        TextView title = new TextView(context);
        title.setText(nextTitle);
        title.setTextColor(Color.WHITE);
        card.addView(title);
        Button play = new Button(context);
        play.setText(playNow);
        play.setOnClickListener(new ClickDispatcher(this, 1, listener));
        card.addView(play);
        Button rest = new Button(context);
        rest.setText(credits);
        rest.setOnClickListener(v -> {
            hide(true);
            listener.onWatchCredits();
        });
        card.addView(rest);
        host.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        play.requestFocus();
        startedAt = SystemClock.uptimeMillis();
        handler.post(tick);
    }

    public boolean isShowing() {
        return card.getParent() != null;
    }

    /** Stops the countdown and removes the card, fading it out when animate. */
    public void hide(boolean animate) {
        handler.removeCallbacks(tick);
        ViewGroup parent = (ViewGroup) card.getParent();
        if (parent == null) return;
        if (animate) {
            card.animate().alpha(0f).setDuration(160).withEndAction(() -> parent.removeView(card)).start();
        } else {
            parent.removeView(card);
        }
    }

    /** "Play now", or the end of the countdown: the card goes and the next episode plays. */
    public static void onPlayClick(UpNextCard card, Listener listener, View v) {
        if (!card.isShowing() || card.card.getAlpha() < 1f) return;
        card.hide(false);
        listener.onPlayNext();
    }
}
