/*
 * Tests the sign-in paths that the page starts through the bridge: requestDMMLogin, dmmMigrate and
 * logOutDmm, and also the automatic sign-in when a login is already recorded. answerSignIn plays
 * the SDK's sign-in screen from the intent the activity started, either clicks its button or
 * presses Back, and hands the result code back to the activity. Results are checked in the message
 * posted to the page, the static flags on WebviewActivity and KHStorageManager, the stored
 * preferences and the requests GameServer received. The maintenance case sets the server's status
 * to 503 to send the app to MaintenanceActivity.
 */
package jp.co.seldalia.KamihimeBrowser

import android.view.ViewGroup
import android.widget.Button
import com.galratix.android.sdk.olgid.DmmOlgId
import com.galratix.android.sdk.olgid.DmmOlgIdLoginActivity
import jp.co.seldalia.KamihimeBrowser.utils.KHApi
import jp.co.seldalia.KamihimeBrowser.utils.KHStorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class DmmLoginTest : AppTest() {
    /**
     * The URL the WebView loads after a completed sign-in or migration.
     */
    private val frontPage = "http://localhost:18765/front/cocos2d-proj/components-sp/nativetop/index.html"

    /** Opens the sign-in screen that the activity started and answers it: its button signs in, Back cancels. */
    private fun answerSignIn(activity: WebviewActivity, signIn: Boolean) {
        // Taking the started activity from the shadow consumes it, so each call answers one
        // pending start.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WebviewActivity.NEW_LOGIN_ACTIVITY_REQUEST_CODE, request.requestCode)
        val screen = Robolectric.buildActivity(DmmOlgIdLoginActivity::class.java, request.intent).setup().get()
        // The first child of the screen's content view is cast to Button and clicked.
        if (signIn) (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as Button).performClick()
        else screen.onBackPressed()
        // The screen's result code is returned to the activity with the original intent and no
        // data.
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen).resultCode, null)
    }


    private fun signInThroughThePage(activity: WebviewActivity) {
        bridge(activity).requestDMMLogin("{}")
        answerSignIn(activity, true)
        // Done once the stored login flag reads true.
        waitFor { KHStorageManager.readDmmLogin(app) }
    }

    @Test
    fun requestDmmLoginSignsInAndGivesThePageTheServersToken() {
        val activity = startWebView()
        bridge(activity).requestDMMLogin("{}")
        // The flag stays set while the sign-in screen is open and is cleared after its answer.
        assertTrue(WebviewActivity.openDmmActivity)
        answerSignIn(activity, true)
        waitFor { KHStorageManager.readDmmLogin(app) }
        assertFalse(WebviewActivity.openDmmActivity)
        val message = pageMessage(activity)
        assertEquals("requestDMMLogin", message.getString(0))
        val token = message.getJSONObject(1)
        assertTrue(token.getBoolean("logging_in"))
        assertEquals("mac", token.getString("token_type"))
        assertEquals(KHStorageManager.accessToken!!.accessToken, token.getString("access_token"))
        assertEquals(3600, token.getInt("expires_in"))
        // The token request sends the stored device id as uuid, followed directly by | in the
        // recorded request.
        assertTrue(server.requests.any { it.startsWith("GET /auth/tokens?device_type=android&uuid=${KHStorageManager.readDeviceId(app)}|") })
        // After the first sign-in, the first-login flag is false and isLogin is true.
        assertFalse(KHStorageManager.readFirstLogin(app))
        assertTrue(KHStorageManager.isLogin)

        // already signed in: the token is fetched at once
        bridge(activity).requestDMMLogin("{}")
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // A new fetch is detected by a different access token in the latest message.
        waitFor { pageMessage(activity).getJSONObject(1).getString("access_token") != token.getString("access_token") }
    }

    @Test
    fun cancelledSignInTellsThePageItIsNotLoggedIn() {
        val activity = startWebView()
        bridge(activity).requestDMMLogin("{}")
        answerSignIn(activity, false)
        // A cancel sends only logging_in false and leaves the SDK signed out.
        assertEquals("""["requestDMMLogin",{"logging_in":false}]""", pageMessage(activity).toString())
        assertFalse(DmmOlgId.getInstance().isLoggedIn)
    }

    @Test
    fun startWithARecordedDmmLoginSignsInByItself() {
        val first = startWebView()
        signInThroughThePage(first)
        // Dropping the in-memory token leaves only the stored login, so the second activity has to
        // sign in by itself.
        KHStorageManager.accessToken = null

        val activity = startWebView()
        waitFor { KHStorageManager.accessToken != null }
        // Once the token is back, the WebView is on the front page, and getInitInfo hands the page
        // the token.
        assertEquals(frontPage, shadowOf(activity.webView).lastLoadedUrl)
        bridge(activity).getInitInfo("{}")
        assertEquals("mac", pageMessage(activity).getJSONObject(1).getString("token_type"))
    }

    @Test
    fun dmmMigrateChecksTheGuestThenStartsTheWebViewAgain() {
        val activity = startWebView()
        val uuid = KHStorageManager.readDeviceId(app)!!
        // Registers this device as a guest on the server before the migration.
        KHApi.postGuest(uuid, app)
        bridge(activity).dmmMigrate("{}")
        // A cancelled migration still answers the page with a bare dmmMigrate message and clears
        // the flag.
        answerSignIn(activity, false)
        assertEquals("""["dmmMigrate"]""", pageMessage(activity).toString())
        assertFalse(WebviewActivity.dmmMigrate)

        bridge(activity).dmmMigrate("{}")
        answerSignIn(activity, true)
        waitFor { KHStorageManager.accessToken != null }
        // The signed-in migration checks the guest by uuid, records the login and reloads the
        // front page.
        assertTrue(server.requests.any { it.startsWith("GET /auth/guests/me?uuid=$uuid|") })
        assertTrue(KHStorageManager.readDmmLogin(app))
        assertEquals(frontPage, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun logOutDmmSignsOutAndClearsWhatTheAppStored() {
        val activity = startWebView()
        signInThroughThePage(activity)
        // A protocol version is set first so that the logout can be seen to reset it to 0.
        bridge(activity).setProtocolVersion("""{"version":2}""")
        bridge(activity).logOutDmm("{}")
        assertFalse(DmmOlgId.getInstance().isLoggedIn)
        assertNull(KHStorageManager.accessToken)
        assertFalse(KHStorageManager.isLogin)
        assertFalse(KHStorageManager.readDmmLogin(app))
        assertEquals(0, KHStorageManager.getProtocolVersion(app))
        assertNull(KHStorageManager.readDeviceId(app))
    }

    @Test
    fun tokenCallbackInMaintenanceOpensTheMaintenanceScreenAndOtherFailuresTheDialog() {
        val activity = startWebView()
        // No guest was registered here, and after sign-in the app shows the failure dialog while
        // the WebView keeps the front page.
        bridge(activity).dmmMigrate("{}")
        answerSignIn(activity, true)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("ログイン失敗", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(frontPage, shadowOf(activity.webView).lastLoadedUrl)

        // With the server in maintenance, the page is blanked, MaintenanceActivity is started and
        // isLogin stays false.
        server.maintenanceStatus = 503
        bridge(activity).requestDMMLogin("{}")
        waitFor { shadowOf(activity.webView).lastLoadedUrl == "about:blank" }
        assertEquals(MaintenanceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(KHStorageManager.isLogin)
    }
}
