/*
 * Wraps the options object passed to the player and reads each setting with a fixed key and
 * fallback, so absent keys never throw except in getItems and getItemsTitle. Text values go either
 * through text(), which trims and treats the strings null and false as empty, or straight through
 * optString, which keeps them as sent. Numbers are clamped where a floor or range applies, and
 * nested string groups are looked up by key with an empty fallback.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Typed accessors over the raw options JSONObject. */
public class Configuration {

    /**
     * Held as given and never modified here; each getter reads it on demand, so later changes to
     * the object show up in later reads.
     */
    private final JSONObject config;

    public Configuration(JSONObject config) {
        this.config = config;
    }

    /**
     * Returns the trimmed value, or an empty string when the key is missing or holds the literal
     * null or false, so a boolean false also reads as empty. Example: " 12 " gives "12", and false
     * gives "".
     */
    private String text(String key) {
        String v = config.optString(key, "");
        return (v == null || "null".equals(v) || "false".equals(v)) ? "" : v.trim();
    }

    /**
     * Any parse failure, including an empty or non-numeric string, gives 0. Example: "3 " gives 3,
     * and "S2" gives 0.
     */
    private static int toInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    public boolean autoPlay()  { return config.optBoolean("autoPlay", true); }
    /**
     * Negative positions are clamped to 0.
     */
    public long getStartPositionMs() { return Math.max(0L, config.optLong("startPositionMs", 0L)); }
    public final String getChannelNumber()  { return text("channelNumber"); }
    public final String getNextChannelNumber() { return text("nextChannelNumber"); }
    public final String getPrevChannelNumber() { return text("prevChannelNumber"); }
    public final String getNextChannelName()   { return text("nextChannelName"); }
    public final String getPrevChannelName()   { return text("prevChannelName"); }
    public boolean getAutoStop()    { return config.optBoolean("autoStop", false); }
    public int getHideTimeout() { return config.optInt("hideTimeout", 5000); }

    /**
     * Unlike text(), these keep a literal null or false string and are not trimmed.
     */
    public final String getOsBaseUrl()    { return config.optString("osBaseUrl", ""); }
    public final String getOsUsername()   { return config.optString("osUsername", ""); }
    public final String getOsPassword()   { return config.optString("osPassword", ""); }
    public final String getOsDeviceId()   { return config.optString("osDeviceId", ""); }
    public final String getOsType()       { return config.optString("osType", "movie"); }
    public final String getOsQuery()      { return config.optString("osQuery", ""); }
    public final int    getOsYear()       { return config.optInt("osYear", 0); }
    public final String getOsTmdbId()     { return config.optString("osTmdbId", ""); }
    public final String getOsLang()       { return config.optString("osLang", ""); }
    public final String getOsMsgNeedAccount()     { return config.optString("osMsgNeedAccount", ""); }
    public final String getOsMsgQuotaExceeded()   { return config.optString("osMsgQuotaExceeded", ""); }
    public final String getOsMsgBadCredentials()  { return config.optString("osMsgBadCredentials", ""); }
    public int getOrder()           { return config.optInt("order", 0); }
    public int getTimeZone()        { return config.optInt("timeZone", 0); }

    public boolean getKeyEvent()    { return config.optBoolean("keyEvent", true); }
    /**
     * No fallback is given here or on the next line, so an absent key reads as false.
     */
    public boolean getShowSpinner() { return config.optBoolean("showSpinner"); }
    public boolean getShowBuffering(){ return config.optBoolean("showBuffering"); }
    public boolean getTransParent() { return config.optBoolean("transParent", false); }
    public boolean getTrialExpire() { return config.optBoolean("trialExpire", false); }

    /**
     * Defaults to -1 and, unlike the start position, is not clamped, so an absent value stays
     * distinct from 0.
     */
    public long getSeekTo() { return config.optLong("seekTo", -1L); }
    /**
     * An absent url yields a Uri parsed from the empty string rather than null.
     */
    public final Uri getUri() { return Uri.parse(config.optString("url", "")); }
    public final String getTitle() { return config.optString("title", ""); }
    public final String getLogo() { return config.optString("logo", ""); }
    /**
     * These three default to the string false and skip text(), so false or null comes back
     * literally. getSeasonNumber and getEpisodeNumber read the same keys through text() and toInt,
     * which turns such values into 0.
     */
    public final String getStreamId() { return config.optString("streamId", "false"); }
    public final String getSeason() { return config.optString("season", "false"); }
    public final String getEpisode() { return config.optString("episode", "false"); }
    public final int getSeasonNumber()  { return toInt(text("season")); }
    public final int getEpisodeNumber() { return toInt(text("episode")); }

    /**
     * Both return null when the key is absent or does not hold an object.
     */
    public final JSONObject getDimensions() { return config.optJSONObject("dimensions"); }
    public final JSONObject getController() { return config.optJSONObject("controller"); }
    public final int    getWidthPlayer()  { return config.optInt("widthPlayer", 0); }
    /**
     * The key is read with the spelling hieghtPlayer, so the sender must use that spelling too.
     */
    public final int    getHieghtPlayer() { return config.optInt("hieghtPlayer", 0); }
    public final int    getPositionLeftPlayer() { return config.optInt("positionLeftPlayer", 0); }
    public final int    getPositionTopPlayer()  { return config.optInt("positionTopPlayer", 0); }

    /**
     * Unlike the other getters, this one and getItemsTitle throw JSONException when the key is
     * missing or is not an array.
     */
    public final JSONArray getItems() throws JSONException {
        return config.getJSONArray("items");
    }

    public final JSONArray getItemsTitle() throws JSONException {
        return config.getJSONArray("itemsTitle");
    }

    /**
     * The three string-group getters share this shape: a missing group or a missing key both give
     * an empty string.
     */
    public final String getUiString(String key) {
        JSONObject o = config.optJSONObject("uiStrings");
        return (o != null) ? o.optString(key, "") : "";
    }

    public final String getErrorString(String key) {
        JSONObject o = config.optJSONObject("errorStrings");
        return (o != null) ? o.optString(key, "") : "";
    }

    public final String getResumeString(String key) {
        JSONObject o = config.optJSONObject("resumeStrings");
        return (o != null) ? o.optString(key, "") : "";
    }

    public final JSONObject getUpNext() { return config.optJSONObject("upNext"); }
    public final int getUpNextSeconds() {
        // Clamped to 3..30, with a default of 10. Example: 45 gives 30, and 1 gives 3.
        return Math.max(3, Math.min(30, config.optInt("upNextSeconds", 10)));
    }

    public final String getSeriesTitle() { return text("seriesTitle"); }
    public final String getEpgTitle()     { return text("epgTitle"); }
    /**
     * EPG times are clamped to be non-negative, and 0 is also the value when the key is absent.
     */
    public final long   getEpgStart()     { return Math.max(0L, config.optLong("epgStart", 0L)); }
    public final long   getEpgEnd()       { return Math.max(0L, config.optLong("epgEnd", 0L)); }
    public final String getEpgNextTitle() { return text("epgNextTitle"); }
    public final long   getEpgNextStart() { return Math.max(0L, config.optLong("epgNextStart", 0L)); }

    public final String  getChannelGroup()       { return text("channelGroup"); }
    /**
     * Never returns null: an absent or non-array value gives a fresh empty array.
     */
    public final JSONArray getEpisodeList() {
        JSONArray a = config.optJSONArray("episodeList");
        return (a != null) ? a : new JSONArray();
    }
    /**
     * Defaults to -1 when no index is sent.
     */
    public final int     getEpisodeIndex()      { return config.optInt("episodeIndex", -1); }
    public final boolean hasPrevEpisode()       { return config.optBoolean("hasPrevEpisode", false); }
    public final boolean hasNextEpisode()       { return config.optBoolean("hasNextEpisode", false); }
    public final boolean isEpisodesViaJs()      { return config.optBoolean("episodesViaJs", false); }
    public final boolean isSubsViaJs()          { return config.optBoolean("subsViaJs", false); }
    public final boolean hasPrevChannel()       { return config.optBoolean("hasPrevChannel", false); }
    public final boolean hasNextChannel()       { return config.optBoolean("hasNextChannel", false); }
    public final boolean isChannelsViaJs()      { return config.optBoolean("channelsViaJs", false); }

    /**
     * The options of episode index of the same series, played from url under title: a copy of
     * these, without the up-next episode and the page's controller texts, which were this one's.
     * The episode number moves with the index when both are known.
     */
    public Configuration forEpisode(int index, String url, String title) {
        try {
            JSONObject next = new JSONObject(config.toString());
            next.put("episodeIndex", index).put("url", url).put("title", title);
            next.remove("upNext");
            next.remove("controller");
            if (getEpisodeNumber() > 0) next.put("episode", String.valueOf(getEpisodeNumber() + index - getEpisodeIndex()));
            return new Configuration(next);
        } catch (JSONException e) {
            return this;
        }
    }

    /**
     * Falls back to a fixed mobile browser user agent when none is configured.
     */
    public String getUserAgent() {
        return config.optString("userAgent",
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
    }
}
