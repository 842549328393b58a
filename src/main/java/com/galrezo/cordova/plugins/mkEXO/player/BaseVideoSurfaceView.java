/*
 * Surface view that forwards its holder's create, resize and destroy events to a set of listeners.
 * It also sizes itself from the known video frame ratio, which wins, or from a requested ratio.
 * Listeners may join after the surface exists and still receive it at once. Ratio setters store
 * their values and trigger requestLayout(), and onMeasure reads them on the next pass.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Surface vidéo qui relaie le cycle de vie de sa surface à des écouteurs et se
 * dimensionne selon le ratio du cadre vidéo ou un ratio voulu.
 */
public class BaseVideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /** Écouteur du cycle de vie de la surface. */
    public interface SurfaceListener {
        void onSurfaceCreated(@NonNull Surface surface);
        void onSurfaceSizeChanged(int width, int height);
        void onSurfaceDestroyed();
    }

    /**
     * Copy-on-write so listeners may add or remove themselves during a callback without breaking
     * the iteration in progress.
     */
    private final CopyOnWriteArrayList<SurfaceListener> listeners = new CopyOnWriteArrayList<>();

    /** Ratio largeur/hauteur voulu (ex. 16/9), ou 0 pour le dimensionnement standard. */
    private float desiredAspect = 0f;

    /** Ratio d'aspect du cadre vidéo, ou 0 si inconnu. */
    private float videoAspect  = 0f;      // largeur / hauteur
    private float videoOverX   = 1f;      // facteur de débordement horizontal
    private float videoOverY   = 1f;      // facteur de débordement vertical
    private boolean videoCover = false;   // recouvrement de la zone plutôt qu'ajustement

    public BaseVideoSurfaceView(Context context) {
        super(context);
        init();
    }

    public BaseVideoSurfaceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseVideoSurfaceView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getHolder().addCallback(this);
        // Keeps the screen awake while this view is attached and visible.
        setKeepScreenOn(true);
    }

    /** Abonnement d'un écouteur ; s'il y a déjà une surface, le rappelle immédiatement. */
    public void addSurfaceListener(@NonNull SurfaceListener l) {
        // A listener already registered is ignored and gets no second onSurfaceCreated; a new one
        // receives the current surface right away if it is valid.
        if (!listeners.addIfAbsent(l)) return;
        Surface s = getHolder().getSurface();
        if (s != null && s.isValid()) {
            l.onSurfaceCreated(s);
        }
    }

    /** Fixe le ratio d'aspect voulu (largeur/hauteur) et redemande une mesure. */
    public void setDesiredAspectRatio(float ratio) {
        this.desiredAspect = ratio;
        requestLayout();
    }

    /** Oublie un ratio mémorisé et rend le dimensionnement standard. */
    public void clearDesiredAspectRatio() {
        this.desiredAspect = 0f;
        requestLayout();
    }

    /**
     * Informe du cadre vidéo réel et des facteurs de débordement. Ne redemande une
     * mesure qu'en cas de changement.
     */
    public void setVideoAspect(float videoAR, float overX, float overY, boolean cover) {
        // A zero or negative ratio clears the video frame rather than being stored.
        if (videoAR <= 0f) { clearVideoAspect(); return; }
        if (this.videoAspect == videoAR && this.videoOverX == overX
                && this.videoOverY == overY && this.videoCover == cover) {
            return;
        }
        this.videoAspect = videoAR;
        // Factors of zero or below fall back to 1, so the measured size can never collapse to zero
        // through them.
        this.videoOverX = overX > 0f ? overX : 1f;
        this.videoOverY = overY > 0f ? overY : 1f;
        this.videoCover = cover;
        requestLayout();
    }

    /** Oublie le ratio du cadre vidéo. */
    public void clearVideoAspect() {
        if (this.videoAspect == 0f) return;
        this.videoAspect = 0f;
        this.videoOverX = 1f;
        this.videoOverY = 1f;
        this.videoCover = false;
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Priorité : cadre vidéo connu, dimensionné avec ses facteurs de débordement.
        if (videoAspect > 0f) {
            int availW = MeasureSpec.getSize(widthMeasureSpec);
            int availH = MeasureSpec.getSize(heightMeasureSpec);
            if (availW > 0 && availH > 0) {
                float W = availW, H = availH, w, h;
                // Fit keeps the whole frame inside, cover fills the area. Example: area 1080x1920
                // (0.5625) with a 16:9 video (1.778): fit takes w=1080, h=607.5; cover takes
                // h=1920, w≈3413.3.
                if (videoCover ? (W / H <= videoAspect) : (W / H > videoAspect)) {
                    h = H; w = h * videoAspect;
                } else {
                    w = W; h = w / videoAspect;
                }
                // Overflow factors scale after fitting and rounding happens last: 607.5 becomes
                // 608, and overX 1.1 turns w=1080 into 1188.
                setMeasuredDimension(
                        Math.round(w * videoOverX),
                        Math.round(h * videoOverY));
                return;
            }
        }

        // Sinon, ratio voulu si défini, sinon dimensionnement standard.
        if (desiredAspect <= 0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int availW = MeasureSpec.getSize(widthMeasureSpec);
        int availH = MeasureSpec.getSize(heightMeasureSpec);
        if (availW <= 0 || availH <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Tient dans l'emplacement en gardant le ratio voulu.
        int measuredWidth;
        int measuredHeight;
        float avail = (float) availW / (float) availH;

        // Example: 1000x1000 with a ratio of 16/9 is not wider than the ratio, so width stays 1000
        // and height is 562.5 truncated to 562, unlike the rounding in the video path.
        if (avail > desiredAspect) {
            measuredHeight = availH;
            measuredWidth = (int) (measuredHeight * desiredAspect);
        } else {
            measuredWidth = availW;
            measuredHeight = (int) (measuredWidth / desiredAspect);
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /** Désabonnement. */
    public void removeSurfaceListener(@NonNull SurfaceListener l) {
        listeners.remove(l);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        Surface s = holder.getSurface();
        // An invalid surface is not passed on, so listeners only ever receive usable surfaces.
        if (s == null || !s.isValid()) return;
        for (SurfaceListener l : listeners) {
            // A throwing listener is skipped so the others are still notified.
            try { l.onSurfaceCreated(s); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        // Zero-sized changes are dropped, so listeners only see real dimensions.
        if (width <= 0 || height <= 0) return;
        for (SurfaceListener l : listeners) {
            try { l.onSurfaceSizeChanged(width, height); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        for (SurfaceListener l : listeners) {
            try { l.onSurfaceDestroyed(); } catch (Throwable ignored) {}
        }
    }
}
