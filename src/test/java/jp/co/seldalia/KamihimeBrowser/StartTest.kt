package jp.co.seldalia.KamihimeBrowser

import gameserver.GameServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The README's start command: the app starts as Android starts it (KHApplication, then the launcher
 * SplashActivity) against the game-server stand-in, the splash time passes, and it prints which screens
 * opened and which URL the web view loaded. -Dgameserver.maintenance and -Dgameserver.release choose
 * the stand-in's answers.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var server: GameServer

    @Before
    fun startServer() {
        server = GameServer.start(GameServer.PORT, Integer.getInteger("gameserver.maintenance", 0),
            System.getProperty("gameserver.release", "released"))
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun launcherOpensTheWebView() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("opened ${splash.javaClass.simpleName}")
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity
        val webView = Robolectric.buildActivity(WebviewActivity::class.java, next).setup().get()
        println("opened ${webView.javaClass.simpleName}")
        val url = shadowOf(webView.webView).lastLoadedUrl
        println("loaded $url")
        assertEquals("http://localhost:18765/front/cocos2d-proj/components-sp/nativetop/index.html", url)
    }
}
