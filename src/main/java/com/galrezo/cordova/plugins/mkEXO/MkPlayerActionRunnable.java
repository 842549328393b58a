/*
 * Runnable that runs one of 27 static mkPlayer operations on a captured player, picked by the kind
 * number fixed at construction. Each kind maps to exactly one helper and run() does nothing else,
 * so what an instance does depends entirely on the number its creator chose.
 */
package com.galrezo.cordova.plugins.mkEXO;

public final class MkPlayerActionRunnable implements Runnable {
    public final mkPlayer player;
    /**
     * Dispatch selector: values 0 to 25 pick a named case, and every other value falls to the
     * default.
     */
    public final int kind;

    /**
     * The number is stored unchecked, so an out-of-range kind is not rejected here.
     */
    public MkPlayerActionRunnable(mkPlayer player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public final void run() {
        // The numbering is the contract with whoever builds these runnables; renumbering or
        // inserting a case changes what existing callers run.
        switch (this.kind) {
            case 0:
                mkPlayer.runDeferredAction(this.player);
                return;
            case 1:
                mkPlayer.fitVodActionsFor(this.player);
                return;
            case 2:
                mkPlayer.handleConfigurationChange(this.player);
                return;
            case 3:
                mkPlayer.afterSetStream(this.player);
                return;
            case 4:
                mkPlayer.runCastButtonSetup(this.player);
                return;
            case 5:
                mkPlayer.runBuildTimingPage(this.player);
                return;
            case 6:
                mkPlayer.invokeBuildTimingPageStep(this.player);
                return;
            case 7:
                mkPlayer.requestVodControllerFocusFor(this.player);
                return;
            case 8:
                mkPlayer.runSubtitlesPageRefresh(this.player);
                return;
            case 9:
                mkPlayer.runCloseAction(this.player);
                return;
            case 10:
                mkPlayer.runSubtitlesPageBuild(this.player);
                return;
            case 11:
                mkPlayer.invokeStartSubtitleSearch(this.player);
                return;
            case 12:
                mkPlayer.showSubtitlesPage(this.player);
                return;
            case 13:
                // Main-page helpers are spread over kinds 13 to 19 with kind 15 in between, so the
                // numbers are not grouped by page.
                mkPlayer.runMainPageLayout(this.player);
                return;
            case 14:
                mkPlayer.runMainPageStep(this.player);
                return;
            case 15:
                mkPlayer.invokeNotifyPlayerSurfaceResized(this.player);
                return;
            case 16:
                mkPlayer.runMainPageRefresh(this.player);
                return;
            case 17:
                mkPlayer.showMainPage(this.player);
                return;
            case 18:
                mkPlayer.runMainPageBuild(this.player);
                return;
            case 19:
                mkPlayer.runMainPageControls(this.player);
                return;
            case 20:
                mkPlayer.startAiTranslation(this.player);
                return;
            case 21:
                mkPlayer.refreshTechChips(this.player);
                return;
            case 22:
                mkPlayer.runBindOverlay(this.player);
                return;
            case 23:
                mkPlayer.runInitialAction(this.player);
                return;
            case 24:
                mkPlayer.commitSeekPreviewNow(this.player);
                return;
            case 25:
                mkPlayer.runRemoveBackdrop(this.player);
                return;
            // Kind 26, and any other unlisted value including negatives, runs
            // runPlayPause.
            default:
                mkPlayer.runPlayPause(this.player);
        }
    }
}
