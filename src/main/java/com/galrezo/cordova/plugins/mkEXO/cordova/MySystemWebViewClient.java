/*
 * Routes the WebView's GET requests whose URL contains the target text through one shared HTTP
 * client configured with a DohDns resolver, whenever DohDns.estActif() allows it. The client then
 * hands the response back to the WebView as a stream with permissive CORS headers. Any failure
 * returns the request to the default Cordova handling. When the render process dies, it closes the
 * native player, destroys the dead WebView and relaunches the app from its launch intent. The
 * shared client is built once and reused by every intercepted request.
 */
package com.galrezo.cordova.plugins.mkEXO.cordova;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galrezo.cordova.plugins.mkEXO.Plugin;
import com.galrezo.cordova.plugins.mkEXO.mkPlayer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MySystemWebViewClient extends SystemWebViewClient {

    private static final String TAG = "MySystemWebViewClient";

	/**
	 * Matched against the lowercased URL, so any casing of this text in the path or query selects
	 * the request.
	 */
	private static final String CIBLE = "player_api";

    /**
     * Volatile so the unsynchronized first read in client() sees a fully built client published by
     * another thread.
     */
    private static volatile OkHttpClient client;

    public MySystemWebViewClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    /**
     * Double-checked lazy initialisation: the fast path skips the lock once the client exists, and
     * the second null check inside the lock stops two threads from each building one.
     */
    private static OkHttpClient client() {
        OkHttpClient local = client;
        if (local != null) return local;
        synchronized (MySystemWebViewClient.class) {
            if (client == null) {
                OkHttpClient.Builder b = new OkHttpClient.Builder();
                b.dns(new DohDns());
                b.connectTimeout(15, TimeUnit.SECONDS);
                b.readTimeout(30, TimeUnit.SECONDS);
                b.followRedirects(true);
                b.followSslRedirects(true);
                client = b.build();
            }
            return client;
        }
    }

    /** Remonte les ContextWrapper jusqu'à l'Activity hôte (peut être null). */
    private static Activity findActivity(Context c) {
        // Unwraps nested wrappers until an Activity appears; a null context or a base context that
        // is not a wrapper ends the loop and yields null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        final boolean plante = detail != null && detail.didCrash();
        LOG.e(TAG, plante
                ? "Le moteur de rendu a planté — relance de l'application."
                : "Le système a tué le moteur de rendu (mémoire) — relance de l'application.");

        // The Activity is looked up before the view is destroyed, because the relaunch below needs
        // it after the view is gone.
        final Activity act = findActivity(view != null ? view.getContext() : null);

        // 1. Ferme le lecteur natif avant toute relance.
        try {
            // The player is released first and the static reference cleared, so a relaunched app
            // does not find a stale instance.
            if (Plugin.player != null) {
                Plugin.player.close();
                Plugin.player = null;
            }
        } catch (Throwable ignored) {}

        // 2. Détache puis détruit la WebView morte.
        try {
            // The view is removed from its parent before destroy() so the hierarchy holds no
            // destroyed WebView; each step is guarded so a failure here does not block the
            // relaunch.
            if (view != null) {
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
                view.destroy();
            }
        } catch (Throwable ignored) {}

        // Still returns true without a relaunch, which tells the system the loss was handled so it
        // does not kill the app process.
        if (act == null || act.isFinishing()) return true;

        // 3. Relance l'application via son intent de lancement (NEW_TASK + CLEAR_TOP),
        //    puis termine explicitement l'ancienne Activity.
        try {
            // NEW_TASK plus CLEAR_TOP starts a fresh task for the launch activity; the old
            // Activity is finished even when no launch intent exists.
            Intent intent = act.getPackageManager()
                    .getLaunchIntentForPackage(act.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                act.startActivity(intent);
            }
            act.finish();
        } catch (Throwable t) {
            LOG.w(TAG, "Relance impossible après la perte du moteur de rendu", t);
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A null request, or an inactive DohDns, keeps the default behaviour.
        if (request == null || !DohDns.estActif()) return super.shouldInterceptRequest(view, request);

        final String url = request.getUrl() != null ? request.getUrl().toString() : null;
        final String methode = request.getMethod();

        // Only plain GETs over http or https whose URL contains CIBLE are taken over; anything
        // else, such as a POST or a data URL, goes to the parent class.
        if (url == null || !"GET".equalsIgnoreCase(methode) || !url.toLowerCase(Locale.ROOT).contains(CIBLE) || !(url.startsWith("http://") || url.startsWith("https://"))) return super.shouldInterceptRequest(view, request);

        Response response = null;

        try {
            Request.Builder b = new Request.Builder().url(url).method("GET", null);

            Map<String, String> headers = request.getRequestHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    String key = e.getKey();
                    if (key == null) continue;
                    String lk = key.toLowerCase(Locale.ROOT);

                    // Host, encoding and connection headers are left to the client itself, so the
                    // stream handed back matches how the client actually fetched it.
                    if ("host".equals(lk) || "accept-encoding".equals(lk) || "connection".equals(lk) || "content-length".equals(lk)) continue;

                    b.addHeader(key, e.getValue() == null ? "" : e.getValue());
                }
            }

            // Runs synchronously; the WebView calls this method off the main thread, so blocking
            // here does not freeze the UI.
            response = client().newCall(b.build()).execute();
            final ResponseBody body = response.body();

            if (body == null) {
                response.close();
                return super.shouldInterceptRequest(view, request);
            }

            String contentType = response.header("Content-Type");
            // Without a Content-Type the body is assumed to be JSON.
            if (contentType == null) contentType = "application/json";

            String mime = contentType, charset = "utf-8";

            // Example: "application/json; charset=UTF-8" gives mime "application/json" and, after
            // lowercasing, charset "utf-8"; quotes around the charset are stripped.
            int semi = contentType.indexOf(';');
            if (semi > 0) {
                mime = contentType.substring(0, semi).trim();
                String p = contentType.substring(semi + 1).toLowerCase(Locale.ROOT);
                int cs = p.indexOf("charset=");
                if (cs >= 0) {
                    charset = p.substring(cs + 8).trim().replace("\"", "");
                }
            }

            Map<String, String> outHeaders = new HashMap<>();
            // These headers let page script read the cross-origin answer.
            outHeaders.put("Access-Control-Allow-Origin", "*");
            outHeaders.put("Access-Control-Allow-Headers", "*");
            outHeaders.put("Access-Control-Allow-Methods", "GET, OPTIONS");

            String reason = response.message();
            // An empty reason phrase is replaced, since WebResourceResponse does not accept an
            // empty one.
            if (reason == null || reason.trim().isEmpty()) reason = "OK";

            final Response fin = response;

            // Ferme la réponse OkHttp quand le WebView ferme le flux.
            InputStream stream = new FilterInputStream(body.byteStream())
            {
                @Override
                public void close() throws IOException {
                    // The finally block releases the response even if closing the stream throws;
                    // without it each intercepted call would keep its connection open.
                    try {
                        super.close();
                    }
                    finally {
                        fin.close();
                    }
                }
            };

            return new WebResourceResponse(mime, charset, response.code(), reason, outHeaders, stream);
        }
        catch (final Throwable t) {
            // The response is closed here only on failure; on success its lifetime belongs to the
            // returned stream.
            if (response != null) response.close();
            LOG.w(TAG, "Interception DNS impossible pour " + sansRequete(url) + " — requete rendue au WebView", t);
            return super.shouldInterceptRequest(view, request);
        }
    }
    
    /**
     * Cuts the query off before logging, e.g. "a/b?x=1" becomes "a/b?…"; a URL without '?' is
     * returned unchanged.
     */
    private static String sansRequete(String url) {
        int q = url.indexOf('?');
        return q >= 0 ? url.substring(0, q) + "?…" : url;
    }
}
