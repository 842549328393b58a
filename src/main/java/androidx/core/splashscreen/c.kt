/*
 * Platform splash-screen exit listener that restores the activity's window to its theme's
 * system-bar settings, then hands the exiting SplashScreenView to the final listener. The window
 * is restored first, so the listener gets a window that already shows the app's own bar colors and
 * flags.
 */
package androidx.core.splashscreen

import android.util.TypedValue
import android.view.ViewGroup
import android.view.WindowManager
import android.window.SplashScreenView

class c(
    val owner: SplashScreen.Impl31,
    val finalListener: SplashScreen.OnExitAnimationListener
) : android.window.SplashScreen.OnExitAnimationListener {

    override fun onSplashScreenExit(splashScreenView: SplashScreenView) {
        val owner = owner
        val finalListener = finalListener
        // Immediately restore the defaults when the new SplashScreen is exiting
        val value = TypedValue()
        val activity = owner.a
        val theme = activity.theme
        val window = activity.window
        if (theme.resolveAttribute(android.R.attr.statusBarColor, value, true)) {
            window.statusBarColor = value.data
        }
        if (theme.resolveAttribute(android.R.attr.navigationBarColor, value, true)) {
            window.navigationBarColor = value.data
        }
        if (theme.resolveAttribute(android.R.attr.windowDrawsSystemBarBackgrounds, value, true)) {
            // Boolean theme attributes resolve to nonzero data when true and zero when false.
            if (value.data != 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            }
        }
        if (theme.resolveAttribute(android.R.attr.enforceNavigationBarContrast, value, true)) {
            window.isNavigationBarContrastEnforced = value.data != 0
        }
        if (theme.resolveAttribute(android.R.attr.enforceStatusBarContrast, value, true)) {
            window.isStatusBarContrastEnforced = value.data != 0
        }
        val decorView = window.decorView as ViewGroup
        ThemeUtils.Api31.b(theme, decorView, value)
        decorView.setOnHierarchyChangeListener(null)
        // owner.j is passed through unchanged as the decor-fits-system-windows setting.
        window.setDecorFitsSystemWindows(owner.j)
        // Then hand the SplashScreenView to the listener
        val provider = SplashScreenViewProvider(activity)
        (provider.a as SplashScreenViewProvider.ViewImpl31).c = splashScreenView
        // The provider's a must be a ViewImpl31 for the cast above to succeed; otherwise it throws
        // before the listener is called.
        finalListener.a(provider)
    }
}
