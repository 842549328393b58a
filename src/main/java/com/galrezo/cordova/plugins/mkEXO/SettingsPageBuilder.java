/*
 * Defers building a settings page until the sheet asks for it, then calls the static page factory
 * on mkPlayer that matches the stored index.
 */
package com.galrezo.cordova.plugins.mkEXO;

import com.galrezo.cordova.plugins.mkEXO.ui.SettingsSheet;

/** Builds one settings sheet page of the player, chosen by index. */
public final class SettingsPageBuilder implements SettingsSheet.PageBuilder {
    /**
     * Both fields are fixed at construction, so one builder always yields the same kind of page.
     */
    public final int pageIndex;
    public final mkPlayer player;
    public SettingsPageBuilder(mkPlayer player, int pageIndex) {
        this.pageIndex = pageIndex; this.player = player;
    }
    /**
     * Indexes 0 to 8 map to the cases shown; any other value, negative or above 8, falls through
     * to invokeBuildTimingPage.
     */
    @Override public final SettingsSheet.Page build() {
        switch (pageIndex) {
            case 0: return mkPlayer.createAudioPage(player);
            case 1: return mkPlayer.createTimingPage(player);
            case 2: return mkPlayer.buildStylePageFor(player);
            case 3: return mkPlayer.getEpisodesPage(player);
            case 4: return mkPlayer.invokeBuildMainPage(player);
            case 5: return mkPlayer.buildSubtitlesPageFor(player);
            case 6: return mkPlayer.buildDisplayPageFor(player);
            case 7: return mkPlayer.createSpeedPage(player);
            case 8: return mkPlayer.invokeBuildStylePage(player);
            default: return mkPlayer.invokeBuildTimingPage(player);
        }
    }
}
