/*
 * Checks whether a URL answers with JSON carrying "user_info" or "server_info", fetching it either
 * through a DohDns resolver or through the system path. Each path keeps its own lazily built,
 * shared client. Any error, non-JSON body or missing key simply yields false.
 */
package com.galrezo.cordova.plugins.mkEXO.cordova;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class SondeVoie {

    private static final String TAG = "SondeVoie";

    public static final String VOIE_DOH    = "doh";
    public static final String VOIE_SYSTEME = "system";

    /**
     * Cached separately, so a probe on one path never reuses the other path's client.
     */
    private static volatile OkHttpClient parDoh;
    private static volatile OkHttpClient parLeSysteme;

    private static OkHttpClient.Builder base(long timeoutMs) {
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        b.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        b.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        b.followRedirects(true);
        b.followSslRedirects(true);
        b.retryOnConnectionFailure(false);
        return b;
    }

    /**
     * Any voie other than "doh", in any case, null included, selects the system client; timeoutMs
     * applies only when that client is first built, and later calls reuse it whatever timeout they
     * pass.
     */
    private static OkHttpClient client(String voie, long timeoutMs) {
        boolean doh = VOIE_DOH.equalsIgnoreCase(voie);
        OkHttpClient local = doh ? parDoh : parLeSysteme;
        if (local != null) return local;

        synchronized (SondeVoie.class) {
            if (doh) {
                if (parDoh == null) {
                    OkHttpClient.Builder b = base(timeoutMs);
                    b.dns(new DohDns(true));
                    parDoh = b.build();
                }
            } else {
                if (parLeSysteme == null) {
                    OkHttpClient.Builder b = base(timeoutMs);
                    b.dns(Dns.SYSTEM);
                    parLeSysteme = b.build();
                }
            }
            return doh ? parDoh : parLeSysteme;
        }
    }

    public static boolean repond(String url, String voie, long timeoutMs) {
        if (url == null || url.isEmpty()) return false;
        try {
            // The URL is not validated here; a malformed one throws inside the try and yields
            // false.
            Request req = new Request.Builder().url(url).method("GET", null).addHeader("accept", "application/json").build();

            Response resp = client(voie, timeoutMs).newCall(req).execute();
            try {
                // A response that fails resp.isSuccessful() counts as no answer, whatever its body.
                if (!resp.isSuccessful()) return false;

                ResponseBody body = resp.body();
                if (body == null) return false;

                String txt = body.string();
                // A non-empty body that is not a JSON object makes the JSONObject constructor
                // throw, which the catch turns into false.
                if (txt.isEmpty()) return false;
                JSONObject obj = new JSONObject(txt);
                return obj.has("user_info") || obj.has("server_info");
            }
            finally {
                resp.close();
            }
        }
        catch (final Throwable t) {
            // La requête (identifiants éventuels) n'est pas journalisée.
            int q = url.indexOf('?');
            String urlAffichee = q >= 0 ? url.substring(0, q) + "?…" : url;
            Log.i(TAG, "Voie « " + voie + " » muette pour " + urlAffichee + " : " + t.getMessage());
            return false;
        }
    }
}
