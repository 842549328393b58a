/*
 * Resolves the player's display text by key and turns language tags into badges, locales and
 * readable names. Text comes first from the optional Configuration's UI strings, then from a
 * built-in English table, and finally the key itself, so a lookup always returns something. The
 * "lang" UI string picks the locale that languageName uses to render names, and that locale falls
 * back to the device default.
 */
package com.galrezo.cordova.plugins.mkEXO.ui;

import androidx.annotation.Nullable;

import com.galrezo.cordova.plugins.mkEXO.Configuration;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every player string with an English fallback. Values from
 * {@code Configuration.getUiString} take precedence; any key missing there (or no
 * configuration at all) falls back to the English value here.
 */
public final class PlayerStrings {
  private PlayerStrings() {}

  /**
   * Filled only by the static initializer and only read afterwards.
   */
  private static final Map<String, String> EN = new HashMap<>();

  static {
    EN.put("settings", "Settings");
    EN.put("subtitles", "Subtitles");
    EN.put("off", "Off");
    EN.put("searchSubtitles", "Search subtitles");
    EN.put("subtitleTiming", "Subtitle timing");
    EN.put("subtitleStyle", "Subtitle style");
    EN.put("audio", "Audio");
    EN.put("displayMode", "Display mode");
    EN.put("noSubtitles", "No subtitles in this video");
    EN.put("noAudio", "No other audio track");
    EN.put("timingLater", "Subtitles appear later");
    EN.put("timingEarlier", "Subtitles appear earlier");
    EN.put("timingNone", "No delay");
    EN.put("reset", "Reset");
    EN.put("loadedSubtitle", "Downloaded");
    EN.put("subtitleLoaded", "Subtitles loaded. Timing: Settings › Subtitle timing");
    // Templates such as "%d", "{{n}}" and "{{time}}" are stored and returned unformatted.
    EN.put("track", "Track %d");
    EN.put("forced", "Forced");
    EN.put("live", "LIVE");
    EN.put("play", "Play");
    EN.put("pause", "Pause");
    EN.put("rewind", "Back 10 s");
    EN.put("forward", "Forward 10 s");
    EN.put("prevEpisode", "Previous episode");
    EN.put("nextEpisode", "Next episode");
    EN.put("back", "Back");
    EN.put("close", "Close");
    EN.put("cast", "Cast");
    EN.put("pip", "Picture in picture");
    EN.put("modeDefault", "Original");
    EN.put("mode169", "16:9");
    EN.put("mode43", "4:3");
    EN.put("modeStretch", "Stretch");
    EN.put("modeFit", "Fit to screen");
    EN.put("modeCrop", "Fill (crop)");
    EN.put("trial", "Trial mode");
    EN.put("notReady", "Player not ready");
    EN.put("continueWatching", "Continue watching");
    EN.put("prevChannel", "Previous channel");
    EN.put("nextChannel", "Next channel");
    EN.put("brightness", "Brightness");
    EN.put("volume", "Volume");
    EN.put("styleNextOpen",
        "Style saved. It applies to the subtitles inside the video from the next video you open.");
    EN.put("speed", "Speed");
    EN.put("speedNormal", "Normal");
    EN.put("episodes", "Episodes");
    EN.put("seasonN", "Season {{n}}");
    EN.put("episodeN", "Episode {{n}}");
    EN.put("seriesLabel", "Series");
    EN.put("nowPlaying", "Now playing");
    EN.put("playNow", "Play now");
    EN.put("watchCredits", "Watch credits");
    EN.put("endsAt", "Ends at {{time}}");
    EN.put("remainingMin", "{{n}} min left");
    EN.put("minutesShort", "{{n}} min");
    EN.put("nextProgram", "Next");
    EN.put("audioAndSubtitles", "Audio & subtitles");
    EN.put("formatShort", "Format");
    EN.put("hintChangeChannel", "Change channel");
    EN.put("hintChannelList", "Channel list");
    EN.put("hintAudioFormat", "Audio & format");
    EN.put("hintOpen", "Open");
    EN.put("styleClassic", "Classic");
    EN.put("styleCinema", "Cinema");
    EN.put("styleOutline", "Outline");
    EN.put("mySubtitles", "My subtitles");
    EN.put("searchShort", "Search");
    EN.put("timingShort", "Sync");
    EN.put("styleShort", "Style");
  }

  /** Look up a UI string by key — Configuration override first, else English, else the key. */
  public static String get(@Nullable Configuration configuration, String key) {
    // An empty or null override counts as missing. For example, get(null, "track") returns "Track
    // %d", and an unknown key returns the key itself.
    String value = configuration != null ? configuration.getUiString(key) : "";
    if (value != null && !value.isEmpty()) return value;
    String english = EN.get(key);
    return english != null ? english : key;
  }

  /** Short badge label for a language tag ("en-US" → "EN", "deu" → "DEU"). */
  public static String languageBadge(@Nullable String languageTag) {
    if (languageTag == null) return "";
    String tag = languageTag.trim();
    int dash = tag.indexOf('-');
    // An underscore is treated as the separator only when the tag has no dash; "pt_BR" gives "PT".
    if (dash < 0) dash = tag.indexOf('_');
    // A separator at index 0 does not split the tag; the whole trimmed tag is kept.
    String primary = dash > 0 ? tag.substring(0, dash) : tag;
    // Blank, undetermined, or primary subtags longer than three letters yield no badge; "english"
    // gives "".
    if (primary.isEmpty() || primary.length() > 3 || "und".equalsIgnoreCase(primary)) {
      return "";
    }
    return primary.toUpperCase(Locale.ROOT);
  }

  /** The locale to render names in: the consumer's "lang" override, else the device default. */
  public static Locale locale(@Nullable Configuration configuration) {
    String lang = configuration != null ? configuration.getUiString("lang") : "";
    if (lang == null || lang.isEmpty()) return Locale.getDefault();
    // Aliases: "cn" maps to Chinese, "in" maps to Hindi, before the tag parse.
    if ("cn".equalsIgnoreCase(lang)) {
      lang = "zh";
    } else if ("in".equalsIgnoreCase(lang)) {
      lang = "hi";
    }
    // Underscores become hyphens because forLanguageTag expects BCP 47 separators, so "pt_BR"
    // parses as Portuguese (Brazil).
    return Locale.forLanguageTag(lang.replace('_', '-'));
  }

  /**
   * Full language name in the UI locale; empty for undetermined codes, the uppercased code when
   * no name is known.
   */
  public static String languageName(@Nullable Configuration configuration, @Nullable String languageTag) {
    if (languageTag == null) return "";
    String tag = languageTag.trim();
    // These codes all mean that no real language is known, so no name is shown.
    if (tag.isEmpty() || "und".equalsIgnoreCase(tag) || "unknown".equalsIgnoreCase(tag)
        || "mis".equalsIgnoreCase(tag) || "zxx".equalsIgnoreCase(tag)) {
      return "";
    }
    Locale uiLocale = locale(configuration);
    String name = null;
    try {
      name = Locale.forLanguageTag(tag.replace('_', '-')).getDisplayName(uiLocale);
    } catch (RuntimeException ignored) {
      // fall through to the bare code
    }
    // Locale returns the code itself when it has no name, as happens for an unrecognised code;
    // such codes come back uppercased, like "XYZ".
    if (name == null || name.isEmpty() || name.equalsIgnoreCase(tag)) {
      // Unnameable codes show as the bare code, uppercased.
      return tag.toUpperCase(Locale.ROOT);
    }
    // Capitalises the first letter in the UI locale, because some locales give names in lowercase,
    // such as "anglais" in French.
    return name.substring(0, 1).toUpperCase(uiLocale) + name.substring(1);
  }
}
