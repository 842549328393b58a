/*
 * Shows a text banner for a fixed five seconds over an activity and hides it again. show and
 * dismiss move work to the main thread; showOnMainThread reuses or inflates one banner per parent
 * and keeps a BannerState in its tag. On first inflation into the player layout it pins the banner
 * near the top. Every display or hideBannerNow bumps a generation counter and replaces the pending
 * hide.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdelia.R;

public final class AppMessageBanner {
    private static final long DISPLAY_DURATION_MS = 5000;

    public static final class BannerState {
        public final float slideOffset;
        public final View container;
        public final TextView textView;
        public final Handler handler = new Handler(Looper.getMainLooper());
        public AppBannerHideRunnable pendingHide;
        public int generation;

        public BannerState(View container, TextView textView) {
            this.container = container;
            this.textView = textView;
            // Slide-in starting offset of 12 dp: density 3.0 gives 36 px.
            this.slideOffset = 12.0f * container.getResources().getDisplayMetrics().density;
        }
    }

    private AppMessageBanner() {
    }

    public static void displayBanner(Activity activity, View attachView, String message) {
        // Calls straight through with no thread hop, so callers must already be on the main
        // thread.
        displayOnMainThread(activity, attachView, message);
    }

    public static void hideBanner(View view) {
        hideBannerNow(view);
    }

    public static void dismiss(View view) {
        if (view == null) {
            return;
        }

        // On the main thread the dismissal runs now; on any other thread it is posted to the view.
        ViewActionRunnable action = new ViewActionRunnable(view, 1);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            view.post(action);
        }
    }

    private static void hideBannerNow(View view) {
        View bannerView = view.findViewById(R.id.player_message_banner);
        if (bannerView != null && bannerView.getTag() instanceof BannerState) {
            BannerState state = (BannerState) bannerView.getTag();
            state.generation++;
            AppBannerHideRunnable hideRunnable = state.pendingHide;
            if (hideRunnable != null) {
                state.handler.removeCallbacks(hideRunnable);
                state.pendingHide = null;
            }
            View currentView = state.container;
            currentView.animate().cancel();
            // Hides instantly, without a fade, and leaves the view attached for the next show.
            currentView.setVisibility(View.GONE);
        }
    }

    private static void displayOnMainThread(Activity activity, View attachView, String message) {
        showOnMainThread(activity, attachView, message);
    }

    /**
     * Applies only to banners added to the layout_main parent with FrameLayout params; anything
     * else keeps its inflated placement.
     */
    private static void placeForPlayer(ViewGroup parent, View banner) {
        if (parent.getId() != R.id.layout_main) {
            return;
        }
        if (!(banner.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        float density = parent.getResources().getDisplayMetrics().density;
        boolean hasClock = parent.findViewById(R.id.tv_clock) != null;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The top margin is 116 dp when a tv_clock view exists under the parent and 66 dp
        // otherwise; at density 3.0 that is 348 or 198 px after rounding.
        params.topMargin = Math.round(density * (hasClock ? 116.0f : 66.0f));
        params.bottomMargin = 0;
        banner.setLayoutParams(params);
    }

    public static void show(Activity activity, View attachView, String message) {
        // A null activity or message, or whitespace-only text, is dropped; otherwise the trimmed
        // text is shown.
        if (activity != null && message != null && !message.trim().isEmpty()) {
            String text = message.trim();
            Runnable runnable = new ShowBannerRunnable(activity, attachView, text, 1);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run();
            } else {
                activity.runOnUiThread(runnable);
            }
        }
    }

    private static void showOnMainThread(Activity activity, View attachView, String message) {
        BannerState state;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            ViewGroup parent = attachView instanceof ViewGroup ? (ViewGroup) attachView : (ViewGroup) activity.findViewById(android.R.id.content);
            if (parent == null) {
                return;
            }

            View existingBanner = parent.findViewById(R.id.player_message_banner);
            // A view with the banner id whose tag is not a BannerState is passed over, and a new
            // banner is inflated.
            if (existingBanner == null || !(existingBanner.getTag() instanceof BannerState)) {
                state = null;
            } else {
                state = (BannerState) existingBanner.getTag();
            }

            if (state == null) {
                View banner = LayoutInflater.from(activity).inflate(R.layout.av_message_banner, parent, false);
                parent.addView(banner);
                // Placement runs only when the banner is first inflated, so a clock view added
                // later does not move an existing banner.
                placeForPlayer(parent, banner);
                state = new BannerState(banner, banner.findViewById(R.id.player_message_text));
                banner.setTag(state);
            }

            // Removing the previous hide stops it from running before the new five-second period
            // ends.
            int generation = ++state.generation;
            AppBannerHideRunnable hideRunnable = state.pendingHide;
            Handler handler = state.handler;
            if (hideRunnable != null) {
                handler.removeCallbacks(hideRunnable);
            }

            View bannerView = state.container;
            bannerView.animate().cancel();
            state.textView.setText(message);
            // A hidden banner fades and slides in over 220 ms; a visible one just takes the new
            // text and snaps to rest, so repeated messages are not animated again.
            if (bannerView.getVisibility() != View.VISIBLE) {
                bannerView.setAlpha(0.0F);
                bannerView.setTranslationY(state.slideOffset);
                bannerView.setVisibility(View.VISIBLE);
                bannerView.animate().alpha(1.0F).translationY(0.0F).setDuration(220L).start();
            } else {
                bannerView.setAlpha(1.0F);
                bannerView.setTranslationY(0.0F);
            }
            bannerView.announceForAccessibility(message);
            // Each display restarts a full DISPLAY_DURATION_MS wait, whatever the message length.
            handler.postDelayed(state.pendingHide = new AppBannerHideRunnable(state, generation, 0), DISPLAY_DURATION_MS);
        }
    }
}
