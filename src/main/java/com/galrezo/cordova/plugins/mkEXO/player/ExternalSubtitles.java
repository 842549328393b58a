/*
 * Parses SRT or WebVTT text into timed lines sorted by start, finds the lines active at a given
 * time and turns them into Media3 cues. parse() is the only way to build an instance, and it
 * returns null when no usable cue exists. activeAt() returns ascending indexes into the sorted
 * array, and cues() maps those indexes to Cue objects cached on each Line, so the two are meant to
 * be called in that order. Inline <i>, <b> and <u> tags become spans, and the longest line
 * duration bounds how far activeAt() scans backwards.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.text.Cue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sous-titres EXTERNES (SRT/WebVTT), parsés en lignes horodatées et rendus en
 * Cue Media3.
 */
public final class ExternalSubtitles {

    /**
     * Trimmed by parse(); an empty string when no language was given.
     */
    public final String language;
    public final String label;
    /**
     * Sorted by startMs ascending; upperBound() and activeAt() rely on this order.
     */
    private final Line[] lines;
    private final long longestMs;

    private ExternalSubtitles(Line[] lines, String language, String label) {
        this.lines = lines;
        long max = 0;
        for (Line l : lines) max = Math.max(max, l.endMs - l.startMs);
        this.longestMs = max;
        this.language = language;
        this.label = label;
    }

    /**
     * Parse un texte SRT ou WebVTT (lignes de timecodes avec "-->").
     * @param language langue (tronquée) ; null ⇒ vide.
     * @param label    libellé d'affichage.
     * @return null si aucun cue exploitable (texte vide, pas de timecodes…).
     */
    @Nullable
    public static ExternalSubtitles parse(@Nullable String text, @Nullable String language,
                                          @NonNull String label) {
        if (text == null || text.isEmpty()) return null;
        // Removes every BOM and turns CRLF and lone CR into LF, so the split below handles files
        // from any platform.
        text = text.replace("\ufeff", "").replace("\r\n", "\n").replace('\r', '\n');
        String[] rows = text.split("\n", -1);
        ArrayList<Line> out = new ArrayList<>();

        for (int i = 0; i < rows.length; i++) {
            String row = rows[i];
            // Any row containing "-->" is read as a timing row, wherever the arrow appears in it.
            int arrow = row.indexOf("-->");
            if (arrow < 0) continue;   // en-tête WEBVTT, index SRT, identifiant de cue…
            // parseTime uses find(), so text before the first time pattern is skipped; an
            // unreadable time gives -1.
            long start = parseTime(row.substring(0, arrow));
            // fin : premier mot après "-->" (les réglages WebVTT qui suivent sont ignorés)
            String endPart = row.substring(arrow + 3).trim();
            int sp = indexOfWhitespace(endPart);   // WebVTT : "00:01:02.000 line:90%"
            if (sp >= 0) endPart = endPart.substring(0, sp);
            long end = parseTime(endPart);

            StringBuilder body = new StringBuilder();
            // The body is the following rows up to a blank row or the next timing row. Advancing i
            // here keeps those rows from being scanned again as timing candidates.
            while (i + 1 < rows.length && !rows[i + 1].trim().isEmpty()
                    && !rows[i + 1].contains("-->")) {
                i++;
                if (body.length() > 0) body.append('\n');
                body.append(rows[i]);
            }
            // A cue is dropped when a time was unreadable (-1) or when end <= start, e.g.
            // "00:00:05,000 --> 00:00:04,000". Its body rows are consumed either way.
            if (start >= 0 && end > start && body.length() > 0) {
                CharSequence styled = styled(body.toString());
                // A body made only of tags or whitespace styles to an empty sequence and is
                // dropped.
                if (styled.length() > 0) out.add(new Line(start, end, styled));
            }
        }
        if (out.isEmpty()) return null;
        // Collections.sort is stable, so lines with equal starts keep their file order.
        Collections.sort(out, ExternalSubtitles::compareByStart);
        return new ExternalSubtitles(out.toArray(new Line[0]),
                language == null ? "" : language.trim(), label);
    }

    private static int indexOfWhitespace(String s) {
        for (int i = 0; i < s.length(); i++) if (Character.isWhitespace(s.charAt(i))) return i;
        return -1;
    }

    /** « 00:01:02,500 » (SRT), « 00:01.500 », « 01:02.5 » (WebVTT MM) → -1 si illisible. */
    private static long parseTime(String s) {
        if (s == null) return -1;
        Matcher m = TIME.matcher(s.trim());
        // find() matches the first time pattern anywhere in the trimmed string, so trailing text
        // is ignored.
        if (!m.find()) return -1;
        try {
            long h = m.group(1) != null ? Long.parseLong(m.group(1)) : 0;
            long mi = Long.parseLong(m.group(2));
            long se = Long.parseLong(m.group(3));
            long ms = 0;
            if (m.group(4) != null) {
                String f = m.group(4);
                ms = Long.parseLong(f);
                // normalisation fraction → millisecondes (".5" ⇒ 500 ms, pas 5 ms)
                if (f.length() == 1) ms *= 100; else if (f.length() == 2) ms *= 10;
            }
            return ((h * 60 + mi) * 60 + se) * 1000 + ms;
        } catch (NumberFormatException e) { return -1; }
    }

    /**
     * Optional hours of any length, then one- or two-digit minutes and seconds, then an optional
     * fraction of one to three digits after '.' or ','.
     */
    private static final Pattern TIME =
            Pattern.compile("(?:(\\d+):)?(\\d{1,2}):(\\d{1,2})(?:[.,](\\d{1,3}))?");

    /** Tri des lignes par début croissant. */
    public static int compareByStart(Line a, Line b) {
        return Long.compare(a.startMs, b.startMs);
    }

    /**
     * Convertit le corps d'une cue en texte stylé : <i>, <b>, <u> deviennent des
     * spans, <br> un saut de ligne, les autres balises et les {\...} sont retirés,
     * les entités HTML courantes sont décodées.
     */
    private static CharSequence styled(String raw) {
        // opens is a stack of {kind, start offset in out} pairs: 0 is italic, 1 bold, 2 underline.
        SpannableStringBuilder out = new SpannableStringBuilder();
        ArrayDeque<int[]> opens = new ArrayDeque<>();
        int n = raw.length();
        for (int i = 0; i < n; i++) {
            char ch = raw.charAt(i);
            if (ch == '<') {
                // Without a later '>', the '<' is kept as plain text.
                int gt = raw.indexOf('>', i);
                if (gt < 0) { out.append(ch); continue; }
                String tag = raw.substring(i + 1, gt).trim().toLowerCase(Locale.ROOT);
                boolean closing = tag.startsWith("/");
                if (closing) tag = tag.substring(1).trim();
                int j = 0;
                while (j < tag.length() && Character.isLetter(tag.charAt(j))) j++;
                // Only the leading letters form the name, so "<font color=...>" is named "font"
                // and is removed without output.
                String name = tag.substring(0, j);
                int kind = "i".equals(name) ? 0 : "b".equals(name) ? 1
                        : "u".equals(name) ? 2 : -1;
                if (kind >= 0) {
                    if (closing) {
                        // ouverture la plus récente du même type (imbrication imparfaite tolérée)
                        int[] hit = null;
                        // push() adds at the head and iteration starts there, so this finds the
                        // newest open tag of the same kind. Example: "<b><i>x</b>y</i>" bolds "x"
                        // and italicises "xy".
                        for (int[] o : opens) if (o[0] == kind) { hit = o; break; }
                        if (hit != null) {
                            opens.remove(hit);
                            applySpan(out, hit[0], hit[1], out.length());
                        }
                    } else {
                        // The span will begin at the current output length, i.e. the first
                        // character written after the tag.
                        opens.push(new int[]{ kind, out.length() });
                    }
                } else if ("br".equals(name)) {
                    out.append('\n');
                }
                // Skips to the '>' so the whole tag is consumed; unknown tags produce no output.
                i = gt;
            } else if (ch == '{') {
                // tag d'override {\...} : retiré
                if (i + 1 < n && raw.charAt(i + 1) == '\\') {
                    // Without a closing '}', the brace is kept as text.
                    int close = raw.indexOf('}', i);
                    if (close > 0) { i = close; continue; }
                }
                out.append(ch);
            } else if (ch == '&') {
                // entité HTML courante
                int semi = raw.indexOf(';', i);
                // Allows names of up to seven characters between '&' and ';'. Example: "&nbsp;"
                // has semi - i = 5; unknown names leave the '&' as text.
                if (semi > i && semi - i <= 8) {
                    String e = entity(raw.substring(i + 1, semi));
                    if (e != null) { out.append(e); i = semi; continue; }
                }
                out.append(ch);
            } else {
                out.append(ch);
            }
        }
        // balise non fermée : appliquée jusqu'à la fin
        for (int[] o : opens) applySpan(out, o[0], o[1], out.length());
        // retrait des blancs en tête et en fin
        int a = 0, b = out.length();
        while (a < b && Character.isWhitespace(out.charAt(a))) a++;
        while (b > a && Character.isWhitespace(out.charAt(b - 1))) b--;
        // SpannableStringBuilder.subSequence keeps the spans that fall inside the trimmed range.
        return out.subSequence(a, b);
    }

    private static void applySpan(SpannableStringBuilder out, int kind, int start, int end) {
        // An empty range, as in "<i></i>", adds no span.
        if (end <= start) return;
        Object span = kind == 0 ? new StyleSpan(Typeface.ITALIC)
                : kind == 1 ? new StyleSpan(Typeface.BOLD) : new UnderlineSpan();
        out.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Nullable
    private static String entity(String name) {
        // Numeric forms are read as hex after "#x" or "#X" and as decimal after "#". Bad digits or
        // invalid code points throw a RuntimeException, which is caught here, and the method
        // returns null.
        switch (name) {
            case "lt": return "<";
            case "gt": return ">";
            case "amp": return "&";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return "\u00a0";
            case "lrm": return "\u200e";
            case "rlm": return "\u200f";
            default:
                try {
                    if (name.startsWith("#x") || name.startsWith("#X"))
                        return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                    if (name.startsWith("#"))
                        return new String(Character.toChars(Integer.parseInt(name.substring(1))));
                } catch (RuntimeException ignored) { }
                return null;
        }
    }

    /**
     * One kept cue: its times in milliseconds, its styled text and a lazily built Media3 Cue.
     */
    public static final class Line {
        public final long startMs;
        public final long endMs;
        public final CharSequence text;
        /** Cache : construit au premier appel de cues(), réutilisé ensuite. */
        public Cue cue;

        public Line(long startMs, long endMs, CharSequence text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
        }
    }

    /**
     * Index des lignes actives à presentationMs : recherche dichotomique de la
     * dernière ligne ayant commencé, puis remontée tant qu'un chevauchement reste
     * possible (bornée par la durée de la plus longue ligne).
     *
     * @return index croissants ; tableau vide s'il n'y a AUCUNE ligne active.
     */
    @NonNull
    public int[] activeAt(long presentationMs) {
        // ligne active ⇒ presentationMs ∈ [startMs, endMs[
        //             + startMs ∈ [presentationMs - longestMs, presentationMs]
        long low = presentationMs - longestMs;
        // Trace: starts 1000, 2000 and 4000 with ends 3000, 7000 and 5000 give longestMs 5000. At
        // 4500, upperBound returns 3. Indexes 2 and 1 end after 4500, index 0 ends at 3000, and
        // the result is [1, 2].
        int i = upperBound(presentationMs) - 1;
        int[] res = null;
        int n = 0;
        for (; i >= 0; i--) {
            Line l = lines[i];
            if (l.startMs < low) break;      // trié ⇒ aucune ligne antérieure ne peut être active
            if (presentationMs < l.endMs) {
                // Allocated only when a match is found, and doubled from 4 when full.
                if (res == null) res = new int[4];
                if (n == res.length) {
                    int[] grown = new int[n * 2];
                    System.arraycopy(res, 0, grown, 0, n);
                    res = grown;
                }
                res[n++] = i;
            }
        }
        if (n == 0) return new int[0];
        int[] out = new int[n];
        // Matches were collected from the highest index downwards, so they are reversed here into
        // ascending order.
        for (int j = 0; j < n; j++) out[j] = res[n - 1 - j];
        return out;
    }

    /** Le plus petit index dont startMs > time (lines triées par startMs). */
    private int upperBound(long time) {
        // Binary search for the first index with startMs > time. Example: starts 1000, 2000 and
        // 4000 with time 2000 give 2.
        int lo = 0, hi = lines.length;
        while (lo < hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            if (lines[mid].startMs <= time) lo = mid + 1; else hi = mid;
        }
        return lo;
    }

    /** Cue Media3 (mis en CACHE) pour les indexes {@link #activeAt}. */
    @NonNull
    public List<Cue> cues(@NonNull int[] indexes) {
        // The indexes must come from activeAt() on this same instance, since they index lines
        // directly.
        if (indexes.length == 0) return Collections.emptyList();
        ArrayList<Cue> out = new ArrayList<>(indexes.length);
        for (int idx : indexes) {
            Line l = lines[idx];
            // Each Cue is built once per line and then reused, so repeated calls return the same
            // Cue objects.
            if (l.cue == null) l.cue = new Cue.Builder().setText(l.text).build();
            out.add(l.cue);
        }
        return out;
    }

    /**
     * At least 1, since parse() returns null instead of an instance with no lines.
     */
    public int size() {
        return lines.length;
    }
}
