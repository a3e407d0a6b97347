package jp.co.seldalia.KamihimeBrowser

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The README's start command: the app starts as Android starts it (KHApplication, then the launcher
 * SplashActivity) against the game-server stand-in, the splash time passes, and it prints which screens
 * opened and which URL the web view loaded. -Dgameserver.maintenance and -Dgameserver.release choose
 * the stand-in's answers.
 */
class StartTest : AppTest() {
    @Test
    fun launcherOpensTheWebView() {
        server.maintenanceStatus = Integer.getInteger("gameserver.maintenance", 0)
        server.releaseType = System.getProperty("gameserver.release", "released")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("opened ${splash.javaClass.simpleName}")
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS)
        waitFor { splash.isFinishing || ShadowAlertDialog.getLatestAlertDialog() != null }
        val next = shadowOf(splash).nextStartedActivity ?: return println("no screen opened after the splash")
        val webView = Robolectric.buildActivity(WebviewActivity::class.java, next).setup().get()
        println("opened ${webView.javaClass.simpleName}")
        ShadowLooper.idleMainLooper()
        shadowOf(webView).nextStartedActivity?.let { println("opened ${it.component!!.className.substringAfterLast('.')}") }
        val url = shadowOf(webView.webView).lastLoadedUrl
        println("loaded $url")
        if (server.maintenanceStatus == 0 && server.releaseType == "released") {
            assertEquals("http://localhost:18765/front/cocos2d-proj/components-sp/nativetop/index.html", url)
        }
    }
}
