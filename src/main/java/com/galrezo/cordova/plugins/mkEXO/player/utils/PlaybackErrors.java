/*
 * Builds user-facing playback error text. Every label goes through texte, which asks the installed
 * translator for a key and falls back to a built-in French string. http and contenuNonJouable
 * produce a reason, and message joins a localized prefix, that reason and an optional HTTP code.
 * The translator is process-wide static state, so installing one affects all later messages from
 * any thread.
 */
package com.galrezo.cordova.plugins.mkEXO.player.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Construction des messages d'erreur affichés à l'utilisateur.
 *
 * Les libellés sont localisés via un {@link Traducteur} avec un repli
 * en français.
 */
public final class PlaybackErrors {

    /** Résout une clé de localisation. */
    @FunctionalInterface
    public interface Traducteur {
        /**
         * May return null or blank, in which case texte uses its fallback instead.
         */
        @Nullable String get(@NonNull String cle);
    }

    /**
     * Volatile so that a translator installed on one thread is seen by other threads reading it in
     * texte, without further locking.
     */
    private static volatile Traducteur traducteur;

    private PlaybackErrors() {
    }

    /** Installe (ou retire) le traducteur utilisé pour les prochains messages. */
    public static void setTraducteur(@Nullable Traducteur traducteurInstalle) {
        traducteur = traducteurInstalle;
    }

    /** Vrai si le message porte déjà le préfixe « <Erreur/Error> : » (déjà formaté). */
    public static boolean estFormate(@Nullable String message) {
        // The prefix is looked up at call time, so a message built before the translator changed
        // may no longer be recognised.
        return message != null && message.startsWith(texte("errPrefix", "Erreur") + " : ");
    }

    /** Lit une clé via le traducteur (nul ou exception → repli en français). */
    @NonNull
    public static String texte(@NonNull String cle, @NonNull String repli) {
        // Read once into a local so that a concurrent setTraducteur cannot swap the translator
        // between the null check and the call.
        Traducteur t = traducteur;
        if (t == null) return repli;
        try {
            String v = t.get(cle);
            return (v == null || v.trim().isEmpty()) ? repli : v;
        } catch (Throwable ignore) {
            return repli;
        }
    }

    /** Raison lisible d'un code HTTP d'échec. */
    @NonNull
    public static String http(int status) {
        switch (status) {
            case 400: return texte("errHttp400", "requête ou adresse de flux invalide.");
            case 401: return texte("errHttp401", "identifiants refusés ou abonnement expiré.");
            case 403: return texte("errHttp403",
                    "accès refusé par le serveur. Abonnement expiré, trop de connexions simultanées, ou chaîne hors de votre offre.");
            case 404: return texte("errHttp404", "cette chaîne n'existe plus chez le fournisseur.");
            case 407: return texte("errHttp407",
                    "un relais réseau demande une authentification. Vérifiez le proxy ou le portail de connexion de votre réseau.");
            case 408: return texte("errHttp408", "le serveur a mis trop de temps à répondre.");
            case 410: return texte("errHttp410", "le flux a été retiré.");
            case 429: return texte("errHttp429", "trop de requêtes, réessayez dans un instant.");
            case 500: return texte("errHttp500", "panne interne du serveur du fournisseur.");
            case 502: return texte("errHttp502", "le serveur du fournisseur ne répond pas correctement.");
            case 503: return texte("errHttp503", "serveur momentanément indisponible ou surchargé.");
            case 504: return texte("errHttp504", "le serveur du fournisseur n'a pas répondu à temps.");
            default:
                // These ranges catch codes with no case of their own: 418 gives the 4xx text, 302
                // the 3xx text, and anything from 500 up, even 600, the 5xx text. Codes below 300
                // get the generic text.
                if (status >= 500) return texte("errHttp5xx", "panne du serveur du fournisseur.");
                if (status >= 400) return texte("errHttp4xx", "le serveur a rejeté la demande.");
                if (status >= 300) return texte("errHttp3xx", "redirection que le lecteur n'a pas pu suivre.");
                return texte("errHttpOther", "le serveur répond, mais le flux n'a pas pu être lu.");
        }
    }

    /**
     * Réponse jugée non jouable : le serveur renvoie du texte (type MIME
     * {@code text/html}, {@code application/json} ou {@code text/plain}) ou un
     * flux vide (longueur 0). Texte expliquant la raison, ou nul si la
     * réponse a l'air normale.
     */
    @Nullable
    public static String contenuNonJouable(@Nullable String mimeType, long contentLength) {
        String mime = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
        // Matching uses the lowercased type, but the original mimeType is inserted into the
        // message, and a null type becomes an empty string that matches nothing. The type is
        // checked before the length, so an HTML reply of length 0 still reports its type.
        if (mime.contains("text/html") || mime.contains("application/json") || mime.contains("text/plain")) {
            return avec(texte("errContentType",
                    "le serveur renvoie {{type}} au lieu d'une vidéo."), "type", mimeType);
        }
        // Only exactly 0 counts as empty; any other length, including a negative one, passes and
        // gives null.
        if (contentLength == 0) {
            return texte("errEmptyStream", "le serveur renvoie un flux vide.");
        }
        return null;
    }

    /** Message final complet : préfixe + raison (+ code HTTP si l'erreur en porte un). */
    @NonNull
    public static String message(@NonNull String raison, @Nullable Integer codeHttp) {
        String prefixe = texte("errPrefix", "Erreur");
        if (codeHttp == null) {
            return prefixe + " : " + raison;
        }
        // One trailing period is dropped so the code reads cleanly. For example, with no
        // translator, the reason "le flux a été retiré." and code 410 give "Erreur : le flux a été
        // retiré (HTTP 410)".
        String propre = raison.endsWith(".") ? raison.substring(0, raison.length() - 1) : raison;
        return prefixe + " : " + propre + " (HTTP " + codeHttp + ")";
    }

    /** Remplace un jeton {{nom}} dans un libellé localisé. */
    @NonNull
    public static String avec(@NonNull String modele, @NonNull String nom, @Nullable String valeur) {
        // Replaces every occurrence of the token; a null value removes it.
        return modele.replace("{{" + nom + "}}", valeur == null ? "" : valeur);
    }
}
