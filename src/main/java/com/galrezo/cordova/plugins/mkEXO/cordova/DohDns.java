/*
 * Implements OkHttp's Dns interface by resolving hostnames to IPv4 addresses through
 * DNS-over-HTTPS JSON endpoints. It falls back to the system resolver when DoH is off, when the
 * host is a literal address, or when no endpoint answers. The provider choice, the on/off switch,
 * the lazily built HTTP client and the result cache are all static and shared by every instance;
 * only forcer belongs to one instance. lookup checks for literals, bootstrap hosts and cache hits;
 * interroger then walks the providers, starting with the last one that answered, and analyser
 * parses the JSON. The DoH client resolves the providers' own hosts from hard-coded IPs.
 */
package com.galrezo.cordova.plugins.mkEXO.cordova;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolveur DNS-over-HTTPS (okhttp3.Dns), avec repli sur le DNS systeme.
 */
public final class DohDns implements Dns {

    private static final String TAG = "DohDns";

    //  FOURNISSEURS DoH connus.
    public static final String FOURNISSEUR_CLOUDFLARE = "cloudflare"; // defaut
    public static final String FOURNISSEUR_GOOGLE     = "google";
    public static final String FOURNISSEUR_ADGUARD    = "adguard";    // sans filtrage
    public static final String FOURNISSEUR_DNSSB      = "dnssb";

    /** URL-modele du point DoH (API type-Google dns-json) de chaque fournisseur. */
    private static final Map<String, String> POINTS = new HashMap<>();
    static {
        POINTS.put(FOURNISSEUR_CLOUDFLARE, "https://cloudflare-dns.com/dns-query?name=%s&type=A");
        POINTS.put(FOURNISSEUR_GOOGLE,     "https://dns.google/resolve?name=%s&type=A");
        POINTS.put(FOURNISSEUR_ADGUARD,    "https://unfiltered.adguard-dns.com/resolve?name=%s&type=A");
        POINTS.put(FOURNISSEUR_DNSSB,      "https://doh.sb/dns-query?name=%s&type=A");
    }

    /**
     * Hotes d'AMORCAGE du client DoH : leurs IP en dur.
     * Les resolveurs DoH etant joignables par ces IP, ces hotes n'ont pas a
     * etre resolus pour interroger un resolveur → les utiliser ne declenche
     * JAMAIS de resolution recursive.
     */
    private static final Map<String, String[]> AMORCAGE = new HashMap<>();
    static {
        AMORCAGE.put("cloudflare-dns.com", new String[]{"1.1.1.1", "1.0.0.1"});
        AMORCAGE.put("dns.google",         new String[]{"8.8.8.8", "8.8.4.4"});
        AMORCAGE.put("unfiltered.adguard-dns.com", new String[]{"94.140.14.140", "94.140.14.141"});
        AMORCAGE.put("doh.sb",             new String[]{"185.222.222.222", "45.11.45.11"});
    }

    /**
     * Reglage : la propriete systeme "evdelia.doh.url" (modele a %s, ex.
     * http://127.0.0.1:8053/resolve?name=%s&type=A) remplace le point de chaque fournisseur,
     * pour interroger un serveur DoH de cette machine plutot que les IP en dur.
     */
    public static final String PROPRIETE_POINT = "evdelia.doh.url";

    /** Duree minimale de mise en cache d'une resolution. */
    private static final long TTL_PLANCHER_MS = 5L * 60L * 1000L;
    /** Delais du client DoH. */
    private static final long DELAI_MS = 4000L;

    //  ETAT GLOBAL mutable, partage par TOUTES les instances.
    // FOURNISSEUR PREFERE : cloudflare par defaut.
    //  -> l'ordre essaie le fournisseur en service EN PREMIER, les autres en repli.
    private static volatile String fournisseur = FOURNISSEUR_CLOUDFLARE;
    // Fournisseur qui a repondu en dernier
    private static volatile String fournisseurEnService = FOURNISSEUR_CLOUDFLARE;
    /**
     * When false, lookup hands every name to the system resolver, except on instances built with
     * forcer set to true.
     */
    private static volatile boolean actif = true;

    //  Client HTTP des requetes DoH, cree a la demande.
    private static volatile OkHttpClient clientDoh;

    /** Client HTTP DoH (delais de 4 s, hotes d'amorcage resolus par leurs IP en dur). */
    private static OkHttpClient client() {
        // Double-checked initialisation: the volatile field is read once without locking, and the
        // check is repeated under the class lock so only one client is ever built.
        OkHttpClient c = clientDoh;
        if (c != null) return c;
        synchronized (DohDns.class) {
            if (clientDoh == null) {
                clientDoh = new OkHttpClient.Builder()
                    .connectTimeout(DELAI_MS, TimeUnit.MILLISECONDS)
                    .readTimeout(DELAI_MS, TimeUnit.MILLISECONDS)
                    // Les hotes d'amorcage sont resolus sans DNS.
                    .dns(new Dns() {
                        @Override
                        public List lookup(String host) throws UnknownHostException {
                            // Hosts that are not bootstrap hosts go straight to the system
                            // resolver, never back through DohDns, so a DoH query cannot trigger
                            // another DoH query.
                            String[] ips = AMORCAGE.get(host.toLowerCase(Locale.ROOT));
                            if (ips != null) return versAdresses(host, ips);
                            return Dns.SYSTEM.lookup(host);
                        }
                    })
                    .build();
            }
            return clientDoh;
        }
    }

    /**
     * Keyed by lowercase hostname; each value holds an absolute expiry time in epoch milliseconds
     * and is dropped whenever the provider changes or DoH is turned off.
     */
    private static final Map<String, Entree> CACHE = new ConcurrentHashMap<>();

    private final boolean forcer;

    public DohDns() { this(false); }

    /** @param forcer true : resolution DoH meme si le resolveur est desactive globalement. */
    public DohDns(boolean forcer) { this.forcer = forcer; }

    //  Reglages

    /** Active ou desactive la resolution DoH ; la desactivation vide le cache. */
    public static void setActif(boolean actif) {
        // Only turning DoH off clears the cache; turning it back on starts with whatever the cache
        // then holds, which is empty after a disable.
        DohDns.actif = actif;
        if (!actif) CACHE.clear();
    }

    public static boolean estActif() {
        return actif;
    }

    /**
     * Change le fournisseur prefere (ignore si inconnu ou inchange) et vide le cache.
     */
    public static void setFournisseur(String nom) {
        // A null or unknown name is ignored without an error, and re-selecting the current
        // provider keeps the cache.
        if (nom == null || !POINTS.containsKey(nom) || nom.equals(fournisseur)) return;
        fournisseur = nom;
        // La préférence utilisateur fait foi immédiatement : on part dessus.
        fournisseurEnService = nom;
        CACHE.clear();
        Log.i(TAG, "Fournisseur DNS : " + nom);
    }

    /** Fournisseur prefere. */
    public static String getFournisseur() {
        return fournisseur;
    }

    /** Le fournisseur qui RESOUD reellement MAINTENANT. */
    public static String getFournisseurEnService() {
        return fournisseurEnService;
    }

    /** Fournisseurs connus, dans l'ordre de repli. */
    public static List<String> fournisseursDisponibles() {
        // ordreDInterrogation uses this fixed order after putting the active provider first.
        return Arrays.asList(FOURNISSEUR_CLOUDFLARE, FOURNISSEUR_GOOGLE,
                FOURNISSEUR_ADGUARD, FOURNISSEUR_DNSSB);
    }

    /** Hotes d'AMORCAGE et leurs IP. */
    public static Map getAmorcage() {
        // Returns the same map instance that lookup and the DoH client read.
        return AMORCAGE;
    }

    public static void viderCache() {
        CACHE.clear();
    }

    //  Resolution
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // Literals, bootstrap hosts and cache hits are checked before any network call; a DoH
        // answer is cached, and any failure falls back to the system lookup.
        if (hostname == null) throw new UnknownHostException("hostname null");

        // Inactif : on delegue au DNS systeme
        if (!actif && !forcer) return Dns.SYSTEM.lookup(hostname);

        // Hote litteral : nul besoin de DoH
        if (estLitterale(hostname)) return Dns.SYSTEM.lookup(hostname);

        // Hote d'amorcage : IP deja connues → pas de resolution recursive
        String[] amorcage = AMORCAGE.get(hostname.toLowerCase(Locale.ROOT));
        if (amorcage != null) return versAdresses(hostname, amorcage);

        String cle = hostname.toLowerCase(Locale.ROOT);
        long maintenant = System.currentTimeMillis();
        Entree c = CACHE.get(cle);
        // An expired entry is removed first, so if the later lookup falls back to the system
        // resolver, nothing stays in the cache for that name.
        if (c != null && c.expiresAtMillis > maintenant) return c.addresses;
        if (c != null) CACHE.remove(cle);

        try {
            Reponse r = interroger(hostname);
            if (r != null && !r.adresses.isEmpty()) {
                // versAdresses drops strings that are not IPv4; if none are left it throws
                // UnknownHostException, which the catch below turns into a system fallback.
                List<InetAddress> res = versAdresses(hostname, (String[]) r.adresses.toArray(new String[0]));
                // Example: a 60 s TTL gives 60000 ms, which is raised to 300000 ms; a 600 s TTL
                // keeps its 600000 ms.
                long duree = Math.max(r.ttlMillis, TTL_PLANCHER_MS);
                CACHE.put(cle, new Entree(maintenant + duree, res));
                return res;
            }
        } catch (Throwable t) {
            // Throwable also covers the UnsupportedEncodingException from interroger and the
            // UnknownHostException from versAdresses.
            Log.w(TAG, "R\u00e9solution DoH impossible pour " + hostname + " \u2014 repli syst\u00e8me", t);
        }
        // Reached both after an exception and when no provider gave addresses; an
        // UnknownHostException from the system resolver goes to the caller.
        return Dns.SYSTEM.lookup(hostname);
    }

    //  On essaie le fournisseur en service, puis les autres s'il est
    //  injoignable ou sans reponse exploitable.
    private static Reponse interroger(String hostname) throws UnsupportedEncodingException {
        // The hostname is encoded once and reused for every provider's template.
        String encode = URLEncoder.encode(hostname, "UTF-8");
        for (String f : ordreDInterrogation()) {
            String gabarit = System.getProperty(PROPRIETE_POINT, POINTS.get(f));
            if (gabarit == null) continue;
            try {
                Request request = new Request.Builder()
                        .url(String.format(gabarit, encode))
                        .addHeader("accept", "application/dns-json")
                        .method("GET", null)
                        .build();
                // try-with-resources closes each response, whether its answer is used or not.
                try (Response response = client().newCall(request).execute()) {
                    Reponse r = null;
                    if (response.isSuccessful() && response.body() != null) {
                        r = analyser(response.body().string());
                    }
                    // A non-2xx status, a missing body or an answer with no A record moves on to
                    // the next provider without logging anything.
                    if (r != null && !r.adresses.isEmpty()) {
                        // Example: cloudflare times out and google answers, so
                        // fournisseurEnService becomes google and the next lookup tries google
                        // first.
                        if (!f.equals(fournisseurEnService)) {
                            Log.i(TAG, "Point DoH \u00ab " + fournisseurEnService
                                    + " \u00bb muet \u2014 on passe \u00e0 \u00ab " + f + " \u00bb");
                            fournisseurEnService = f;
                        }
                        return r;
                    }
                }
            } catch (Throwable ligneSuivante) {
                // This covers connection failures, the client's timeouts and JSONException from
                // analyser; the loop then tries the next provider.
                Log.w(TAG, "Point DoH \u00ab " + f + " \u00bb injoignable pour " + hostname, ligneSuivante);
            }
        }
        return null; // aucun point exploitable → appelant replie sur le systeme
    }
    private static List<String> ordreDInterrogation() {
        ArrayList<String> ordre = new ArrayList<>(5);
        String enService = fournisseurEnService;
        // Example: if google is active, the order is google, cloudflare, adguard, dnssb.
        if (POINTS.containsKey(enService)) ordre.add(enService);
        for (String f : fournisseursDisponibles()) {
            if (!f.equals(enService)) ordre.add(f);
        }
        return ordre;
    }

    private static Reponse analyser(String json) throws JSONException {
        JSONObject racine = new JSONObject(json);
        // A missing Status reads as -1, so only an explicit 0 is accepted.
        if (racine.optInt("Status", -1) != 0) return null;
        JSONArray answer = racine.optJSONArray("Answer");
        if (answer == null || answer.length() == 0) return null;

        Reponse r = new Reponse();
        long plusCourt = Long.MAX_VALUE;
        for (int i = 0; i < answer.length(); i++) {
            JSONObject enr = answer.optJSONObject(i);
            // Only type 1 entries are kept, so CNAME entries add neither an address nor a TTL.
            if (enr == null || enr.optInt("type", -1) != 1) continue;
            String ip = enr.optString("data", null);
            if (ip == null || ip.isEmpty()) continue;
            r.adresses.add(ip);
            // A missing TTL counts as 60 s, and a zero or negative TTL never becomes the minimum.
            long ttl = enr.optLong("TTL", 60);
            if (ttl > 0 && ttl < plusCourt) plusCourt = ttl;
        }
        // Example: TTLs of 30 and 120 give 30000 ms, which lookup later raises to the floor; with
        // no positive TTL the value is 60000 ms.
        r.ttlMillis = (plusCourt == Long.MAX_VALUE ? 60L : plusCourt) * 1000L;
        return r;
    }

    //  Outils
    /** Adresses de l'hote a partir d'IPv4 en dur, sans resolution. */
    private static List<InetAddress> versAdresses(String host, String[] ips) throws UnknownHostException {
        // Strings that do not parse are skipped; an empty result throws UnknownHostException, and
        // a non-empty result is returned as an unmodifiable list.
        ArrayList<InetAddress> out = new ArrayList<>(ips.length);
        for (String ip : ips) {
            byte[] b = octetsIpv4(ip);
            // getByAddress attaches the hostname to the raw bytes without any lookup.
            if (b != null) out.add(InetAddress.getByAddress(host, b));
        }
        if (out.isEmpty()) throw new UnknownHostException(host);
        return Collections.unmodifiableList(out);
    }

    /** Octets d'une IPv4 "a.b.c.d" — null si non numerique (JAMAIS de DNS). */
    private static byte[] octetsIpv4(String ip) {
        if (ip == null) return null;
        // "1.2.3" splits into three parts and yields null; letters or values above 255 also yield
        // null.
        String[] o = ip.trim().split("\\.");
        if (o.length != 4) return null;
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            try {
                int v = Integer.parseInt(o[i]);
                if (v < 0 || v > 255) return null;
                // Values from 128 to 255 keep their bit pattern in the signed byte: 200 is stored
                // as -56, and InetAddress reads it back as octet 200.
                b[i] = (byte) v;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return b;
    }

    /** IPv6 litterale ("[::1]") ou IPv4 tout en chiffres — pas un nom a resoudre. */
    private static boolean estLitterale(String hostname) {
        // Any colon marks the name as an IPv6 literal, bracketed or not.
        if (hostname.indexOf(':') >= 0) return true;
        int points = 0;
        for (int i = 0; i < hostname.length(); i++) {
            char c = hostname.charAt(i);
            if (c == '.') points++;
            else if (c < '0' || c > '9') return false;
        }
        return points == 3;
    }

    //  Types internes
    public static final class Entree {
        /**
         * Holds the unmodifiable list built by versAdresses, and expiresAtMillis holds the
         * absolute expiry time in epoch milliseconds.
         */
        public final List addresses;
        public final long expiresAtMillis;
        public Entree(long exp, List a) { addresses = a; expiresAtMillis = exp; }
    }

    public static final class Reponse {
        /**
         * A record data strings in answer order, with ttlMillis set by analyser from the shortest
         * positive TTL.
         */
        public final ArrayList adresses = new ArrayList<>();
        public long ttlMillis;
    }
}
