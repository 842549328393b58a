/*
 * Shows a short-lived text banner over an activity and hides it again. show and dismiss move work
 * to the main thread; afficherSurLeMain reuses or inflates one banner per parent and keeps its
 * Etat in the view tag. Each display bumps a generation counter, cancels the previous hide and
 * posts a new one timed by message length, while hideBannerNow bumps the counter and hides at
 * once.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdelia.R;

public final class ApMessageBanner {
    private static final long ANIMATION_MS = 220;
    /**
     * Display time is min(DUREE_MAX_MS, DUREE_MIN_MS + length × DUREE_PAR_CARACTERE_MS): 20
     * characters give 3000 + 1100 = 4100 ms, and from 110 characters (3000 + 6050 = 9050) the 9000
     * ms cap applies.
     */
    private static final long DUREE_MAX_MS = 9000;
    private static final long DUREE_MIN_MS = 3000;
    private static final long DUREE_PAR_CARACTERE_MS = 55;

    /**
     * Per-banner state stored as the banner view's tag, so a later call finds it again through
     * findViewById.
     */
    public static final class Etat {
        public int generation;
        public ApBannerHideRunnable pendingHide;
        public final View container;
        public final TextView textView;
        public final Handler handler = new Handler(Looper.getMainLooper());
        public final float slideOffset;

        public Etat(View view, TextView textView) {
            this.container = view;
            this.textView = textView;
            // Starting offset of the slide-in, 14 dp in pixels: density 2.0 gives 28 px.
            this.slideOffset = 14.0F * view.getResources().getDisplayMetrics().density;
        }
    }

    private ApMessageBanner() {
    }

    /**
     * No thread hop happens here, so callers must already be on the main thread.
     */
    public static void displayBanner(Activity activity, View attachView, String message) {
        displayBannerOnMainThread(activity, attachView, message);
    }

    public static void hideBanner(View view) {
        hideBannerNow(view);
    }

    private static void afficherSurLeMain(Activity activity, View attachView, String message) {
        Etat etat;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            ViewGroup parent = attachView instanceof ViewGroup ? (ViewGroup) attachView : (ViewGroup) activity.findViewById(android.R.id.content);
            if (parent == null) {
                return;
            }

            View existingBanner = parent.findViewById(R.id.ap_message_banner);
            // A view with the banner id but without an Etat tag is passed over, and a fresh banner
            // is added beside it.
            if (!(existingBanner == null || !(existingBanner.getTag() instanceof Etat))) {
                etat = (Etat) existingBanner.getTag();
            } else {
                etat = null;
            }

            if (etat == null) {
                View banner = LayoutInflater.from(activity).inflate(R.layout.view_ap_message, parent, false);
                parent.addView(banner);
                etat = new Etat(banner, banner.findViewById(R.id.ap_message_text));
                banner.setTag(etat);
            }

            // Raising the generation leaves any hide runnable posted earlier holding an older
            // number.
            int generation = ++etat.generation;
            ApBannerHideRunnable hideRunnable = etat.pendingHide;
            Handler handler = etat.handler;
            if (hideRunnable != null) {
                handler.removeCallbacks(hideRunnable);
            }

            View bannerView = etat.container;
            bannerView.animate().cancel();
            etat.textView.setText(message);
            if (bannerView.getVisibility() != View.VISIBLE) {
                bannerView.setAlpha(0.0F);
                bannerView.setTranslationY(etat.slideOffset);
                bannerView.setVisibility(View.VISIBLE);
                bannerView.animate().alpha(1.0F).translationY(0.0F).setDuration(ANIMATION_MS).start();
            } else {
                bannerView.setAlpha(1.0F);
                bannerView.setTranslationY(0.0F);
            }
            bannerView.announceForAccessibility(message);
            // The new hide is stored in pendingHide so the next display or hideBannerNow can
            // remove it.
            handler.postDelayed(etat.pendingHide = new ApBannerHideRunnable(etat, generation, 0), Math.min(DUREE_MAX_MS, DUREE_MIN_MS + (long) message.length() * DUREE_PAR_CARACTERE_MS));
        }
    }

    public static void show(Activity activity, View attachView, String message) {
        // A null activity, a null message or a whitespace-only message does nothing; any other
        // text is trimmed before showing.
        if (activity != null && message != null && !message.trim().isEmpty()) {
            String text = message.trim();
            Runnable runnable = new ShowBannerRunnable(activity, attachView, text, 0);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run();
            } else {
                activity.runOnUiThread(runnable);
            }
        }
    }

    public static void dismiss(View view) {
        if (view == null) {
            return;
        }
        ViewActionRunnable action = new ViewActionRunnable(view, 0);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            view.post(action);
        }
    }

    private static void hideBannerNow(View view) {
        View bannerView = view.findViewById(R.id.ap_message_banner);
        if (bannerView != null && bannerView.getTag() instanceof Etat) {
            Etat etat = (Etat) bannerView.getTag();
            etat.generation++;
            ApBannerHideRunnable hideRunnable = etat.pendingHide;
            if (hideRunnable != null) {
                etat.handler.removeCallbacks(hideRunnable);
                etat.pendingHide = null;
            }
            View currentView = etat.container;
            currentView.animate().cancel();
            // The banner disappears at once with no fade, and it stays in the hierarchy for reuse
            // by the next display.
            currentView.setVisibility(View.GONE);
        }
    }

    private static void displayBannerOnMainThread(Activity activity, View attachView, String message) {
        afficherSurLeMain(activity, attachView, message);
    }
}
