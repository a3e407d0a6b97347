/*
 * Base for the app's Robolectric tests. Each test starts its own GameServer on GameServer.PORT,
 * and resetStatics stops it afterwards while clearing the SDK singleton, the stored device id and
 * the login and activity flags. The helpers start WebviewActivity fully and fetch the JavaScript
 * bridge its WebView registered. Others read the last message posted to the page, poll the main
 * looper while background threads finish, and return captured log lines by tag.
 */
package jp.co.seldalia.KamihimeBrowser

import android.app.Application
import android.content.Intent
import com.galratix.android.sdk.olgid.DmmOlgId
import gameserver.GameServer
import jp.co.seldalia.KamihimeBrowser.utils.EnvConfig
import jp.co.seldalia.KamihimeBrowser.utils.KHAndroidPostMessageMethod
import jp.co.seldalia.KamihimeBrowser.utils.KHStorageManager
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * The app's tests run against the game-server stand-in. The app keeps state in statics, which outlive
 * a Robolectric test: they are put back after each one.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: GameServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Paired with server.stop() in resetStatics, so each test gets its own server on the same
        // port.
        server = GameServer.start(GameServer.PORT, 0, "released")
    }

    @After
    fun resetStatics() {
        server.stop()
        // Clears the SDK's private singleton by reflection so the next test starts with no
        // instance.
        DmmOlgId::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        forgetDeviceId()
        KHStorageManager.accessToken = null
        KHStorageManager.isLogin = false
        MaintenanceActivity.running = false
        WebviewActivity.openDmmActivity = false
        WebviewActivity.dmmMigrate = false
        // An empty JSON object resets the environment switcher.
        EnvConfig.setKhEnvSwitcher(JSONObject())
    }

    fun forgetDeviceId() =
        KHStorageManager::class.java.getDeclaredField("deviceId").apply { isAccessible = true }.set(null, null)

    fun startWebView(intent: Intent? = null): WebviewActivity =
        Robolectric.buildActivity(WebviewActivity::class.java, intent).setup().get()

    fun bridge(activity: WebviewActivity) =
        shadowOf(activity.webView).getJavascriptInterface("KHAndroidPostMessageMethod") as KHAndroidPostMessageMethod

    /** The message last posted to the page, as the page's JSON array. */
    fun pageMessage(activity: WebviewActivity): JSONArray {
        ShadowLooper.idleMainLooper()
        val url = shadowOf(activity.webView).lastLoadedUrl
        // The loaded URL is a call to postMessage(..., '*'); the argument between them is cut out
        // and its line breaks are dropped.
        val literal = url.substringAfter("postMessage(").substringBeforeLast(", '*')").replace(Regex("[\r\n]"), "").trim()
        // A single-quoted argument is taken as it stands; otherwise it is read as a JSON string
        // literal, and that string is parsed as the array.
        return JSONArray(if (literal.startsWith("'")) literal.trim('\'') else JSONTokener(literal).nextValue() as String)
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    fun waitFor(condition: () -> Boolean) {
        // Ten-second limit: each round runs pending main-looper tasks and then sleeps 10 ms so
        // background threads can post their results.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /**
     * Only the message texts, in logged order.
     */
    fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }
}
