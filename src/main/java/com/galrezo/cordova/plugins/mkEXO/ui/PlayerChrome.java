/*
 * Paints the player's overlay chrome from a Configuration: channel identity, EPG progress and
 * neighbor preview for live streams, and the series/episode header, end time, remaining time and
 * tech chips for VOD. bind must run first; it stores the config and mode, resets the repaint
 * throttles, localizes labels, sets the wordmark, toggles mode-specific blocks, then fills them
 * through bindVod or bindLive, which goes on to refreshLive and bindNeighbors. The Activity then
 * drives onProgress, onTechInfo, onControls and refreshLive, which read the shared config, vod and
 * controlsShown fields. Every view is looked up under root, and a missing view is skipped rather
 * than treated as an error.
 */
package com.galrezo.cordova.plugins.mkEXO.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.evdelia.R;
import com.galrezo.cordova.plugins.mkEXO.Configuration;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player's overlay chrome for live and VOD: the channel info, EPG and
 * prev/next channel preview for live, and the series/episode header and
 * remaining-time labels for VOD.
 *
 * One code path, two layouts: {@code tv} selects between the TV overlay and
 * the mobile layout.
 *
 * Holds no view of its own beyond the handles it is given: every lookup
 * goes through the overlay root passed at construction, and the Activity is
 * used for resources and as the context of created views.
 */
public final class PlayerChrome {

    /**
     * Used for resources, fonts, the system time format and as the context of chip views.
     */
    private final Activity activity;
    /**
     * All findViewById lookups go through this overlay root.
     */
    private final View root;
    /**
     * Chooses the TV overlay layout when true and the mobile layout when false; it changes which
     * views are filled and some sizes.
     */
    private final boolean tv;

    /**
     * Set only by bind; null until then, which makes bindLive and refreshLive return early.
     */
    private @Nullable Configuration config;
    private boolean vod;
    /**
     * Written only by onControls and read by updateNeighborsBox to gate the neighbor panel.
     */
    private boolean controlsShown;

    /**
     * Colors are resolved once here and reused for every span.
     */
    private final int accent;
    private final int textTertiary;

    // Last rendered minute/second, so the labels are only set again when
    // the visible value changes.
    private long lastEndsAtMinute = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE never equals a real minute or second value, so the first onProgress after
     * bind always sets both labels.
     */
    private long lastRemainingSec = Long.MIN_VALUE;
    // Last rendered tech-chip signature.
    private String lastChips = "";

    /**
     * getColor with a null theme resolves the plain color resource; the constructor touches no
     * view.
     */
    public PlayerChrome(@NonNull Activity activity, @NonNull View root, boolean tv) {
        this.activity = activity;
        this.root = root;
        this.tv = tv;
        accent = activity.getResources().getColor(R.color.av_accent, null);
        textTertiary = activity.getResources().getColor(R.color.av_text_tertiary, null);
    }

    // ---- Live channel info --------------------------------------------

    private void bindLive() {
        Configuration c = config;
        // Without a config the previous live labels stay as they were.
        if (c == null) return;
        final JSONObject ctl = c.getController();
        // The controller's streamTitle wins unless it is empty or the literal "null", compared
        // case-sensitively here but case-insensitively for the logo below.
        String title = ctl != null ? ctl.optString("streamTitle", "") : "";
        if (title.isEmpty() || "null".equals(title)) {
            title = c.getTitle();
        }
        final String number = c.getChannelNumber();
        final String logo = ctl != null ? ctl.optString("streamImage", "") : "";
        // Only decides whether the monogram tile shows; the logo image is not loaded in this
        // method.
        final boolean hasLogo = !logo.isEmpty() && !"null".equalsIgnoreCase(logo);

        final TextView mono = find(R.id.live_monogram);
        if (mono != null) {
            mono.setText(monogram(title, accent));
            // The monogram is a fallback tile, hidden whenever a logo URL is present.
            mono.setVisibility(hasLogo ? View.GONE : View.VISIBLE);
        }
        text(R.id.live_number, number);
        text(R.id.live_group_name, c.getChannelGroup());
        final TextView nameView = find(R.id.live_name);
        // Set directly instead of through text(), so the name view keeps its visibility even when
        // the title is empty.
        if (nameView != null) nameView.setText(title);

        // Mobile top line is "number  Channel Name" on one line, built into
        // the shared exo_title.
        if (!tv) {
            final TextView mTitle = find(R.id.exo_title);
            if (mTitle != null) {
                final SpannableStringBuilder sb = new SpannableStringBuilder();
                if (!number.isEmpty()) {
                    sb.append(number);
                    // The span is applied before the spaces are appended, so only the number is
                    // dimmed; for example "7  News" renders "7" in the tertiary color.
                    sb.setSpan(new ForegroundColorSpan(textTertiary), 0, sb.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.append("  ");
                }
                sb.append(title);
                mTitle.setText(sb);
            }
        }

        // refreshLive fills the EPG block and bindNeighbors the preview row; both read the config
        // stored by bind.
        refreshLive();
        bindNeighbors();
    }

    /** The prev/next channel preview row (up-next row on mobile). */
    private void bindNeighbors() {
        final Configuration c = config;
        if (c == null) return;
        final String prevName = c.getPrevChannelName();
        final String nextName = c.getNextChannelName();
        if (tv) {
            // Each side is shown by whether its name is present, not its number.
            show(R.id.neighbor_prev, !prevName.isEmpty());
            show(R.id.neighbor_next, !nextName.isEmpty());
            text(R.id.neighbor_prev_number, c.getPrevChannelNumber());
            text(R.id.neighbor_next_number, c.getNextChannelNumber());
            // label() sets text without touching visibility, which show() above already decided.
            label(R.id.neighbor_prev_name, prevName);
            label(R.id.neighbor_next_name, nextName);
            // The panel itself also depends on controlsShown and vod, so it is recomputed instead
            // of shown here.
            updateNeighborsBox();
        } else {
            // Mobile up-next row: channel number then name on one line.
            text(R.id.prev_channel_label, neighborLabel(c.getPrevChannelNumber(), prevName));
            text(R.id.next_channel_label, neighborLabel(c.getNextChannelNumber(), nextName));
        }
    }

    // ---- VOD header --------------------------------------------------

    /** The series / episode block. */
    private void bindVod() {
        final Configuration c = config;
        // Unlike bindLive this tolerates a null config by treating every field as empty or zero,
        // which blanks the episode block.
        final String title = c != null ? c.getTitle() : "";
        final String series = c != null ? c.getSeriesTitle() : "";
        final int season = c != null ? c.getSeasonNumber() : 0;
        final int episode = c != null ? c.getEpisodeNumber() : 0;
        // A season is optional, but both a series title and a positive episode number are needed
        // for the episode layout.
        final boolean isEp = !series.isEmpty() && episode > 0;

        final String heading = isEp ? series : title;
        final TextView name = find(R.id.exo_title);
        // An empty heading leaves whatever title was already shown.
        if (name != null && !heading.isEmpty()) name.setText(heading);

        if (isEp) {
            // cleanEpisodeTitle("Show S02E03 - Pilot", "Show") gives "Pilot", because the lazy
            // marker match consumes "Show S02E03 - ".
            final String epTitle = cleanEpisodeTitle(title, series);
            // The eyebrow joins the seriesLabel string with the seasonN template filled with the
            // season, or shows seriesLabel alone when the season is 0.
            text(R.id.vod_eyebrow, season > 0
                    ? t("seriesLabel") + " · " + fill(t("seasonN"), "n", season)
                    : t("seriesLabel"));
            final String epFull = fill(t("episodeN"), "n", episode);
            // A title that cleans to empty leaves only the filled episode label.
            text(R.id.vod_line, epTitle.isEmpty() ? epFull : epFull + " · " + epTitle);
            // Mobile single line under the series title: "S2 · E3 · Title".
            final StringBuilder sub = new StringBuilder();
            // With a "Season {{n}}" template and season 2 shortLabel yields "S2"; templates it
            // cannot shorten come out fully filled.
            if (season > 0) sub.append(shortLabel(t("seasonN"), season)).append(" · ");
            sub.append(shortLabel(t("episodeN"), episode));
            if (!epTitle.isEmpty()) sub.append(" · ").append(epTitle);
            text(R.id.exo_subtitle, sub.toString());
        } else {
            // Passing null through text() clears and hides all three lines for non-episode
            // content.
            text(R.id.vod_eyebrow, null);
            text(R.id.vod_line, null);
            text(R.id.exo_subtitle, null);
        }
    }

    // ---- Tech chips --------------------------------------------------

    @Nullable
    public static String channelsLabel(@Nullable Integer ch) {
        if (ch == null) return null;
        // Eight or more channels count as 7.1 and six or seven as 5.1; null or fewer than six
        // yield no chip.
        if (ch >= 8) return "7.1";
        if (ch >= 6) return "5.1";
        return null; // stereo and below get no chip
    }

    /**
     * Builds one chip view; only chips after the first get a start margin, which spaces them apart
     * in the row.
     */
    private TextView chip(final String text, final boolean margin) {
        final TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setBackgroundResource(R.drawable.av_chip_quality);
        tv.setTextColor(activity.getResources().getColor(R.color.av_text_strong, null));
        // The local TextView named tv shadows the field, so this.tv is needed to read the layout
        // mode.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.tv ? 8.5f : 10.5f);
        tv.setIncludeFontPadding(false);
        tv.setLetterSpacing(0.04f);
        // When the font cannot be loaded the view keeps its default typeface.
        final Typeface bold = ResourcesCompat.getFont(activity, R.font.inter_bold);
        if (bold != null) tv.setTypeface(bold);
        // Padding and margin are given in dp and converted with dp(), so 2.5dp at density 2.0
        // becomes 5px.
        final int pad = dp(6);
        final int padV = dp(2.5f);
        tv.setPadding(pad, padV, pad, padV);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (margin) lp.setMarginStart(dp(4.5f));
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Remove an "S2E3"-style prefix and a repeated series name from an
     * episode title; a title that is only an episode number becomes empty.
     */
    @NonNull
    public static String cleanEpisodeTitle(@Nullable final String raw, @Nullable final String series) {
        // Null becomes empty and surrounding whitespace is dropped before any matching.
        String out = raw == null ? "" : raw.trim();
        // The marker is any text, then S with 1–3 digits, an optional space, dot, underscore, x or
        // hyphen, then E with 1–4 digits and a word boundary, plus trailing separators; "S1x E05:
        // Title" becomes "Title". Only the first match is removed.
        final Matcher marker = Pattern.compile("(?i)^.*?\\bS\\d{1,3}\\s*[ ._x-]?\\s*E\\d{1,4}\\b[\\s\\-–—:·|.]*")
                .matcher(out);
        if (marker.find()) out = out.substring(marker.end());
        // Strip a leading "Series - " repetition.
        final String name = series == null ? "" : series.trim();
        // The comparison lowercases both sides with Locale.ROOT, so "show - Pilot" with series
        // "Show" loses its prefix and the following separators, leaving "Pilot".
        if (!name.isEmpty()
                && out.toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) {
            out = out.substring(name.length()).replaceFirst("^[\\s\\-–—:·|]+", "");
        }
        // A lone number ("Episode 3") is worse than nothing.
        final String cleaned = out.matches("(?iu)^(e|é|ep|eps|episode|épisode|episodio|episódio|folge|bölüm|серия|эпизод)?\\.?\\s*\\d+$")
                ? "" : out;
        return cleaned.trim();
    }

    private String clock(final long epochMillis) {
        // Uses the device's 12- or 24-hour setting; any exception yields an empty string, which
        // leaves the surrounding label without a time.
        try {
            final java.text.DateFormat fmt = DateFormat.getTimeFormat(activity);
            return fmt.format(new Date(epochMillis));
        } catch (final Exception e) {
            return "";
        }
    }

    private int dp(float value) {
        // Rounds to the nearest pixel, so 4.5dp at density 1.5 is 6.75 and becomes 7px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    // ---- Series / episode actions ------------------------------------

    @NonNull
    public static JSONArray episodes(@Nullable Configuration c) {
        // Returns a new empty array when there is no config, so callers never get null.
        return c != null ? c.getEpisodeList() : new JSONArray();
    }

    public static String fill(String template, String key, Object value) {
        // Replaces every "{{key}}" occurrence; String.valueOf turns a null value into the text
        // "null".
        return template.replace("{{" + key + "}}", String.valueOf(value));
    }

    @Nullable
    private <T extends View> T find(int id) {
        // The generic return type casts silently; a missing id gives null, while a view of the
        // wrong type fails at the caller's assignment.
        return root.findViewById(id);
    }

    /** Clock text: m:ss, or h:mm:ss from one hour on. */
    public static String formatTime(long millis) {
        // Negative input counts as zero and partial seconds are truncated, so 59,999 ms reads
        // "0:59".
        long total = Math.max(0, millis) / 1000;
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        // 3,725,000 ms is 3,725 s, which gives h=1, m=2, s=5 and "1:02:05"; Locale.US keeps ASCII
        // digits whatever the device locale is.
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }

    // ---- Presentation helpers ----------------------------------------

    @Nullable
    public static String friendlyCodec(@Nullable String raw) {
        if (raw == null) return null;
        final String codec = raw.trim();
        final String c = codec.toLowerCase(Locale.ROOT);
        // Empty input and the literal "null" in any case give no chip.
        if (c.isEmpty() || "null".equals(c)) return null;
        // Substring tests on the lowercase form run in a fixed order, so the first family that
        // matches wins: "video/avc" gives "H.264".
        if (c.contains("avc") || c.contains("h264") || c.contains("h.264")) return "H.264";
        if (c.contains("hevc") || c.contains("h265") || c.contains("h.265")) return "HEVC";
        if (c.contains("av01") || c.contains("av1")) return "AV1";
        if (c.contains("vp9")) return "VP9";
        if (c.contains("vp8")) return "VP8";
        if (c.contains("mpeg2")) return "MPEG-2";
        // MPEG-4 Part 2 (Xvid/DivX), NOT AAC; separate from MP3.
        if (c.contains("mp4v") || c.contains("mpeg4") || c.contains("mpeg-4 visual")) return "MPEG-4";
        // Checked before plain AC-3, whose names these contain.
        if (c.contains("eac3") || c.contains("e-ac3") || c.contains("e-ac-3") || c.contains("ec-3")) return "E-AC-3";
        if (c.contains("ac3") || c.contains("ac-3")) return "AC-3";
        // mp4a = AAC.
        if (c.contains("mp4a") || c.contains("aac")) return "AAC";
        if (c.contains("opus")) return "Opus";
        if (c.contains("vorbis")) return "Vorbis";
        if (c.contains("flac")) return "FLAC";
        if (c.contains("dts")) return "DTS";
        // Only an audio MIME type containing "mpeg" that is not caught above is named MP3.
        if (c.contains("mpeg") && c.startsWith("audio")) return "MP3";
        // The fallback uses the untrimmed raw text: "video/x-foo" gives "X-FOO", and a string
        // without a slash is returned unchanged.
        final int slash = raw.indexOf('/');
        return slash >= 0 ? raw.substring(slash + 1).toUpperCase(Locale.ROOT) : raw;
    }

    /**
     * Sets text only and leaves visibility as it is, unlike text().
     */
    private void label(int id, CharSequence text) {
        final TextView view = find(id);
        if (view != null) view.setText(text);
    }

    // ---- Localisation -------------------------------------------------

    private void localize() {
        // The TV layout labels this button with the subtitles string, the mobile layout with the
        // combined audio-and-subtitles string.
        label(R.id.subtitles_label, t(tv ? "subtitles" : "audioAndSubtitles"));
        label(R.id.audio_label, t("audio"));
        label(R.id.episodes_label, t("episodes"));
        label(R.id.fit_label, t("formatShort"));
        label(R.id.fit_live_label, t("formatShort"));
        label(R.id.settings_label, t("settings"));
        label(R.id.next_episode_label, t("nextEpisode"));
        label(R.id.live_next_label, t("nextProgram"));
        label(R.id.hint_zap_label, t("hintChangeChannel"));
        label(R.id.hint_list_label, t("hintChannelList"));
        label(R.id.hint_menu_label, t("hintAudioFormat"));
        final TextView badge = find(R.id.live_badge);
        if (badge != null) badge.setText(t("live"));
        final View episodesBtn = find(R.id.episodes_btn);
        if (episodesBtn != null) {
            // The episodes button gets a spoken label from the same localized string.
            episodesBtn.setContentDescription(t("episodes"));
        }
    }

    /**
     * Placeholder tile for an absent/broken channel logo: 1–4 uppercased
     * chars derived from the name's meaningful words, digits accented.
     */
    @NonNull
    public static CharSequence monogram(@Nullable String name, int accent) {
        // Null or blank names give an empty monogram.
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) return "";
        String[] words = n.split("\\s+");
        // A short first token is taken whole as the acronym.
        String first = words[0].replaceAll("[^\\p{L}\\p{N}+]", "");
        StringBuilder mono;
        // Code points are counted so a letter outside the BMP is one character; "BBC One" gives
        // "BBC".
        if (!first.isEmpty() && first.codePointCount(0, first.length()) <= 4) {
            mono = new StringBuilder(first.toUpperCase(Locale.ROOT));
        } else {
            mono = new StringBuilder();
            String digits = null;
            // Otherwise the initials of up to two words are collected and only the first all-digit
            // word is kept, capped at three digits.
            for (final String word : words) {
                final String clean = word.replaceAll("[^\\p{L}\\p{N}]", "");
                if (clean.isEmpty()) continue;
                if (clean.matches("\\d+")) {
                    if (digits == null) {
                        digits = clean.length() > 3 ? clean.substring(0, 3) : clean;
                    }
                    continue;
                }
                // Once two initials are taken, later words are skipped but the loop continues
                // looking for digits.
                if (mono.codePointCount(0, mono.length()) < 2) {
                    mono.appendCodePoint(Character.toUpperCase(clean.codePointAt(0)));
                }
            }
            if (digits != null) {
                // 4 chars max: keep one word letter before the number.
                if (mono.length() > 0) mono.setLength(mono.offsetByCodePoints(0, 1));
                mono.append(digits);
            }
        }
        final String full = mono.toString();
        final SpannableStringBuilder out = new SpannableStringBuilder(full);
        // Each digit char gets its own accent span, so letters keep the view's normal color.
        for (int i = 0; i < full.length(); i++) {
            if (Character.isDigit(full.charAt(i))) {
                out.setSpan(new ForegroundColorSpan(accent), i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return out;
    }

    @Nullable
    private CharSequence neighborLabel(String number, String name) {
        // Null lets text() hide the label for a missing neighbor.
        if (name.isEmpty()) return null;
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        if (!number.isEmpty()) {
            sb.append(number);
            sb.setSpan(new ForegroundColorSpan(textTertiary), 0, sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A single space follows the dimmed number here, unlike the two spaces in the mobile
            // title.
            sb.append(' ');
        }
        sb.append(name);
        return sb;
    }

    @Nullable
    public static String resolutionLabel(int width, int height) {
        // Either dimension reaching a threshold is enough, so 1920x800 and 1440x1080 both give
        // "FHD" and 3840x1600 gives "4K".
        if (width <= 0 || height <= 0) return null;
        if (width >= 3200 || height >= 2000) return "4K";
        if (width >= 1800 || height >= 1000) return "FHD";
        if (width >= 1200 || height >= 700) return "HD";
        return "SD";
    }

    /**
     * Short form ("S2", "E3"): the first letter of a "Word {{n}}" label,
     * uppercased, followed by the number, for Latin, Cyrillic and Greek
     * labels; otherwise the filled label unchanged.
     */
    @NonNull
    public static String shortLabel(String label, int value) {
        final String t = label.trim();
        // The whole trimmed label must be one run of letters, optional spaces, then "{{n}}";
        // "{{n}}. Staffel" does not match and falls through to fill.
        final Matcher m = Pattern.compile("^(\\p{L}+)\\s*\\{\\{n\\}\\}$").matcher(t);
        if (m.find()) {
            final String word = m.group(1);
            // Only the script of the first letter is checked, so "Сезон {{n}}" with 2 gives "С2"
            // while labels in other scripts fall back to the filled label.
            Character.UnicodeScript s = Character.UnicodeScript.of(word.codePointAt(0));
            if (s == Character.UnicodeScript.LATIN || s == Character.UnicodeScript.CYRILLIC
                    || s == Character.UnicodeScript.GREEK) {
                // Character.toChars keeps a supplementary first letter intact before uppercasing.
                return new String(Character.toChars(word.codePointAt(0))).toUpperCase(Locale.ROOT) + value;
            }
        }
        return fill(label, "n", value);
    }

    private void show(int id, boolean visible) {
        final View v = root.findViewById(id);
        // GONE rather than INVISIBLE, so hidden rows free their space in the layout.
        if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // ---- i18n ----------------------------------------------------------

    private String t(String key) {
        // Looks up a localized string in PlayerStrings using the current config, so labels follow
        // whatever bind last stored.
        return PlayerStrings.get(config, key);
    }

    private void text(int id, @Nullable CharSequence value) {
        final TextView v = find(id);
        if (v == null) return;
        // Null and empty are treated alike: the text is cleared and the view collapsed, so callers
        // pass null to hide a line.
        final boolean has = value != null && value.length() > 0;
        v.setText(has ? value : "");
        v.setVisibility(has ? View.VISIBLE : View.GONE);
    }

    /**
     * Show the prev/next preview panel only in live mode, while the controls
     * are shown and a neighbor exists. No-op when nothing changes.
     */
    private void updateNeighborsBox() {
        final View box = find(R.id.neighbors_box);
        if (box == null) return;
        final Configuration c = config;
        // The panel needs at least one neighbor name; numbers alone do not count.
        final boolean exists = c != null
                && (!c.getPrevChannelName().isEmpty() || !c.getNextChannelName().isEmpty());
        final boolean show = !vod && controlsShown && exists;
        // The target is compared with the current visibility, so repeated calls do not restart the
        // fade. A shown box still below full opacity is faded on to it, which also cancels a
        // running fade-out, so that fade's end action cannot hide the panel of shown controls.
        if (show == (box.getVisibility() == View.VISIBLE)) {
            if (show && box.getAlpha() < 1f) {
                box.animate().cancel();
                box.animate().alpha(1f).setDuration(200).start();
            }
            return;
        }
        // Any running fade is cancelled before a new one starts on the same view.
        box.animate().cancel();
        if (show) {
            // Alpha is zeroed before the view becomes visible so it fades in from transparent.
            box.setAlpha(0f);
            box.setVisibility(View.VISIBLE);
            box.animate().alpha(1f).setDuration(200).start();
        } else {
            box.animate().alpha(0f).setDuration(160)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            hideView(box);
                        }
                    })
                    .start();
        }
    }

    /** End of a fade-out: the view is hidden. */
    public static void hideView(View box) {
        box.setVisibility(View.GONE);
        // Opacity is restored after hiding so the view is not left transparent for the next time
        // it is shown.
        box.setAlpha(1f);
    }

    /**
     * The top-right wordmark from the identity resources: accented first part
     * in a spaced small style when the style is "spaced", the two-tone
     * "first+second" wordmark otherwise.
     */
    @NonNull
    private CharSequence wordmark() {
        final String first = activity.getString(R.string.av_brand_first);
        final String second = activity.getString(R.string.av_brand_second);
        // Only the exact resource value "spaced" selects the spaced style; any other value gives
        // the two-tone mark.
        final boolean spaced = "spaced".equals(activity.getString(R.string.av_brand_style));
        final SpannableStringBuilder sb = new SpannableStringBuilder(first + second);
        // Besides returning the text, the method restyles the brand_mark view, so each call also
        // resets its spacing, typeface and size.
        final TextView mark = find(R.id.brand_mark);
        if (spaced) {
            // Spaced style: the first part is accented and the second keeps the view's color.
            sb.setSpan(new ForegroundColorSpan(accent), 0, first.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (mark != null) {
                mark.setLetterSpacing(0.34f);
                final Typeface semibold = ResourcesCompat.getFont(activity, R.font.inter_semibold);
                if (semibold != null) mark.setTypeface(semibold);
                mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            }
        } else {
            // Two-tone style: the second part is accented and the first part is bold instead.
            sb.setSpan(new ForegroundColorSpan(accent), first.length(), sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, first.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (mark != null) {
                mark.setLetterSpacing(-0.01f);
                final Typeface regular = ResourcesCompat.getFont(activity, R.font.inter_regular);
                if (regular != null) mark.setTypeface(regular);
                mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
        }
        return sb;
    }

    // ---- Entry points the Activity drives ------------------------------

    /** Binds the chrome to a new media: labels, wordmark and the mode-specific block. */
    public void bind(@Nullable Configuration c, boolean isVod) {
        // The config is stored before localize, because t() reads it.
        config = c;
        vod = isVod;
        // Force a full first frame for this media.
        lastEndsAtMinute = Long.MIN_VALUE;
        lastRemainingSec = Long.MIN_VALUE;
        localize();
        final TextView brandMark = find(R.id.brand_mark);
        if (brandMark != null) {
            brandMark.setText(wordmark());
            // The wordmark is shown only on VOD; live hides it.
            brandMark.setVisibility(isVod ? View.VISIBLE : View.GONE);
        }
        show(R.id.live_pill, !isVod);
        show(R.id.vod_info, isVod);
        show(R.id.vod_actions, isVod);
        show(R.id.live_logo_tile, !isVod);
        if (isVod) {
            // VOD keeps neither the live tech row nor the up-next preview.
            show(R.id.tech_chips, false);
            show(R.id.neighbors_box, false);
            bindVod();
        } else {
            // Live has no "ends at" time.
            show(R.id.ends_at, false);
            // bindLive runs after the live pill and logo tile are made visible above.
            bindLive();
        }
        // Episodes button only for VOD with a JS-provided episode list.
        final boolean episodesShow = vod && c != null
                && c.isEpisodesViaJs()
                && c.getEpisodeList().length() > 0;
        show(R.id.episodes_btn, episodesShow);
    }

    /** Mode-specific reveal-on-demand panels follow the shared auto-hide. */
    public void onControls(boolean visible) {
        // VOD always keeps the neighbor panel hidden, so this matters only for live.
        controlsShown = visible;
        updateNeighborsBox();
    }

    public void onProgress(long positionMs, long durationMs, float speedRate) {
        // Live has no end time or remaining label, so progress is ignored.
        if (!vod) return;
        // Remaining is -1 when the duration is unknown (zero or less); with duration 3,600,000 and
        // position 600,000 it is 3,000,000 ms.
        long remaining = durationMs > 0 ? Math.max(0, durationMs - Math.max(0, positionMs)) : -1;
        // "Ends at HH:MM": hidden while the duration is unknown, otherwise
        // the end time in the system clock format, set again only when the
        // rendered minute changes.
        final TextView ends = find(R.id.ends_at);
        if (ends != null) {
            if (remaining < 0) {
                ends.setVisibility(View.GONE);
            } else {
                // At rate != 1.0 the wall-clock time left is remaining / rate
                // (rate clamped to a 0.25x floor).
                long wallClockMs = (long) (remaining / Math.max(0.25f, speedRate));
                long endsAtMs = System.currentTimeMillis() + wallClockMs;
                // Bucketing the end time by whole minutes means the text is rebuilt at most once
                // per minute as it drifts.
                long minute = endsAtMs / 60_000L;
                if (minute != lastEndsAtMinute) {
                    lastEndsAtMinute = minute;
                    ends.setText(fill(t("endsAt"), "time", clock(endsAtMs)));
                }
                ends.setVisibility(View.VISIBLE);
            }
        }
        // Remaining time as a bare "−m:ss" value, set again only when the
        // visible second changes.
        final TextView remainingLabel = find(R.id.remaining_time);
        if (remainingLabel != null) {
            // An unknown duration maps to -1, which renders an empty label.
            long remainingSec = remaining >= 0 ? remaining / 1000 : -1;
            if (remainingSec != lastRemainingSec) {
                lastRemainingSec = remainingSec;
                // U+2212 is a real minus sign; 3,000,000 ms remaining reads "−50:00".
                remainingLabel.setText(remainingSec < 0 ? "" : "\u2212" + formatTime(remaining));
            }
        }
    }

    /**
     * Tech chips for the current selection: resolution, then channel layout
     * and language on VOD, or fps and video/audio codecs on live.
     */
    public void onTechInfo(int width, int height, @Nullable Float fps,
                           @Nullable String videoCodec, @Nullable String audioCodec,
                           @Nullable Integer channelCount, @Nullable String language) {
        // VOD and live use different chip containers, and both are taken to be LinearLayouts.
        final LinearLayout box = find(vod ? R.id.quality_chips : R.id.tech_chips);
        if (box == null) return;
        final ArrayList<String> chips = new ArrayList<>();
        final String res = resolutionLabel(width, height);
        if (res != null) chips.add(res);
        if (vod) {
            // Audio tech on VOD: channel layout then language; fps is not shown.
            final String ch = channelsLabel(channelCount);
            if (ch != null) chips.add(ch);
            final String langBadge = PlayerStrings.languageBadge(language);
            if (!langBadge.isEmpty()) chips.add(langBadge);
        } else {
            // Frame rates outside 1–200 exclusive are dropped; 29.97 is rounded to 30.
            if (fps != null && fps > 1f && fps < 200f) {
                // "fps" is written "i/s" in French.
                final boolean fr = "fr".equals(PlayerStrings.locale(config).getLanguage());
                // The suffix depends on the language of the locale PlayerStrings derives from the
                // config.
                chips.add(Math.round(fps) + (fr ? " i/s" : " fps"));
            }
            final String v = friendlyCodec(videoCodec);
            if (v != null) chips.add(v);
            final String au = friendlyCodec(audioCodec);
            if (au != null) chips.add(au);
        }
        // Repaint only when the chip set actually changed.
        final String sig = String.join("|", chips);
        // Also repaints when the child count differs from the chip count, even if the fingerprint
        // is unchanged.
        if (!sig.equals(lastChips) || box.getChildCount() != chips.size()) {
            lastChips = sig;
            box.removeAllViews();
            for (int i = 0; i < chips.size(); i++) {
                box.addView(chip(chips.get(i), i > 0));
            }
        }
        // Visibility is set on every call so an empty set hides the row.
        box.setVisibility(chips.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Re-derive the current (or next) program from the live config and paint
     * the EPG block and the up-next line.
     */
    public void refreshLive() {
        Configuration c = config;
        // Nothing is done for VOD or before a config exists.
        if (vod || c == null) return;
        long now = System.currentTimeMillis();

        String current = c.getEpgTitle();
        long startMs = c.getEpgStart();
        long endMs = c.getEpgEnd();
        // A program counts only with a positive start and an end after it.
        boolean hasCurrent = startMs > 0 && endMs > startMs;
        // Once the current program has ended, promote the next one.
        if (hasCurrent && now >= endMs && !c.getEpgNextTitle().isEmpty()) {
            current = c.getEpgNextTitle();
            hasCurrent = false;
        }

        if (current.isEmpty()) {
            // Fall back to the controller's streamEpg, never the literal
            // string "null".
            JSONObject ctrl = c.getController();
            String streamEpg = ctrl != null ? ctrl.optString("streamEpg", "") : "";
            // An empty streamEpg also leaves current empty; only the exact text "null" is skipped.
            if (!"null".equals(streamEpg)) current = streamEpg;
        }

        String times = "";
        if (hasCurrent) {
            times = clock(startMs) + " – " + clock(endMs);
        }

        text(R.id.live_program, current);
        text(R.id.live_times, times);
        show(R.id.live_program_row, !current.isEmpty());

        // Now is clamped into the program's span, so progress and minutes never run past either
        // end.
        long clamped = Math.max(startMs, Math.min(now, endMs));
        // Per-mille progress: a one-hour program 15 minutes in gives 900,000 × 1000 / 3,600,000 =
        // 250.
        int progress = hasCurrent
                ? (int) Math.max(0, Math.min(1000,
                (clamped - startMs) * 1000 / (endMs - startMs)))
                : 0;
        ProgressBar bar = find(R.id.live_progress);
        if (bar != null) {
            bar.setProgress(progress);
            bar.setVisibility(hasCurrent ? View.VISIBLE : View.GONE);
        }
        // Minutes left, rounded up.
        long remainingLiveMin = hasCurrent ? Math.max(0, (endMs - clamped + 59_999) / 60_000) : -1;
        text(R.id.live_remaining, hasCurrent ? fill(t("remainingMin"), "n", remainingLiveMin) : null);
        // On mobile the progress row stays visible even without a current program.
        show(R.id.live_progress_row, hasCurrent || !tv);

        // Mobile: the EPG (with its times when known) is the subtitle line.
        if (!tv) {
            // Times and title are joined only when both exist, otherwise the title alone is used,
            // possibly empty, which hides the subtitle.
            String subtitle = !times.isEmpty() && !current.isEmpty()
                    ? times + " · " + current
                    : current;
            text(R.id.exo_subtitle, subtitle);
        }

        // Up-next: only a distinct entry, and not once the current program
        // has ended.
        String next = c.getEpgNextTitle();
        long nextStart = c.getEpgNextStart();
        // A promoted next program equals current, so it is not repeated as up-next.
        boolean hasNext = !next.isEmpty()
                && (!hasCurrent || now < endMs)
                && !current.equals(next);

        if (tv) {
            show(R.id.live_next_row, hasNext);
            // The next start time is shown only when it is known (positive).
            text(R.id.live_next_time, hasNext && nextStart > 0 ? clock(nextStart) : null);
            TextView nextTitle = find(R.id.live_next_title);
            if (nextTitle != null) nextTitle.setText(hasNext ? next : "");
        } else {
            // Accented, bold, slightly smaller and widened uppercase label,
            // then the start time and title of the next program.
            TextView upView = find(R.id.live_next_text);
            if (upView != null) {
                if (!hasNext) {
                    upView.setText("");
                } else {
                    // Uppercasing uses the player's locale, so locale-specific case rules apply to
                    // the label.
                    String upLabel = t("nextProgram")
                            .toUpperCase(PlayerStrings.locale(config));
                    SpannableStringBuilder rich = new SpannableStringBuilder(upLabel);
                    // These spans are set before anything is appended, so only the label is
                    // accented, bold, 85% size and widened.
                    rich.setSpan(new ForegroundColorSpan(accent), 0, rich.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    rich.setSpan(new StyleSpan(Typeface.BOLD), 0, upLabel.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    rich.setSpan(new RelativeSizeSpan(0.85f), 0, upLabel.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    rich.setSpan(new ScaleXSpan(1.08f), 0, upLabel.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    String upTime = (nextStart > 0 ? clock(nextStart) + " · " : "");
                    // Two spaces separate the label from the optional start time and " · " and the
                    // next program's title.
                    rich.append("  " + upTime + next);
                    upView.setText(rich);
                }
            }
        }
    }

}
