/*
 * Drives SplashActivity against the local game server and checks what it opens, plus the signed
 * requests that it and KHApi send. The splash helper builds the activity, advances the main looper
 * past the 3.5 s splash time, then polls until the screen finishes or shows a dialog. Setting
 * server fields first (maintenanceStatus, releaseType, statusDelayMillis) chooses its answers.
 * Each recorded request is a string with fields split by "|": request line, header line, then
 * body. hmac and header recompute and extract signatures so the tests can compare them with what
 * was sent.
 */
package jp.co.seldalia.KamihimeBrowser

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.util.Base64
import jp.co.seldalia.KamihimeBrowser.utils.AccessToken
import jp.co.seldalia.KamihimeBrowser.utils.EnvConfig
import jp.co.seldalia.KamihimeBrowser.utils.KHApi
import jp.co.seldalia.KamihimeBrowser.utils.KHStorageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class SplashAndApiTest : AppTest() {
    private fun splash(): SplashActivity =
        Robolectric.buildActivity(SplashActivity::class.java).setup().get().also {
            // Advances simulated time by 3500 ms so the delayed splash steps run.
            ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS)
            // The server's answers can arrive on other threads later, so this polls instead of
            // idling once.
            waitFor { it.isFinishing || ShadowAlertDialog.getLatestAlertDialog() != null }
        }

    /**
     * HMAC-SHA256 keyed with the app's client secret, Base64 without line breaks, so it can be
     * compared with the signature field.
     */
    private fun hmac(message: String): String = Base64.encodeToString(Mac.getInstance("HmacSHA256").apply {
        init(SecretKeySpec("kh-android-secret".toByteArray(), "HmacSHA256"))
    }.doFinal(message.toByteArray()), Base64.NO_WRAP)

    /**
     * Field 1 is the header line; for ts="123" with name ts it returns 123. The !! fails the test
     * when the header lacks the name.
     */
    private fun header(request: String, name: String) = Regex("$name=\"([^\"]*)\"").find(request.split("|")[1])!!.groupValues[1]

    @Test
    fun maintenanceOpensTheMaintenanceScreenInsteadOfThePage() {
        // Both statuses must count as maintenance.
        for (status in listOf(503, 405)) {
            server.maintenanceStatus = status
            val next = shadowOf(splash()).nextStartedActivity
            assertTrue(next.getBooleanExtra("isInMaintenance", false))
            val webView = startWebView(next)
            ShadowLooper.idleMainLooper()
            // In maintenance the web view is sent to about:blank instead of the front page.
            assertEquals("about:blank", shadowOf(webView.webView).lastLoadedUrl)
            assertEquals(MaintenanceActivity::class.java.name, shadowOf(webView).nextStartedActivity.component!!.className)
            // Cleared each round so the 405 round starts from the same state as the 503 round.
            MaintenanceActivity.running = false
        }
        server.maintenanceStatus = 0
        // The default is true, so a missing extra fails here as surely as a true one.
        assertFalse(shadowOf(splash()).nextStartedActivity.getBooleanExtra("isInMaintenance", true))

        // a slow status answer keeps the splash waiting, not the main thread
        server.statusDelayMillis = 2000
        val slow = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val idleStart = System.currentTimeMillis()
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS)
        // 3.5 s of simulated time must pass in under 2 s of real time, so the 2000 ms status delay
        // cannot be waited out on the main thread.
        assertTrue(System.currentTimeMillis() - idleStart < 2000)
        // The splash still finishes once the slow answer arrives, and it reports no maintenance.
        waitFor { slow.isFinishing }
        assertFalse(shadowOf(slow).nextStartedActivity.getBooleanExtra("isInMaintenance", true))

        // with no answer at all, the status and domain checks give way to the page
        server.stop()
        // With the server stopped every request fails, yet the splash still opens the page without
        // maintenance.
        assertFalse(shadowOf(splash()).nextStartedActivity.getBooleanExtra("isInMaintenance", true))
    }

    @Test
    fun deprecatedVersionAsksForTheUpdateAndOpensTheStore() {
        server.releaseType = "deprecated"
        val splash = splash()
        // While the update dialog is up, no next screen opens.
        assertNull(shadowOf(splash).nextStartedActivity)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("更新データがあります", shadowOf(dialog).title)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("market://details?id=com.galratix.games.kamihime", shadowOf(splash).nextStartedActivity.dataString)
        // After the store opens, a new dialog is showing, so the user cannot go on with the
        // deprecated version.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() !== dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing)

        // without a store app the listing opens in a browser
        val web = "https://play.google.com/store/apps/details?id=com.galratix.games.kamihime"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        // Makes startActivity throw when no activity resolves the intent. The market: link then
        // fails, and only the registered browser can take the https listing.
        shadowOf(app).checkActivities(true)
        splash.redirectPlayStorePage()
        assertEquals(web, shadowOf(splash).nextStartedActivity.dataString)
    }

    @Test
    fun reviewSwitchesTheServersAndTheRequestIsSigned() {
        server.releaseType = "review"
        val next = shadowOf(splash()).nextStartedActivity
        // A review release moves both base URLs under /review, and the web view loads its front
        // page from there.
        assertEquals("http://localhost:18765/review", EnvConfig.getString(R.string.api_server_url))
        assertEquals("http://localhost:18765/review", EnvConfig.getString(R.string.app_api_host))
        assertEquals("http://localhost:18765/review/front/cocos2d-proj/components-sp/nativetop/index.html",
            shadowOf(startWebView(next).webView).lastLoadedUrl)
        val request = server.requests.first { it.startsWith("POST /tell_me_domain|") }
        assertTrue(request.contains("|KAMIHIME-TELL-ME-DOMAIN client_id=\"kh-android\", ts="))
        // The body carries the version and platform that appear as query parameters in the signed
        // string below.
        assertTrue(request.endsWith("""|{"version": "2.8.5", "platform": "android"}"""))
        val ts = header(request, "ts")
        // The signed string is the request line with those parameters as a query and HTTP/1.1,
        // then the ts value, then the host, joined by newlines.
        assertEquals(hmac("POST /tell_me_domain?version=2.8.5&platform=android HTTP/1.1\n$ts\nlocalhost"),
            header(request, "signature"))
    }

    @Test
    fun khApiSignsItsRequestsAndReadsTheAnswers() {
        val token = KHApi.postGuest("uuid-1", app)
        // Indexes 0 and 2 are strings used to build the access token below; 1 and 3 are numbers.
        assertEquals(1, token[1])
        assertEquals(3600, token[3])
        val post = server.requests.single { it.startsWith("POST /auth/tokens|") }
        assertTrue(post.endsWith("|uuid=uuid-1"))
        // KHApi signs a different string from the domain request: method, path and a signature key
        // joined by spaces, then ts and host on their own lines.
        assertEquals(hmac("POST /auth/tokens local-signature-key\n${header(post, "ts")}\nlocalhost"), header(post, "signature"))

        assertArrayEquals(arrayOf<Any?>(1, "guest1"), KHApi.getGuest("uuid-1", app))
        // An unknown uuid gives a pair of nulls rather than an error.
        assertArrayEquals(arrayOf<Any?>(null, null), KHApi.getGuest("uuid-2", app))
        val get = server.requests.first { it.startsWith("GET /auth/guests/me?uuid=uuid-1|KAMIHIME-GUEST client_id=\"kh-android\"") }
        assertEquals(hmac("GET /auth/guests/me?uuid=uuid-1 local-signature-key\n${header(get, "ts")}\nlocalhost"), header(get, "signature"))

        // The stored device id is what notify_login sends in its uuid field.
        KHStorageManager.updateDeviceId(app, "uuid-1")
        KHApi.putNotifyLogin(AccessToken.makeDmmAccessToken(token[0] as String, 1, token[2] as String, 3600, 0), app)
        // The PUT is sent in the background, so the test polls for it.
        waitFor { server.requests.any { it.startsWith("PUT /top/notify_login") } }
        val put = server.requests.single { it.startsWith("PUT /top/notify_login") }
        assertTrue(put.contains("|MAC kid=\"1\", ts="))
        assertEquals("uuid-1", header(put, "uuid"))
        assertEquals(token[0], header(put, "access_token"))
        assertEquals(hmac("PUT /top/notify_login local-signature-key\n${header(put, "ts")}\nlocalhost"), header(put, "mac"))
        // The body sends viewer=android, and its mac field uses the same signing scheme as the
        // other KHApi requests.
        assertTrue(put.endsWith("|viewer=android"))
    }
}
