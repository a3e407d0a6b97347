/*
 * Starts the application and WebviewActivity and checks what the web view shell does. It covers
 * startup setup, the device id and how older data is taken over, link handling, and the JSON
 * commands the page sends through the bridge. It also covers the maintenance screen, the keyboard
 * listener and the resize of the content when a keyboard appears. Bridge commands answer the page
 * with a JSON array whose first element is the command name and whose second is its payload, read
 * back with pageMessage. Work the activity posts is run by idling the main looper before the test
 * asserts. JavaScript the activity evaluates gets its answer when the test calls the last callback
 * by hand.
 */
package jp.co.seldalia.KamihimeBrowser

import android.content.Intent
import android.content.pm.ResolveInfo
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.galratix.android.sdk.olgid.DmmOlgId
import jp.co.seldalia.KamihimeBrowser.utils.EnvConfig
import jp.co.seldalia.KamihimeBrowser.utils.KHStorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

class WebviewActivityTest : AppTest() {
    /**
     * The page the web view loads when the server is neither in maintenance nor in review.
     */
    private val frontPage = "http://localhost:18765/front/cocos2d-proj/components-sp/nativetop/index.html"

    @Test
    fun applicationStartInitializesEnvConfigTheSdkAndRepro() {
        assertEquals("http://localhost:18765", EnvConfig.getString(R.string.api_server_url))
        val settings = DmmOlgId.getInstance().settings
        // The SDK settings are built at application start, before any activity, with the emulator
        // and production flags set and sandbox off.
        assertEquals("YOUR_APPLICATION_ID", settings.applicationID)
        assertEquals("YOUR_CONSUMER_SECRET", settings.consumerSecret)
        assertEquals("YOUR_CLIENT_ID", settings.authenticationClientID)
        assertEquals("YOUR_SECRET_KEY", settings.authenticationSecretKey)
        assertEquals(10000, settings.authenticationReadTimeout)
        assertEquals("key_2020", settings.oAuthSignaturePublicKey)
        assertTrue(settings.isEmulator)
        assertTrue(settings.isProduction)
        assertFalse(settings.isSandbox)
        // The three Repro calls are expected in exactly this order and with no others logged.
        assertEquals(listOf("disableInAppMessagesOnForegroundTransition", "setup YOUR_REPRO_SDK_TOKEN", "enablePushNotification"),
            logs("Repro"))
    }

    @Test
    fun webViewStartsWithDeviceIdFrontPageUserAgentAndBridge() {
        val controller = Robolectric.buildActivity(WebviewActivity::class.java).setup()
        val activity = controller.get()
        val deviceId = KHStorageManager.readDeviceId(app)!!
        // A new id is 32 lowercase hex digits.
        assertTrue(deviceId.matches(Regex("[0-9a-f]{32}")))
        forgetDeviceId()
        startWebView()
        // After forgetDeviceId and a restart the same id comes back, so a start must not create a
        // different one.
        assertEquals(deviceId, KHStorageManager.readDeviceId(app))

        val webView = activity.webView!!
        assertEquals(frontPage, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.startsWith("KAMIHIME-BROWSER"))
        assertTrue(webView.settings.javaScriptEnabled)
        // The screen is kept on from the start, not only after idleTimerDisable.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        controller.pause()
        // Pausing hides the web view.
        assertEquals(View.INVISIBLE, webView.visibility)
        controller.resume()
        assertEquals(View.VISIBLE, webView.visibility)
        WebviewActivity.openDmmActivity = true
        controller.pause()
        // While openDmmActivity is set, pausing leaves the web view visible.
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun olderVersionsLdidIsTakenAsItIsAndTheFirstLoginRecorded() {
        // Builds the older version's jsb.sqlite with an LDID row in its data table before the app
        // starts.
        app.getDatabasePath("jsb.sqlite").parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("jsb.sqlite"), null).use {
            it.execSQL("CREATE TABLE data(key TEXT PRIMARY KEY,value TEXT)")
            it.execSQL("INSERT INTO data VALUES(?,?)", arrayOf("LDID", "v1-ldid"))
        }
        startWebView()
        // The LDID is taken unchanged as the device id, and both login flags stay false.
        assertEquals("v1-ldid", KHStorageManager.readDeviceId(app))
        assertFalse(KHStorageManager.readFirstLogin(app))
        assertFalse(KHStorageManager.readDmmLogin(app))
    }

    @Test
    fun khinfoLinksOpenInABrowserAndOthersLoadInPlace() {
        val activity = startWebView()
        val client = shadowOf(activity.webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "khinfo://example.com/news"))
        assertEquals("http://example.com/news", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "khinfos://example.com/help"))
        // peek leaves the intent in place so the next line can read the same one.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).peekNextStartedActivity().action)
        assertEquals("https://example.com/help", shadowOf(activity).nextStartedActivity.dataString)
        // Any other URL returns false, loads in the web view and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://localhost:18765/page"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun bridgeCommandsAnswerThePage() {
        val activity = startWebView()
        val bridge = bridge(activity)
        bridge.getInitInfo("{}")
        val info = pageMessage(activity)
        assertEquals("getInitInfo", info.getString(0))
        val init = info.getJSONObject(1)
        assertEquals("guest", init.getString("token_type"))
        assertEquals(KHStorageManager.readDeviceId(app), init.getString("uuid"))
        assertTrue(init.getBoolean("first_time_login"))
        // The key is spelled as the page reads it.
        assertFalse(init.getBoolean("expreience_dmm_login"))
        assertEquals("kh-android", init.getString("clientId"))
        assertEquals("kh-android-secret", init.getString("clientSecret"))
        assertEquals("2.8.5", init.getString("app_version"))
        assertEquals("android", init.getString("platform"))

        bridge.getClientInformation("{}")
        val client = pageMessage(activity)
        assertEquals("getClientInformation", client.getString(0))
        assertEquals("kh-android", client.getJSONObject(1).getString("client_id"))
        assertEquals("kh-android-secret", client.getJSONObject(1).getString("client_secret"))

        bridge.setProtocolVersion("""{"version":3}""")
        bridge.setPrivacyPolicyVersion("""{"version":5}""")
        bridge.firstTimeLogin("{}")
        // The restarted activity reads the versions stored by the first one, which shows they
        // persist.
        val restarted = startWebView()
        bridge(restarted).getProtocolVersion("{}")
        assertEquals(3, pageMessage(restarted).getJSONObject(1).getInt("version"))
        bridge(restarted).getPrivacyPolicyVersion("{}")
        assertEquals("getPrivacyPolicyVersion", pageMessage(restarted).getString(0))
        assertEquals(5, pageMessage(restarted).getJSONObject(1).getInt("version"))
        assertFalse(KHStorageManager.readFirstLogin(app))

        bridge.reOpenWebviewWithInitialization("{}")
        bridge.cacheClear("{}")
        ShadowLooper.idleMainLooper()
        // Both commands run on the main looper. Reopening reloads exactly once, and the cache is
        // cleared.
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
        // The value is a string; "false" clears the keep-screen-on flag and "true" sets it again.
        bridge.idleTimerDisable("""{"disable":"false"}""")
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bridge.idleTimerDisable("""{"disable":"true"}""")
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun mailOpensAMailAppOrTellsThePageItCouldNot() {
        val activity = startWebView()
        val command = """{"command":"mail","title":"問い合わせ","body":"本文","loginType":"guest","id":"42"}"""
        bridge(activity).mail(command)
        ShadowLooper.idleMainLooper()
        // mail first asks the page for its user agent and waits for the callback, which the test
        // answers with "UA".
        assertEquals("navigator.userAgent", shadowOf(activity.webView).lastEvaluatedJavascript)
        shadowOf(activity.webView).lastEvaluatedJavascriptCallback.onReceiveValue("UA")
        // With no app resolving mailto:, the page gets an error message instead of a mail screen.
        assertTrue(pageMessage(activity).getJSONObject(1).getString("errorMessage").startsWith("送信できませんでした"))

        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply { packageName = "mail.app"; name = "Mail" }
            })
        bridge(activity).mail(command)
        ShadowLooper.idleMainLooper()
        shadowOf(activity.webView).lastEvaluatedJavascriptCallback.onReceiveValue("UA")
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("問い合わせ", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The body is the page's text, a blank line, a note, then the user agent, app version,
        // login type and account id on their own lines.
        assertEquals("本文\n\n※以下は削除しないで下さい\nUA\nアプリバージョン:2.8.5\nログイン情報:guest\nAccountId:42",
            mail.getStringExtra(Intent.EXTRA_TEXT))
        // On success the page gets an empty payload.
        assertEquals("""["mail",{}]""", pageMessage(activity).toString())
    }

    @Test
    fun maintenanceViewOpensTheMaintenanceScreenOnceAndItsRestartTheSplash() {
        val activity = startWebView()
        bridge(activity).maintenanceView("{}")
        bridge(activity).maintenanceView("{}")
        ShadowLooper.idleMainLooper()
        assertEquals("about:blank", shadowOf(activity.webView).lastLoadedUrl)
        val maintenance = shadowOf(activity).nextStartedActivity
        assertEquals(MaintenanceActivity::class.java.name, maintenance.component!!.className)
        // The second maintenanceView call opens no second maintenance screen.
        assertNull(shadowOf(activity).nextStartedActivity)

        val screen = Robolectric.buildActivity(MaintenanceActivity::class.java, maintenance).setup()
        screen.pause().stop().restart()
        // Coming back to the maintenance screen after it was stopped restarts the splash.
        assertEquals(SplashActivity::class.java.name, shadowOf(screen.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun keyboardListenerReportsVisibilityAndHeight() {
        val reports = mutableListOf<Pair<Boolean, Int>>()
        var visibleBottom = 1100
        val view = object : FrameLayout(app) {
            // The visible frame's bottom follows visibleBottom, so the test can move it between
            // layouts.
            override fun getWindowVisibleDisplayFrame(outRect: android.graphics.Rect) = outRect.set(0, 0, 1080, visibleBottom)
        }
        view.layout(0, 0, 1080, 1920)
        val listener = KeyboardVisibilityGlobalLayoutListener(view, object : OnKeyboardVisibilityListener {
            override fun onVisibilityChanged(visible: Boolean, movableHeight: Int) { reports += visible to movableHeight }
        })
        listener.onGlobalLayout()
        visibleBottom = 1900
        listener.onGlobalLayout()
        // The root is 1920 px tall. A visible bottom of 1100 hides 820 px and counts as a
        // keyboard; 1900 hides 20 px and does not.
        assertEquals(listOf(true to 820, false to 20), reports)
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    fun resizeMovesTheContentUpOnlyWhenTheKeyboardCoversTheFocusedField() {
        // a 2400 px screen of 800 css px, the game frame from 50 to 700 with an inner height of 650, the field's bottom at 325
        fun topMarginWithKeyboard(keyboard: Int): Int {
            val activity = startWebView()
            val web = shadowOf(activity.webView)
            // The method is private, so it is called by reflection with the keyboard height in
            // pixels.
            WebviewActivity::class.java.getDeclaredMethod("possiblyResizeChildOfContent", Int::class.java)
                .apply { isAccessible = true }.invoke(activity, keyboard)
            // The five script answers are fed in order, idling first so each request is made
            // before it is answered.
            listOf("800", "\"700px\"", "\"50px\"", "650", "325").forEach {
                ShadowLooper.idleMainLooper()
                web.lastEvaluatedJavascriptCallback.onReceiveValue(it)
            }
            val content = (activity.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0)
            return (content.layoutParams as FrameLayout.LayoutParams).topMargin
        }
        // xxhdpi gives 3 px per css px, so the field's bottom is at (50+325)×3 = 1125 px. A 1400
        // px keyboard leaves 1000 px visible, so the content moves up 125 px. A 1000 px keyboard
        // leaves 1400 px and the content stays put.
        assertEquals(-125, topMarginWithKeyboard(1400))
        assertEquals(0, topMarginWithKeyboard(1000))
    }
}
