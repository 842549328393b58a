/*
 * Resolves the host named in a URL to its first IPv4 address over DNS-over-HTTPS, and keeps
 * results in a shared in-memory map keyed by the lowercase host. resolveFromUrl extracts the host
 * and returns an unexpired cache entry if one exists. Otherwise it asks DnsUtils.resolveIpNonLocal
 * whether the host qualifies, then tries each endpoint in list order. parseDnsJson turns each JSON
 * body into a DnsResult that pairs a DnsInfo with a TTL in milliseconds. The first endpoint with
 * an A record wins and is cached; if every endpoint fails, an IllegalStateException ends the call.
 */
package com.galrezo.cordova.plugins.mkEXO.cordova;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DnsOverHttpsResolver {

    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient(new OkHttpClient.Builder());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Each template takes the URL-encoded host at %s and asks for A records; the list order is the
     * fallback order, so the first entry is always tried first.
     */
    private static final List<String> DOH_ENDPOINTS = Collections.unmodifiableList(
        Arrays.asList(
            "https://dns.google/resolve?name=%s&type=A",            // Google
            "https://dns.cleanbrowsing.org/dns-query?name=%s&type=A", // CleanBrowsing
            "https://dns.quad9.net/dns-query?name=%s&type=A",       // Quad9
            "https://cloudflare-dns.com/dns-query?name=%s&type=A"   // Cloudflare
        )
    );

    // Cache interne (indexé par hostname en lowercase)
    public static final Map<String, CacheEntry> CACHE = new ConcurrentHashMap<>();

    /** Extrait uniquement le hostname depuis une URL HTTP(S). */
    private static String extractHost(String url) throws MalformedURLException {
        String normalized = (url.startsWith("http://") || url.startsWith("https://")) ? url : "http://" + url;
        return new URL(normalized).getHost();
    }

    /**
     * Parse la réponse JSON DoH et construit un {@link DnsResult}.
     *
     * @param qName  nom de l'hôte — conservé (sans point final) pour "domain"
     * @param jsonStr le corps JSON de la réponse DoH
     * @return Un {@link DnsResult} contenant le {@link DnsInfo} et le TTL en ms, ou null si aucune ligne A.
     * @throws IOException si le JSON est invalide
     */
    private static DnsResult parseDnsJson(String qName, String jsonStr, boolean ipNonLocal) throws IOException {
        JsonNode root = MAPPER.readTree(jsonStr);

        JsonNode statusNode = root.get("Status");
        // A missing Status, a non-integer Status or any nonzero Status yields null, and the caller
        // then moves on to the next endpoint.
        if (statusNode == null || !(statusNode instanceof IntNode) || statusNode.intValue() != 0) {
            return null;
        }

        JsonNode answerArr = root.get("Answer");
        if (answerArr == null || !(answerArr instanceof ArrayNode) || answerArr.isEmpty()) {
            return null;
        }

        String domain = stripTrailingDot(qName);
        String canonical = null;
        String ipv4 = null;
        long minTtl = Long.MAX_VALUE;

        // A single pass keeps the first CNAME and the first A record it sees, plus the smallest
        // positive TTL across all answers, including answers of other types.
        for (JsonNode ans : answerArr) {
            int type = ans.path("type").asInt();
            String data = ans.path("data").textValue();
            // TTL parfois absent ou = 0 : seuls les TTL positifs comptent
            long ttl = ans.path("TTL").asLong();
            if (ttl > 0 && ttl < minTtl) {
                minTtl = ttl;
            }

            if (type == 5 && data != null && canonical == null) {
                // record CNAME
                canonical = stripTrailingDot(data);
            } else if (type == 1 && data != null && ipv4 == null) {
                // record A
                ipv4 = data;
            }
        }

        // An answer with only CNAME or only IPv6 records leaves ipv4 null, which the caller treats
        // as no usable answer.
        if (ipv4 == null) {
            return null;
        }

        // TTL effectif (évite 0 ou +MAX_VALUE), 60 s par défaut
        long effectiveTtl = (minTtl == Long.MAX_VALUE || minTtl <= 0) ? 60L : minTtl;
        long ttlMs = effectiveTtl * 1000L;

        DnsInfo info = new DnsInfo(domain, canonical, ipv4, ipNonLocal);
        return new DnsResult(info, ttlMs);
    }

    /**
     * Résout l’URL donnée (http:// ou https://), retourne un DnsInfo :
     *   • depuis le cache mémoire si l’entrée n’a pas expiré ;
     *   • via DNS-over-HTTPS sinon.
     *
     * On renvoie la première adresse IPv4 trouvée – un DNS qui
     * ne répond pas OU qui ne renvoie que de l’IPv6 ne déclenchera
     * donc pas d’exception tant qu’au moins un des résolveurs expose
     * une ligne A exploitable.
     */
    public static DnsInfo resolveFromUrl(String siteUrl)
            throws UnsupportedEncodingException,
                   MalformedURLException,
                   UnknownHostException {

        String qName = extractHost(siteUrl);
        // Lowercasing lets "Example.COM" and "example.com" share one entry, while the DoH query
        // itself keeps the original case.
        String key = qName.toLowerCase(Locale.ROOT);

        // 1) consultation du cache mémoire
        CacheEntry ce = CACHE.get(key);
        long now = System.currentTimeMillis();
        // An expired entry is removed before any query is sent, so a failed resolution leaves no
        // stale entry behind.
        if (ce != null && ce.expiresAtMillis > now) {
            return ce.info;
        } else if (ce != null) {
            CACHE.remove(key);
        }

        // 2) hôte non éligible : pas d’interrogation DoH
        boolean ipNonLocal = DnsUtils.resolveIpNonLocal(qName);
        // Rejected hosts return null and are never cached, so callers must handle a null DnsInfo.
        if (!ipNonLocal) return null;

        // 3) Interrogation DoH --------------------------------------------------
        for (String endpoint : DOH_ENDPOINTS) {
            String fullUrl = String.format(endpoint, URLEncoder.encode(qName, "UTF-8"));

            Request req = new Request.Builder()
                    .url(fullUrl)
                    .addHeader("accept", "application/dns-json")
                    .method("GET", null)
                    .build();

            // try-with-resources closes each response, including when continue skips to the next
            // endpoint.
            try (Response resp = HTTP_CLIENT.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) continue;

                DnsResult dr = parseDnsJson(qName, resp.body().string(), ipNonLocal);
                if (dr == null) continue;            // aucune ligne A valide

                // 4) mise en cache
                long ttl = dr.ttlMillis > 0 ? dr.ttlMillis : 600_000L; // 10 min par défaut
                // Expiry counts from the time read before the queries, so time spent querying is
                // taken off the TTL.
                CACHE.put(key, new CacheEntry(dr.info, now + ttl));
                return dr.info;

            } catch (IOException ex) {
                // This covers network failures and invalid JSON thrown by parseDnsJson; either way
                // the loop tries the next endpoint.
                ex.printStackTrace();
                // essaye le prochain résolveur
            }
        }
        // Reached only when every endpoint failed, returned a non-2xx status or had no A record;
        // the exception is unchecked, so it does not appear in the throws clause.
        throw new IllegalStateException(
                "Impossible de r\u00e9soudre " + siteUrl + " via les r\u00e9solveurs DoH configur\u00e9s.");
    }

    /* ------------------- Utilitaires ------------------- */

    /** Retire le point final (".") d’un nom de domaine. */
    private static String stripTrailingDot(String s) {
        if (s == null) return null;
        // Only one trailing dot is removed: "example.com." becomes "example.com".
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /* ------------------- Classes de support ------------------- */

    /** Résultat retourné par {@link #parseDnsJson(String, String, boolean)}. */
    public static class DnsResult {
        public final DnsInfo info;
        /**
         * When built by parseDnsJson, this is always at least 1000, because the effective TTL is a
         * positive number of seconds.
         */
        public final long ttlMillis;
        public DnsResult(DnsInfo info, long ttlMillis) {
            this.info = info;
            this.ttlMillis = ttlMillis;
        }
    }

}
