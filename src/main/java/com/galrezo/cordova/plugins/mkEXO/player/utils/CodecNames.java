/*
 * Maps Media3 codec strings or sample MIME types to a short, lowercase MIME label for audio or
 * video. Each public method first takes the first comma-separated token of codecs and matches it
 * against known prefixes. Only when that token is missing does it fall back to substring matches
 * on mimeType. If both inputs are absent, it returns a fixed "none" label, and unmatched input is
 * never rejected but turned into a type-prefixed label.
 */
package com.galrezo.cordova.plugins.mkEXO.player.utils;

import androidx.annotation.Nullable;

public final class CodecNames {
    private CodecNames() {}

    /**
     * Convertit un MIME/codec Media3 en MIME audio court lisible.
     * Exemples:
     *  - mp4a.40.2, mp4a                          -> audio/aac
     *  - mp4a.69, mp4a.6b                         -> audio/mp3
     *  - ec-3, eac3                               -> audio/eac3
     *  - ac-3, ac3                                -> audio/ac3
     *  - opus, vorbis, flac, alac, dts...         -> audio/<codec_propre>
     */
    public static String audioFromMedia3(@Nullable String codecs, @Nullable String mimeType) {
        // 1) Priorité: champ "codecs" (ex: "mp4a.40.2")
        String first = firstCodecToken(codecs);
        // Example: codecs "MP4A.40.2, ec-3" gives the first token "MP4A.40.2", which is lowercased
        // to "mp4a.40.2" and yields audio/aac; the second codec is ignored.
        if (first != null) {
            String c = first.toLowerCase();
            if (c.startsWith("mp4a")) { // AAC = mp4a, aussi mp4a.*
                // mp4a.69 / mp4a.6b = audio MPEG (MP3)
                if (c.startsWith("mp4a.69") || c.startsWith("mp4a.6b")) return "audio/mp3";
                return "audio/aac";
            }
            if (c.startsWith("ec-3") || c.startsWith("eac3")) return "audio/eac3";
            if (c.startsWith("ac-3") || c.startsWith("ac3"))  return "audio/ac3";
            if (c.startsWith("opus"))   return "audio/opus";
            if (c.startsWith("vorbis")) return "audio/vorbis";
            if (c.startsWith("flac"))   return "audio/flac";
            if (c.startsWith("alac"))   return "audio/alac";
            if (c.startsWith("dts"))    return "audio/dts";
            // fallback: "audio/<subtoken>"
            int dot = c.indexOf('.');
            String sub = dot > 0 ? c.substring(0, dot) : c;
            return "audio/" + sub;
        }

        // 2) Sinon: champ "sampleMimeType" (media3 peut mettre "audio/mp4a-latm" etc.)
        String m = safeLower(mimeType);
        if (m == null) return "audio/none";

        if (m.contains("mp4a") || m.contains("aac"))   return "audio/aac";
        // The eac3 check must come before the ac3 check, because "audio/eac3" also contains "ac3"
        // and would otherwise be reported as audio/ac3.
        if (m.contains("eac3") || m.contains("ec-3"))  return "audio/eac3";
        if (m.contains("ac3")  || m.contains("ac-3"))  return "audio/ac3";
        if (m.contains("mpeg"))                        return "audio/mp3";  // souvent "audio/mpeg"
        if (m.contains("opus"))                        return "audio/opus";
        if (m.contains("vorbis"))                      return "audio/vorbis";
        if (m.contains("flac"))                        return "audio/flac";
        if (m.contains("alac"))                        return "audio/alac";
        if (m.contains("dts"))                         return "audio/dts";

        return m.startsWith("audio/") ? m : "audio/" + m; // dernier recours
    }

    /**
     * Convertit un MIME/codec Media3 en MIME vidéo court lisible.
     * Exemples:
     *  - avc1.*, avc3.*                 -> video/avc
     *  - hvc1.*, hev1.*, hevc           -> video/hevc
     *  - vp09.*, vp9                    -> video/vp9
     *  - av01.*, av1                    -> video/av1
     *  - mp4v.*                         -> video/mpeg4
     *  - dva1/dvh1/dvav/dvhe (Dolby Vision) -> video/dolby-vision
     */
    public static String videoFromMedia3(@Nullable String codecs, @Nullable String mimeType) {
        String first = firstCodecToken(codecs);
        // Matching is by prefix, so "hvc1.2.4.L153.B0" gives video/hevc; a bare "av1" token misses
        // the av01 test, but the dot-free fallback still yields video/av1.
        if (first != null) {
            String c = first.toLowerCase();
            if (c.startsWith("avc1") || c.startsWith("avc3"))           return "video/avc";
            if (c.startsWith("hvc1") || c.startsWith("hev1") || c.startsWith("hevc")) return "video/hevc";
            if (c.startsWith("vp09") || c.startsWith("vp9"))           return "video/vp9";
            if (c.startsWith("av01"))                                  return "video/av1";
            if (c.startsWith("mp4v"))                                  return "video/mpeg4";
            if (c.startsWith("dva1") || c.startsWith("dvav") || c.startsWith("dvh1") || c.startsWith("dvhe"))
                                                                        return "video/dolby-vision";
            int dot = c.indexOf('.');
            String sub = dot > 0 ? c.substring(0, dot) : c;
            return "video/" + sub;
        }

        String m = safeLower(mimeType);
        if (m == null) return "video/none";
        // The avc and hevc tests need the full "video/" prefix inside the string, while vp9 and
        // av1 match anywhere in it.
        if (m.contains("video/avc"))  return "video/avc";
        if (m.contains("video/hevc")) return "video/hevc";
        if (m.contains("vp9"))        return "video/vp9";
        if (m.contains("av01") || m.contains("av1")) return "video/av1";
        if (m.contains("mp4v"))       return "video/mpeg4";
        return m.startsWith("video/") ? m : "video/" + m;
    }

    // --- Helpers ---

    @Nullable
    private static String firstCodecToken(@Nullable String codecs) {
        // Returns the first codec of a comma-separated list, trimmed. Null input, blank input or a
        // blank first entry gives null, which sends callers to the mimeType branch.
        if (codecs == null) return null;
        String trimmed = codecs.trim();
        if (trimmed.isEmpty()) return null;
        int comma = trimmed.indexOf(',');
        String first = comma > 0 ? trimmed.substring(0, comma) : trimmed;
        first = first.trim();
        return first.isEmpty() ? null : first;
    }

    @Nullable
    private static String safeLower(@Nullable String s) {
        // Trims before lowercasing so surrounding spaces never reach the contains checks; null
        // passes through unchanged so callers can return their "none" label.
        return s == null ? null : s.trim().toLowerCase();
    }
}
