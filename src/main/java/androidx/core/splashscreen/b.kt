/*
 * Runnable that brings the view from the provider's a.b() to the front, then hands the provider to
 * the final listener's a.
 */
package androidx.core.splashscreen

class b(
    val splashScreenViewProvider: SplashScreenViewProvider,
    val finalListener: SplashScreen.OnExitAnimationListener
):Runnable {

    override fun run() {
        val splashScreenViewProvider = splashScreenViewProvider
        val finalListener = finalListener
        splashScreenViewProvider.a.b().bringToFront()
        finalListener.a(splashScreenViewProvider)
    }
}
