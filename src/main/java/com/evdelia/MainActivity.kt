/*
 * Cordova host activity that sends remote-control and keyboard events to a native player or the
 * web view. dispatchKeyEvent picks one of three handlers from the state of Plugin.player: a live
 * dialog, a VOD or replay dialog, or plain web view navigation. Long presses work by posting a
 * runnable with a 1000 ms delay on key down; the runnable sets a flag, and key up reads and clears
 * it. A short press is also consumed on key down and replayed to the web view as a fresh down/up
 * pair when key up follows within 400 ms. Companion wrappers let other classes start the web view
 * and set the private flags.
 */
package com.evdelia

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface

import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.galrezo.cordova.plugins.mkEXO.Plugin
import com.galrezo.cordova.plugins.mkEXO.cordova.MySystemWebViewClient
import com.galrezo.cordova.plugins.mkEXO.mkPlayer

import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.apache.cordova.CordovaWebViewEngine
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.engine.SystemWebView
import org.apache.cordova.engine.SystemWebViewEngine

open class MainActivity : CordovaActivity(), View.OnClickListener {

    /**
     * Last overlay runnable scheduled by _resetNbrOk; it is stored so the handler reference stays
     * non-null.
     */
    private var runnableOverlay:Runnable? = null
    /**
     * Uptime of the last consumed key down, compared against SystemClock.uptimeMillis() on key up
     * to tell a short click from a slow one.
     */
    private var startTime: Long = 0
    private val handlerOverlay = Handler(Looper.getMainLooper())
    /**
     * Set by longPressedRunnable once BACK has been held for 1000 ms, and cleared on the BACK key
     * up that acts on it.
     */
    private var isLongPressHandlerActivated: Boolean = false
    private val longPressHandler = Handler(Looper.getMainLooper())
    /**
     * Same scheme as the BACK flag, but for ENTER and DPAD_CENTER.
     */
    private var isLongPressEntreHandlerActivated: Boolean = false
    private val longPressEntreHandler = Handler(Looper.getMainLooper())


    /**
     * Removing every pending message first leaves only one overlay runnable queued. Repeated
     * presses therefore push its run time back to 1500 ms (TIME_TO_WAIT) after the latest press.
     */
    private fun _resetNbrOk() {
        val player = Plugin.player
        this.runnableOverlay = OverlayRunnable(0, player)
        this.handlerOverlay.removeCallbacksAndMessages(null)
        this.handlerOverlay.postDelayed(runnableOverlay!!, TIME_TO_WAIT.toLong())
    }


    //INIT WEBVIEW

    private var webViewDemarre = false

    /**
     * The flag makes the launch URL load only once, however often startWebView is called, and
     * never while the activity is finishing.
     */
    private fun demarrerWebView() {
        if (!webViewDemarre && !isFinishing) {
            webViewDemarre = true
            loadUrl(launchUrl)
            if (appView != null) {
                appView.handleStart()
                appView.handleResume(keepRunning)
            }
        }
    }
    // FIN INIT WEBVIEW

    // ---------- RETOUR ARRIERE ----------
    private fun installerRetourSysteme() {
        // While appView exists, the callback swallows system back, because back keys are handled
        // in dispatchKeyEvent. Without appView it disables itself and re-dispatches, so back falls
        // through to the remaining callbacks or the activity's default behaviour.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (appView == null) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    // FIN RETOUR ARRIERE

    // ---------- APP TV / FIRE TV ----------
    private fun isAndroidTV(context: Context): Boolean {
        // Reports TV mode from the current UI mode type, so it follows the running configuration
        // rather than the device model.
        val uiModeManager = context.getSystemService(UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Compares Build.MANUFACTURER with a fixed name, ignoring case.
     */
    private fun isFireTV(): Boolean {
        val manufacturer = Build.MANUFACTURER
        if (manufacturer.equals("Amazon", ignoreCase = true)) {
            return true
        }
        return false
    }
    // FIN APP TV / FIRE TV



    // ---------- GESTION KEY EVENTS ----------
    private fun listenerDialog(event: KeyEvent , player : mkPlayer): Boolean {
        // Live-player dialog handler; it always returns true except for volume keys, which go to
        // the superclass.
        val url = appView.url
        val keyCode = event.keyCode

        // Laisse Cordova gérer le volume
        if (isVolumeKey(keyCode)) return super.dispatchKeyEvent(event)

        // Only DPAD key down is forwarded, as a bare synthetic event. DPAD key up continues below,
        // which is how the right-arrow menu check can see it.
        if (isDpadKey(keyCode) && event.action == KeyEvent.ACTION_DOWN) {
            appView.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            return true
        }

        // right menu while fullscreen
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.action == KeyEvent.ACTION_UP && player.isFullscreen()) {
            // Failures while showing the menu are swallowed, and the key is consumed either way.
            try {
                if (!player.menuDialogHasDisplayed()) {
                    player.showMenu()
                }
            } catch (e: Exception) {
            }
            return true
        }


        // EPG
        if (keyCode == KeyEvent.KEYCODE_PROG_RED || keyCode == KeyEvent.KEYCODE_PROG_YELLOW
            || keyCode == KeyEvent.KEYCODE_PROG_BLUE || keyCode == KeyEvent.KEYCODE_PROG_GREEN
        ) {
            // Any color key released while fullscreen first leaves fullscreen, so the web page
            // that gets the event is visible.
            if (player.isFullscreen() && event.action == KeyEvent.ACTION_UP) {
                player.toggleFullscreen()
            }
            when {
                (keyCode == KeyEvent.KEYCODE_PROG_YELLOW && event.action == KeyEvent.ACTION_UP) -> {
                    // Color-key down events match no branch and fall through to the click handling
                    // at the end, which consumes them.
                    sendJavascriptEvent("yellowbutton")
                    return true
                }
                (keyCode == KeyEvent.KEYCODE_PROG_GREEN && event.action == KeyEvent.ACTION_UP) -> {
                    sendJavascriptEvent("greenbutton")
                    return true
                }
                (keyCode == KeyEvent.KEYCODE_PROG_BLUE && event.action == KeyEvent.ACTION_UP) -> {
                    sendJavascriptEvent("bleubutton")
                    return true
                }
                (keyCode == KeyEvent.KEYCODE_PROG_RED && event.action == KeyEvent.ACTION_UP) -> {
                    sendJavascriptEvent("redbutton")
                    return true
                }
            }
        }

        /*
        * GO HOME LONG PRESS
        * */
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // Key repeats post the runnable again; removeCallbacks on key up drops every pending
            // copy.
            longPressHandler.postDelayed(longPressedRunnable, 1000)
        }
        // Holding BACK at least 1000 ms closes the player, sends gohome and leaves fullscreen. A
        // shorter hold falls through to the checks below.
        if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            longPressHandler.removeCallbacks(longPressedRunnable)
            if (isLongPressHandlerActivated) {
                isLongPressHandlerActivated = false
                player.close()
                sendJavascriptEvent("gohome")
                player.setFullscreen(false)
                return true
            }
        }

        /* ********* VERTICAL MENU ************/
        if (event.action == KeyEvent.ACTION_DOWN && isEnterKey(keyCode)) {
            // Held ENTER or DPAD_CENTER opens the vertical menu by sending yellowbutton once the
            // 1000 ms flag is set.
            longPressEntreHandler.postDelayed(longPressedEntreRunnable, 1000)
        }
        if (event.action == KeyEvent.ACTION_UP && isEnterKey(keyCode)) {
            longPressEntreHandler.removeCallbacks(longPressedEntreRunnable)
            if (isLongPressEntreHandlerActivated) {
                isLongPressEntreHandlerActivated = false
                sendJavascriptEvent("yellowbutton")
                return true
            }
        }
        /* ********* FIN VERTICAL MENU ************/

        if (keyCode == KeyEvent.KEYCODE_BACK // GO HOME
            && !event.isLongPress && event.action == KeyEvent.ACTION_UP && (url != null) && url.indexOf("/live") != -1
        ) {
            // A short BACK release on a page whose URL contains "/live" is replayed to the web
            // view as a full press.
            appView.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            appView.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            return true
        }


        /* ********* GESTION CLICK *********** */
        if (!event.isLongPress && keyCode != KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            // Every other key down is consumed here, so the web view only sees keys replayed on
            // key up.
            startTime = event.downTime
            return true
        }

        // Example: down at 1000 ms, up at 1300 ms gives 300 ≤ 400, so the key is replayed; up at
        // 1500 ms gives 500, so it is dropped but still consumed.
        if (!event.isLongPress && keyCode != KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP
            && SystemClock.uptimeMillis() - startTime <= 400
        ) {
            appView.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            appView.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        return true
    }

    /**
     * Handler for VOD or replay dialogs. The returned value is handed straight back from
     * dispatchKeyEvent; false reports the event as unhandled.
     */
    private fun listenerVodDialog(event: KeyEvent , player : mkPlayer): Boolean {
        val keyCode = event.keyCode

        //APPUI LONG RETOUR : QUITTER
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && event.isLongPress) {
            // isLongPress is only set on a repeated down once the system long-press timeout has
            // passed, so a plain BACK press skips this.
            finish()
            return true
        }

        // Any other BACK event is consumed; its release closes the player and clears
        // Plugin.player, so the next key is routed to listnerWebview. Held, BACK reaches the
        // long press above first.
        if (keyCode == KeyEvent.KEYCODE_BACK
            && !event.isLongPress
        ) {
            if (event.action == KeyEvent.ACTION_UP) {
                player.close()
                Plugin.player = null
            }
            return true
        }


        if (keyCode == KeyEvent.KEYCODE_BACK
            && !event.isLongPress
        ) {
            appView.view.dispatchKeyEvent(event)
            return true
        }

        // Volume keys go to the superclass here, after the BACK checks, so they keep the system
        // volume behaviour.
        if (isVolumeKey(keyCode)) {
            return super.dispatchKeyEvent(event)
        }
        //FLECHE BAS HAUT
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN) {
            // DPAD_UP opens the settings menu at once and resets the ok press counter.
            player.hideController(true)
            player.showMenu()
            player.ok = 0
            return true
        }

        // Two presses of DPAD_DOWN open the menu. The first shows the controller, sets ok to 1,
        // shows a hint and schedules the overlay runnable. A second press reaches ok 2 > 1, opens
        // the menu and resets ok to 0.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.action == KeyEvent.ACTION_DOWN) {
            try {
                if (!player.menuDialogHasDisplayed()) {
                    player.showController()
                    player.ok++

                    if ((player.ok) > 1) {
                        player.hideController(true)
                        player.showMenu()
                        player.ok = 0
                    } else {
                        player.showToast("Click again to display the settings")
                        _resetNbrOk()
                    }
                }
            } catch (err: Exception) {
            }
            return false
        }

        // Seek, controller and play/pause calls are wrapped so that failures are ignored and the
        // key is still reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.action == KeyEvent.ACTION_DOWN) {
            try {
                player.rewind()
                player.showController()
            } catch (err: Exception) {
            }
            return false
        }


        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.action == KeyEvent.ACTION_DOWN) {
            try {
                player.fastForward()
                player.showController()
            } catch (err: Exception) {
            }
            return false
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            return false
        }

        if (keyCode == KeyEvent.KEYCODE_ESCAPE && event.action == KeyEvent.ACTION_DOWN) {
            return false
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.action == KeyEvent.ACTION_DOWN) {
            try {
                player.showController()
                player.playPause()
            } catch (err: Exception) {
            }
            return false
        }

        if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
            try {
                player.showController()
                player.playPause()
            } catch (err: Exception) {
            }
            return false
        }

        // The media keys call the player without try/catch, so exceptions there propagate out of
        // dispatchKeyEvent.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && event.action == KeyEvent.ACTION_DOWN) {
            player.playPause()
            player.showController()
            return false
        }

        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && event.action == KeyEvent.ACTION_DOWN) {
            player.playPause()
            player.showController()
            return false
        }

        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && event.action == KeyEvent.ACTION_DOWN) {
            player.playPause()
            player.showController()
            return false
        }

        if ((keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD || keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD) && event.action == KeyEvent.ACTION_DOWN) {
            player.rewind()
            player.showController()
            return false
        }


        if ((keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD)
            && event.action == KeyEvent.ACTION_DOWN
        ) {
            player.fastForward()
            player.showController()
            return false
        }

        // Keys not matched above, including all key up events not handled earlier, are consumed.
        return true
    }
    /**
     * Web view navigation handler, used when there is no player dialog and also when Plugin.player
     * is null.
     */
    private fun listnerWebview(event: KeyEvent , player : mkPlayer?): Boolean {
        val keyCode = event.keyCode
        // Without a web view or its view, every key is swallowed.
        if (appView == null) return true
        val view = appView.view
        if (view == null) return true
        val url = appView.url

        // Ne PAS bloquer la touche VOLUME ici -> laisser Cordova réagir
        if (isVolumeKey(keyCode)) {
            // Volume keys are passed to the superclass so the system and Cordova still react to
            // them.
            return super.dispatchKeyEvent(event)
        }

        //OVERRIDE MENU KEY
        if (keyCode == KeyEvent.KEYCODE_MENU && player != null
            && !player.isVodPlayer() && player.isFullscreen()
        ) {
            // The MENU key is consumed on both down and up while a live player is fullscreen; the
            // menu opens only on key up and only if it is not already shown.
            if (event.action == KeyEvent.ACTION_UP && !player.menuDialogHasDisplayed()) {
                player.showMenu()
            }
            return true
        }

        // DPAD simple
        if (isDpadKey(keyCode) && event.action == KeyEvent.ACTION_DOWN) {
            // Each DPAD key down is replayed as a bare synthetic down event.
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            return true
        }

        //LONG PRESS BACK
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // This check comes before the double-back branch, so the long-press timer is armed
            // even though that branch consumes the same key down.
            longPressHandler.postDelayed(longPressedRunnable, 1000)
        }

        // A BACK held 1000 ms sends gohome to the page and nothing else; a shorter release falls
        // through.
        if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            longPressHandler.removeCallbacks(longPressedRunnable)
            if (isLongPressHandlerActivated) {
                isLongPressHandlerActivated = false
                sendJavascriptEvent("gohome")
                return true
            }
        }

        //SMART TV TOUCHES EPG
        if (keyCode == KeyEvent.KEYCODE_PROG_RED || keyCode == KeyEvent.KEYCODE_PROG_YELLOW
            || keyCode == KeyEvent.KEYCODE_PROG_BLUE || keyCode == KeyEvent.KEYCODE_PROG_GREEN
        ) {
            // All four color keys are consumed on both actions; only key up sends an event.
            if (keyCode == KeyEvent.KEYCODE_PROG_YELLOW && event.action == KeyEvent.ACTION_UP) {
                appView.sendJavascriptEvent("yellowbutton")
            }

            if (keyCode == KeyEvent.KEYCODE_PROG_GREEN && event.action == KeyEvent.ACTION_UP) {
                appView.sendJavascriptEvent("greenbutton")
            }

            if (keyCode == KeyEvent.KEYCODE_PROG_BLUE && event.action == KeyEvent.ACTION_UP) {
                appView.sendJavascriptEvent("bleubutton")
            }

            if (keyCode == KeyEvent.KEYCODE_PROG_RED && event.action == KeyEvent.ACTION_UP) {
                appView.sendJavascriptEvent("redbutton")
            }
            return true
        }

        //DOUBLE BACK BUTTON
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount <= 1
            && event.action == KeyEvent.ACTION_DOWN
        ) {
            // BACK down with repeatCount 0 or 1 becomes a synthetic full BACK press on the web
            // view. Further repeats skip this.
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            return true
        }


        /* ********* VERTICAL MENU ************/
        if (event.action == KeyEvent.ACTION_DOWN && isEnterKey(keyCode)) {
            longPressEntreHandler.postDelayed(longPressedEntreRunnable, 1000)
        }

        if (event.action == KeyEvent.ACTION_UP && isEnterKey(keyCode)) {
            longPressEntreHandler.removeCallbacks(longPressedEntreRunnable)
            if (isLongPressEntreHandlerActivated) {
                isLongPressEntreHandlerActivated = false
                // After a long ENTER, the yellowbutton event is sent only when the URL contains
                // one of these substrings or "/info"; otherwise the release is still consumed
                // silently.
                if (url != null && (url.indexOf("movie") != -1 || url.indexOf("series") != -1 || url.indexOf("live") != -1 || url.indexOf("replay") != -1)) {
                    appView.sendJavascriptEvent("yellowbutton")
                    return true
                }

                if (url != null && url.indexOf("/info") != -1) {
                    appView.sendJavascriptEvent("yellowbutton")
                    return true
                }

                return true
            }
        }
        /* ********* FIN VERTICAL MENU ************/

        /* ********* GESTION CLICK *********** */
        if (!event.isLongPress && event.action == KeyEvent.ACTION_DOWN) {
            // Any key down not yet handled is consumed and only timestamped.
            startTime = event.downTime
            return true
        }

        // On a short release the key is replayed as a fresh down/up pair; on a slow one nothing is
        // replayed. Either way the release is consumed.
        if (event.action == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_BACK && !event.isLongPress) {
            if (SystemClock.uptimeMillis() - startTime <= 400) {
                view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, event.keyCode))
                view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, event.keyCode))
            }
            return true
        }
        return true
    }

    /**
     * Delegates to appView without a null check, so callers must only run when appView exists.
     */
    private fun sendJavascriptEvent(string: String) {
        appView.sendJavascriptEvent(string)
    }

    /**
     * Routing by player state: a live dialog goes to listenerDialog, a VOD or replay dialog goes
     * to listenerVodDialog, and anything else goes to listnerWebview.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val player = Plugin.player
        // A player that is both VOD or replay and has a dialog fails this test and goes to the
        // second branch.
        if (player!= null && player.getDialog() != null
            && !player.isVodPlayer() && !player.isReplay()
        ) {
            return listenerDialog(event , player) // <-- VOLUME HANDLED HERE
        }
        if (player!= null && player.getDialog() != null
            && (player.isVodPlayer() || player.isReplay())
        ) {
            return listenerVodDialog(event , player)
        }
        return listnerWebview(event , player)
    }

    // ---------- BRIDGE JS -> ANDROID ----------
    inner class KeyboardBridge {
        /**
         * WebView calls JavaScript interface methods on a background thread, so the work is posted
         * to the UI thread, with 0 for hide and 1 for show.
         */
        @JavascriptInterface
        fun hide() {
            runOnUiThread(KeyboardRunnable(this@MainActivity, 0))
        }

        @JavascriptInterface
        fun show() {
            runOnUiThread(KeyboardRunnable(this@MainActivity, 1))
        }
    }

    // --- Cordova lifecycle pour player ---
    public override fun onResume() {
        // The player is resumed after Cordova's own resume.
        super.onResume()
        Plugin.player?.onResume()
    }

    public override fun onPause() {
        super.onPause()
        // The player's onPause is skipped while in picture-in-picture mode.
        if (isInPictureInPictureMode()) return
        Plugin.player?.onPause()
    }

    /**
     * All three handlers are emptied before destruction, so no delayed overlay or long-press
     * runnable runs against a destroyed activity.
     */
    public override fun onDestroy() {
        handlerOverlay.removeCallbacksAndMessages(null)
        longPressHandler.removeCallbacksAndMessages(null)
        longPressEntreHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
        Plugin.player?.close()
    }
    @Suppress("DEPRECATION")
    public override fun makeWebViewEngine(): CordovaWebViewEngine {
        // Only the system WebView engine gets the custom client and the JavaScript bridge; any
        // other engine is returned unchanged.
        val engine = CordovaWebViewImpl.createEngine(this, preferences)

        if (engine.view is SystemWebView && engine is SystemWebViewEngine) {
            val systemWv = engine.view as SystemWebView

            // custom client
            systemWv.webViewClient = MySystemWebViewClient(engine)

            // pont JS <-> Android
            systemWv.addJavascriptInterface(KeyboardBridge(), "AndroidKeyboard")
        }
        return engine
    }

    /**
     * Logs the clicked view's id and nothing else.
     */
    override fun onClick(view: View) {
        println(view.id)
    }

    /**
     * Picture-in-picture changes are forwarded to the current player, if any.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        Plugin.player?.onPictureInPictureModeChanged(isInPictureInPictureMode)
    }

    /**
     * Configuration changes are forwarded after the superclass has handled them.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Plugin.player?.onConfigurationChanged(newConfig)
    }

    // ---------- LIFECYCLE ----------
    public override fun onCreate(savedInstanceState: Bundle?) {

        // The superclass runs first, so Cordova's setup is done before orientation and window
        // changes.
        super.onCreate(savedInstanceState)

        Plugin.applyInitialOrientation(this)

        // A launch with cdvStartInBackground set to true sends the task to the back right away; a
        // missing extra counts as false.
        val wasInBackground = intent.extras?.getBoolean("cdvStartInBackground", false) ?: false
        if (wasInBackground) {
            moveTaskToBack(true)
        }

        // The next steps lay the window out edge to edge: no layout limits, drawing into the
        // short-edge cutout from API 28, and decor not fitted to system windows.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Hides the system bars; a swipe shows them for a moment.
        window.decorView.apply {
            val controller =
                WindowInsetsControllerCompat(window, this)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
        }

        // Empêche l’écran de s’éteindre
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Keep-screen-on is set both as a window flag and on the decor view.
        window.decorView.keepScreenOn = true


        installerRetourSysteme()

        // Posting defers the overlay runnable until the main thread has finished the current
        // onCreate work.
        window.decorView.apply {
            post(OverlayRunnable(1, this@MainActivity))
        }

    }


    companion object {

        /**
         * Delay in milliseconds used by _resetNbrOk.
         */
        private const val TIME_TO_WAIT = 1500

        private fun clearOkCounter(player: mkPlayer?) {
            player?.ok = 0
        }

        /**
         * The four arrow keys only; DPAD_CENTER counts as an enter key instead.
         */
        private fun isDpadKey(keyCode: Int): Boolean {
            return (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        }

        private fun isEnterKey(keyCode: Int): Boolean {
            return (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        }

        // ---------- VOLUME KEYS ----------
        private fun isVolumeKey(keyCode: Int): Boolean {
            return (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
        }

        /**
         * Static entry points let code outside this class reach the private members of a given
         * activity instance.
         */
        @JvmStatic
        fun startWebView(activity: MainActivity) {
            activity.demarrerWebView()
        }

        @JvmStatic
        fun resetOkCounter(player: mkPlayer?) {
            clearOkCounter(player)
        }

        /**
         * Called from longPressedEntreRunnable once ENTER has been held for 1000 ms.
         */
        @JvmStatic
        fun activateEnterLongPress(activity: MainActivity) {
            activity.isLongPressEntreHandlerActivated = true
        }

        @JvmStatic
        fun activateBackLongPress(activity: MainActivity) {
            activity.isLongPressHandlerActivated = true
        }

        @JvmStatic
        fun isAndroidTvContext(activity: MainActivity, context: Context): Boolean {
            return activity.isAndroidTV(context)
        }

        @JvmStatic
        fun isFireTvDevice(activity: MainActivity): Boolean {
            return activity.isFireTV()
        }


    }



     /**
      * A single fixed instance, so removeCallbacks can find and cancel every pending post of it by
      * identity.
      */
     var longPressedRunnable: Runnable = object : Runnable{
         override fun run() {
             activateBackLongPress(this@MainActivity)
         }

     }


     var longPressedEntreRunnable: Runnable = object : Runnable{
         override fun run() {
             activateEnterLongPress(this@MainActivity)
         }

     }


}

/**
 * Fires the document event [event] in the page (cordova.fireDocumentEvent), as the page listens
 * for yellowbutton, greenbutton, bleubutton, redbutton and gohome.
 */
fun CordovaWebView.sendJavascriptEvent(event: String) {
    engine.evaluateJavascript("cordova.fireDocumentEvent('$event');", null)
}
