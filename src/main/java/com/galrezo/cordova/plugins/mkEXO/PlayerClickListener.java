/*
 * One click listener class serves many views of the mkPlayer screens. Each instance holds the
 * player and a mode fixed at construction, and onClick forwards the player and the clicked View to
 * the mkPlayer static handler for that mode. The mode number is the only link between the place
 * that registers a listener and the handler that runs. Renumbering a case therefore changes
 * behaviour at every place that built a listener with that number.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.view.View;

public final class PlayerClickListener implements View.OnClickListener {

    public final int mode;
    public final mkPlayer player;

    /**
     * The mode is not validated. Values 0 to 21 each select their own handler, and anything else,
     * including 22 or a negative number, falls through to onCastButtonClick.
     */
    public PlayerClickListener(mkPlayer player, int mode) {
        this.mode = mode;
        this.player = player;
    }

    @Override
    public final void onClick(View view) {
        // Each case returns right after its call, so exactly one handler runs per click and
        // nothing runs after it.
        switch (this.mode) {
            case 0:
                mkPlayer.runVodEpisodesClick(this.player, view);
                return;
            case 1:
                mkPlayer.onVodOptionViewClick(this.player, view);
                return;
            case 2:
                mkPlayer.runVodMenuClick(this.player, view);
                return;
            case 3:
                mkPlayer.onVodRewindClick(this.player, view);
                return;
            case 4:
                mkPlayer.runVodPipClick(this.player, view);
                return;
            case 5:
                mkPlayer.onVodFastForwardClick(this.player, view);
                return;
            case 6:
                mkPlayer.onVodDialogViewClick(this.player, view);
                return;
            case 7:
                mkPlayer.onVodPlayPauseClick(this.player, view);
                return;
            case 8:
                mkPlayer.onVodSubtitlesClick(this.player, view);
                return;
            case 9:
                mkPlayer.onVodAudioClick(this.player, view);
                return;
            case 10:
                mkPlayer.onVodFitClick(this.player, view);
                return;
            case 11:
                mkPlayer.onVodNextEpisodeClick(this.player, view);
                return;
            case 12:
                mkPlayer.onVodCloseClick(this.player, view);
                return;
            case 13:
                mkPlayer.onDialogViewClick(this.player, view);
                return;
            case 14:
                mkPlayer.onLiveFullscreenClick(this.player, view);
                return;
            case 15:
                mkPlayer.onLiveFitClick(this.player, view);
                return;
            case 16:
                mkPlayer.onLivePlayPauseClick(this.player, view);
                return;
            case 17:
                mkPlayer.createDialogClick(this.player, view);
                return;
            case 18:
                mkPlayer.onDialogCloseClick(this.player, view);
                return;
            case 19:
                mkPlayer.onPrevChannelClick(this.player, view);
                return;
            case 20:
                mkPlayer.onDialogCancelClick(this.player, view);
                return;
            case 21:
                mkPlayer.onNextChannelClick(this.player, view);
                return;
            default:
                // As the default branch, onCastButtonClick also receives every mode outside 0 to
                // 21, not only the value used for the cast button.
                mkPlayer.onCastButtonClick(this.player, view);
                return;
        }
    }
}
