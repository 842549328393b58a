package com.galrezo.cordova.plugins.mkEXO.cordova

import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Relais local HTTP du contournement DNS.
 *
 * Les URL rencontrées (playlists, clés, segments) sont réécrites pour passer par une adresse
 * `http://127.0.0.1:port` ; le relais traite alors chaque requête avec OkHttp, dont les noms
 * sont résolus par [DohDns], puis renvoie la réponse au lecteur.
 */
class StreamProxy private constructor() {

    /**
     * Random per-instance path prefix; decoder rejects any target that does not start with it, so
     * only URLs produced by this instance are relayed.
     */
    private val jeton: String = jetonAleatoire()
    /**
     * Port 0 lets the system pick a free port, with a backlog of 32, bound to loopback only;
     * construction throws if binding fails, which demarrer catches.
     */
    private val serveur = ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"))
    private val port: Int = serveur.localPort

    /**
     * Redirects are not followed so that 3xx responses reach servir, which rewrites their Location
     * back through the relay.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .dns(DohDns())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    private val pool = Executors.newCachedThreadPool { r ->
        Thread(r, TAG).apply { isDaemon = true }
    }
    /**
     * Count of connections being served, raised before submission to the pool and lowered when the
     * task ends or cannot be submitted; boucleAccueil compares it with MAX_CONNEXIONS.
     */
    private val actives = AtomicInteger(0)

    init {
        // The accept loop runs on its own daemon thread so the constructor returns at once and the
        // thread never keeps the process alive.
        Thread({ boucleAccueil() }, "StreamProxy-accept").apply {
            isDaemon = true
        }.start()
        Log.i(TAG, "relais local demarre sur 127.0.0.1:$port")
    }

    // ---------------------------------------------------------------------
    // Accueil des connexions
    // ---------------------------------------------------------------------

    private fun boucleAccueil() {
        // Loops until the server socket is closed; an accept failure on an open socket is skipped
        // and the loop keeps accepting.
        while (!serveur.isClosed) {
            val socket = try {
                serveur.accept()
            } catch (_: IOException) {
                if (serveur.isClosed) return
                continue
            }
            // At 24 active connections, a new socket is closed without any response, and the
            // player sees a dropped connection.
            if (actives.get() >= MAX_CONNEXIONS) {
                Log.w(TAG, "plafond de connexions atteint — refus")
                fermer(socket)
                continue
            }
            actives.incrementAndGet()
            try {
                // Each task decrements the counter and closes its socket whatever servir throws,
                // so the count cannot drift upward from failed requests.
                pool.execute {
                    try {
                        servir(socket)
                    } catch (_: Throwable) {
                    }
                    actives.decrementAndGet()
                    fermer(socket)
                }
            } catch (_: Throwable) {
                // Reached if the pool rejects the task; the counter was already raised, so it is
                // undone here.
                actives.decrementAndGet()
                fermer(socket)
            }
        }
    }

    /**
     * Handles exactly one request per connection: every response carries `Connection: close`, and
     * the socket is closed by the caller afterwards. The upstream Response is kept in reponse so
     * the finally block closes it on every exit path.
     */
    private fun servir(socket: Socket) {
        var reponse: Response? = null
        try {
            socket.tcpNoDelay = true
            // A client that sends nothing for 30 seconds makes reads throw, which ends servir and
            // frees the pool thread.
            socket.soTimeout = 30_000
            val enIn = BufferedInputStream(socket.getInputStream(), 8192)
            val enOut = BufferedOutputStream(socket.getOutputStream(), TAMPON)

            // --- requête ---------------------------------------------------
            val ligne = lireLigne(enIn) ?: return
            if (ligne.isEmpty()) return
            // The request line must contain two spaces. For example, `GET /x/s/h/p HTTP/1.1` gives
            // the method `GET` and the target `/x/s/h/p`.
            val s1 = ligne.indexOf(' ')
            val s2 = if (s1 < 0) -1 else ligne.indexOf(' ', s1 + 1)
            if (s1 < 0 || s2 < 0) {
                repondreErreur(enOut, 400, "Bad Request")
                return
            }
            val methode = ligne.substring(0, s1).uppercase()
            val cible = ligne.substring(s1 + 1, s2)

            // Headers are read fully before the method check so that a 405 is sent only after the
            // whole request header has been consumed. Lines without a colon, or with a colon at
            // index 0, are dropped.
            val entetes = ArrayList<Array<String>>()
            while (true) {
                val h = lireLigne(enIn) ?: break
                if (h.isEmpty()) break
                val c = h.indexOf(':')
                if (c > 0) entetes.add(arrayOf(h.substring(0, c).trim(), h.substring(c + 1).trim()))
            }

            if (methode != "GET" && methode != "HEAD") {
                repondreErreur(enOut, 405, "Method Not Allowed")
                return
            }
            val url = decoder(cible)
            if (url == null) {
                repondreErreur(enOut, 404, "Not Found")
                return
            }
            val headOnly = methode == "HEAD"

            // --- requête amont via OkHttp (DoH garanti par le client) ------
            // A HEAD is asked upstream as a GET too: a playlist's length is known only once its
            // body is rewritten, and the body is not sent back for a HEAD.
            val req = Request.Builder().url(url)
            req.get()
            // Hop-by-hop and framing headers are not forwarded, and OkHttp sets Host from the URL.
            // Other headers, such as Range, go upstream as sent.
            for (h in entetes) {
                val nom = h[0].lowercase()
                if (nom == "host" || nom == "accept-encoding" || nom == "connection" ||
                    nom == "proxy-connection" || nom == "keep-alive" || nom == "upgrade" ||
                    nom == "content-length" || nom == "transfer-encoding"
                ) continue
                try { req.addHeader(h[0], h[1]) } catch (_: Throwable) { /* header invalide */ }
            }
            // forcer une réponse non compressée : on l'ajuste à la main, et une compression
            // transmise telle quelle en HTTP/1.1 serait annoncée à tort
            req.header("Accept-Encoding", "identity")

            // A blocking call on this pool thread. A connection or DNS failure throws out of
            // servir, and the pool task swallows the error and closes the socket without any
            // reply.
            val amont = client.newCall(req.build()).execute()
            reponse = amont

            val code = amont.code
            // A blank reason phrase, which is common with HTTP/2 upstreams, is replaced by "OK" so
            // that the status line stays well formed.
            val message = amont.message.takeIf { it.trim().isNotEmpty() } ?: "OK"
            val rEntetes = amont.headers

            // --- redirection : le `Location` est réécrit vers le relais ------
            if (code in 300..399) {
                // Only the rewritten Location is sent, with Content-Length 0. A relative Location
                // is resolved against the requested URL before encoding. A 3xx without Location
                // falls through to the normal body handling.
                val location = rEntetes["Location"]
                if (!location.isNullOrEmpty()) {
                    val vers = encoderReference(url, location)
                    val nouveaux = Headers.Builder().add("Location", vers).build()
                    ecrireEntetes(enOut, code, message, nouveaux, 0)
                    enOut.flush()
                    return
                }
            }

            // --- playlist : tout réécrire avant envoi -----------------------
            val source = amont.body
            if (estPlaylist(amont, url) && source != null) {
                // The whole playlist is buffered because URL lines change length; the new body
                // length is then sent as Content-Length in place of the upstream one.
                val octets = lireAuPlus(source.source().inputStream(), MAX_PLAYLIST)
                // The body exceeded MAX_PLAYLIST (4 MiB, that is 4194304 bytes), so the client
                // gets 502 instead of a truncated playlist.
                if (octets == null) {
                    repondreErreur(enOut, 502, "Bad Gateway")
                    return
                }
                val corps = reecrirePlaylist(String(octets, StandardCharsets.UTF_8), url)
                    .toByteArray(StandardCharsets.UTF_8)
                ecrireEntetes(enOut, code, message, rEntetes, corps.size.toLong())
                if (!headOnly) enOut.write(corps)
                enOut.flush()
                return
            }

            // --- segment : transfert streamé --------------------------------
            ecrireEntetes(enOut, code, message, rEntetes, null)
            if (!headOnly && source != null) {
                val corps = source.source().inputStream()
                val tampon = ByteArray(TAMPON)
                while (true) {
                    val lu = corps.read(tampon)
                    if (lu == -1) break
                    enOut.write(tampon, 0, lu)
                    // Each chunk of up to 64 KiB is flushed as soon as it is read, so the player
                    // receives segment data while the download continues.
                    enOut.flush()
                }
            }
            enOut.flush()
        } finally {
            fermerReponse(reponse)
        }
    }

    // ---------------------------------------------------------------------
    // Encodage / décodage des chemins relais
    // ---------------------------------------------------------------------

    /** `/jeton/h/hote/chemin` ou `/jeton/s/hote/chemin` → URL réelle. */
    private fun decoder(cible: String?): String? {
        val prefixe = "/$jeton/"
        if (cible == null || !cible.startsWith(prefixe)) return null
        val reste = cible.substring(prefixe.length)
        // The character after the prefix must be a one-letter scheme code followed by a slash;
        // anything else leads servir to answer 404.
        if (reste.length < 2 || reste[1] != '/') return null
        val scheme = when (reste[0]) {
            'h' -> "http://"
            's' -> "https://"
            else -> return null
        }
        val corps = reste.substring(2)
        val i = corps.indexOf('/')
        val hote: String
        var chemin: String
        if (i >= 0) {
            hote = corps.substring(0, i)
            chemin = corps.substring(i)
        } else {
            hote = corps
            chemin = "/"
        }
        if (hote.isEmpty()) return null
        return "$scheme$hote$chemin"
    }

    /** URL réelle → URL relais, ou null si on ne sait pas la traiter. */
    private fun encoder(url: String): String? {
        return try {
            val u = URI.create(url)
            val scheme = u.scheme ?: return null
            val https = "https".equals(scheme, true)
            val hote = u.host ?: return null
            val flux = StringBuilder()
            // URI.getPort returns -1 when the URL has no port, so the default port adds nothing to
            // the encoded host.
            flux.append(hote).append(if (u.port > 0) ":${u.port}" else "")
            flux.append(u.rawPath?.takeIf { it.isNotEmpty() } ?: "/")
            u.rawQuery?.let { flux.append('?').append(it) }
            "http://127.0.0.1:$port/$jeton/${if (https) "s" else "h"}/$flux"
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Résout une référence par rapport à l'URL qui l'a émise, puis la réécrit vers le relais.
     */
    private fun encoderReference(url: String, reference: String): String {
        return try {
            val ref = reference.trim()
            if (ref.isEmpty()) return reference
            val abs = URI.create(url).resolve(ref).toString()
            val basse = abs.lowercase()
            if (!basse.startsWith("http://") && !basse.startsWith("https://")) return reference
            encoder(abs) ?: reference
        } catch (_: Throwable) {
            reference
        }
    }

    // ---------------------------------------------------------------------
    // Réécriture de playlist
    // ---------------------------------------------------------------------

    private fun reecrirePlaylist(contenu: String, urlBase: String): String {
        // Splits on `\n` and rejoins with `\n`, so the line count and the presence of a final
        // newline are preserved. Blank lines are copied as they are. Tag lines keep their original
        // text except for the URI attribute. Any other line is treated as a URL, trimmed, and
        // replaced by its relay form.
        val sortie = StringBuilder(contenu.length + 1024)
        val lignes = contenu.split("\n")
        lignes.forEachIndexed { index, ligne ->
            val d = ligne.trim()
            when {
                d.isEmpty() -> sortie.append(ligne)
                // attributs des tags : chaque URI="…" doit être relayée
                d[0] == '#' -> sortie.append(reecrireAttributUri(ligne, urlBase))
                // vraie ligne d'URL (segment ou variante)
                else -> sortie.append(encoderReference(urlBase, d))
            }
            // A separator goes between lines only, so the last element gets none; this matches
            // what split produced from the original.
            if (index < lignes.size - 1) sortie.append('\n')
        }
        return sortie.toString()
    }

    /**
     * Only the first `URI="…"` in the line is rewritten, and the text outside the quotes is copied
     * unchanged. Example: `#EXT-X-KEY:METHOD=AES-128,URI="k.bin"` gets k.bin replaced by its relay
     * URL. Without a closing quote, or with empty quotes, the line is returned as is.
     */
    private fun reecrireAttributUri(ligne: String, urlBase: String): String {
        val i = ligne.indexOf("URI=\"")
        if (i < 0) return ligne
        val debut = i + 5
        val fin = ligne.indexOf('"', debut)
        if (fin < 0) return ligne
        val brut = ligne.substring(debut, fin)
        if (brut.isEmpty()) return ligne
        return ligne.substring(0, debut) + encoderReference(urlBase, brut) + ligne.substring(fin)
    }

    // ---------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------

    private fun estPlaylist(amont: Response, url: String): Boolean {
        // A Content-Type containing `mpegurl` or `m3u` marks the body as a playlist. Failing that,
        // the URL path is checked for a `.m3u8` or `.m3u` ending after any query string has been
        // cut off.
        val type = amont.headers["Content-Type"]?.lowercase()
        if (type != null && (type.contains("mpegurl") || type.contains("m3u"))) return true
        var p = url.lowercase()
        val q = p.indexOf('?')
        if (q >= 0) p = p.substring(0, q)
        return p.endsWith(".m3u8") || p.endsWith(".m3u")
    }

    /** Écrit la ligne de statut et les en-têtes de réponse, plus un `Content-Length` s'il est imposé. */
    private fun ecrireEntetes(out: OutputStream, code: Int, message: String, rEntetes: Headers, longueur: Long?) {
        // Framing and encoding headers from upstream are dropped because the relay fixes its own
        // framing: a given length or close-delimited. When a length is given, the upstream
        // Content-Length is dropped too, so the two can never conflict.
        val sb = StringBuilder(512)
        sb.append("HTTP/1.1 ").append(code).append(' ').append(message).append("\r\n")
        for (n in rEntetes.names()) {
            val nb = n.lowercase()
            if (nb == "transfer-encoding" || nb == "connection" || nb == "keep-alive" ||
                nb == "content-encoding" || nb == "upgrade" || nb == "trailer"
            ) continue
            if (longueur != null && nb == "content-length") continue
            for (v in rEntetes.values(n)) sb.append(n).append(": ").append(v).append("\r\n")
        }
        longueur?.let { sb.append("Content-Length: ").append(it).append("\r\n") }
        sb.append("Connection: close\r\n\r\n")
        out.write(sb.toString().toByteArray(StandardCharsets.UTF_8))
    }

    /**
     * Write errors are ignored here because the client may already have gone away, and the socket
     * is closed by the caller anyway.
     */
    private fun repondreErreur(out: OutputStream, code: Int, message: String) {
        try {
            val reponse = "HTTP/1.1 $code $message\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            out.write(reponse.toByteArray(StandardCharsets.UTF_8))
            out.flush()
        } catch (_: Throwable) {
        }
    }

    /**
     * Reads one byte at a time and drops every `\r`, so both CRLF and LF line endings work. At end
     * of stream, it returns null only if nothing was read, and otherwise returns the partial line.
     * A line longer than 8192 bytes throws, which ends the connection.
     */
    private fun lireLigne(entree: InputStream): String? {
        val sb = ByteArrayOutputStream(128)
        while (true) {
            val b = entree.read()
            if (b == -1) return if (sb.size() == 0) null else String(sb.toByteArray(), StandardCharsets.UTF_8)
            if (b == '\n'.code) return String(sb.toByteArray(), StandardCharsets.UTF_8)
            if (b != '\r'.code) sb.write(b)
            if (sb.size() > 8192) throw IOException("en-tete demesure")
        }
    }

    /**
     * Returns null as soon as a chunk would push the total past maximum, which leaves the rest of
     * the stream unread; the caller turns that into a 502.
     */
    private fun lireAuPlus(entree: InputStream, maximum: Long): ByteArray? {
        val sb = ByteArrayOutputStream(16384)
        val tampon = ByteArray(8192)
        while (true) {
            val lu = entree.read(tampon)
            if (lu == -1) break
            if (sb.size() + lu > maximum) return null
            sb.write(tampon, 0, lu)
        }
        return sb.toByteArray()
    }

    /**
     * Closing the Response releases its body and connection back to OkHttp; errors are swallowed
     * because this runs in servir's finally block.
     */
    private fun fermerReponse(reponse: Response?) {
        try {
            reponse?.close()
        } catch (_: Throwable) {
        }
    }

    // ---------------------------------------------------------------------
    // Utilitaires
    // ---------------------------------------------------------------------

    private fun fermer(socket: Socket?) {
        try {
            socket?.close()
        } catch (_: Throwable) {
        }
    }

    /**
     * Each of the 9 random bytes becomes two lowercase hex digits, which gives an 18-character
     * prefix. Locale.ROOT keeps the digits ASCII whatever the device locale.
     */
    private fun jetonAleatoire(): String {
        val octets = ByteArray(9)
        SecureRandom().nextBytes(octets)
        val sb = StringBuilder(18)
        for (o in octets) sb.append(String.format(Locale.ROOT, "%02x", o))
        return sb.toString()
    }

    companion object {
        private const val TAG = "StreamProxy"

        /** Une adresse IP numérique n'a pas de nom à résoudre : DoH ne s'en mêle pas. */
        private fun estAdresse(hote: String): Boolean {
            if (hote.indexOf(':') >= 0) return true // IPv6
            var points = 0
            for (c in hote) {
                if (c == '.') points++
                else if (c < '0' || c > '9') return false
            }
            return points == 3
        }

        /** Taille maximale d'une playlist à réécrire. */
        private const val MAX_PLAYLIST = 4L * 1024 * 1024

        private const val TAMPON = 64 * 1024
        /**
         * Upper bound on connections served at once; see boucleAccueil.
         */
        private const val MAX_CONNEXIONS = 24

        /**
         * Volatile so that a thread reading instance sees the fully built relay published inside
         * the synchronized block.
         */
        @Volatile
        private var instance: StreamProxy? = null

        /**
         * Creation happens under the class lock, so concurrent callers share one instance. If
         * construction fails, null is returned and instance stays null, so a later call tries
         * again.
         */
        private fun demarrer(): StreamProxy? {
            synchronized(StreamProxy::class.java) {
                if (instance == null) {
                    try {
                        instance = StreamProxy()
                    } catch (e: Throwable) {
                        Log.e(TAG, "impossible de demarrer le relais local — lecture en direct", e)
                        return null
                    }
                }
                return instance
            }
        }

        /**
         * URL brute → URL relais, si le contournement DNS est actif et qu'un relais a pu démarrer.
         * Sinon l'URL d'origine, qui sert telle quelle.
         */
        @JvmStatic
        fun proxifier(url: String?): String? {
            // The URL is returned unchanged whenever it cannot or need not be relayed: null or
            // empty, DohDns inactive, not http(s), no host, an IP literal, localhost, or a relay
            // that failed to start or encode it. Callers can therefore always use the result
            // directly.
            if (url.isNullOrEmpty()) return url
            if (!DohDns.estActif()) return url
            val basse = url.lowercase()
            if (!basse.startsWith("http://") && !basse.startsWith("https://")) return url
            val hote = try {
                URI.create(url).host
            } catch (e: Throwable) {
                Log.w(TAG, "adresse non proxifiable, rendue telle quelle : $url", e)
                return url
            }
            if (hote.isNullOrEmpty()) return url
            // adresse IP ou hôte local : rien à résoudre
            if (estAdresse(hote)) return url
            if ("localhost".equals(hote, true)) return url
            val relais = demarrer() ?: return url
            return relais.encoder(url) ?: url
        }
    }
}
