/*
 * Sends the page's analytics commands through the WebView's JavaScript bridge and uses
 * Robolectric's captured log lines to check what reaches AppsFlyer and Repro. Each command is a
 * JSON string, and the Repro lines show the parsed values in call order. A malformed value must
 * fail in Gson before anything is logged, and a new push token from the messaging service must be
 * passed on to Repro.
 */
package jp.co.seldalia.KamihimeBrowser

import com.appsflyer.AppsFlyerLib
import com.google.gson.JsonSyntaxException
import jp.co.seldalia.KamihimeBrowser.utils.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

class AnalyticsTest : AppTest() {
    @Test
    fun analyticsCommandsReachTheServicesWithThePagesValues() {
        val bridge = bridge(startWebView())
        AppsFlyerLib.getInstance().setDebugLog(true)
        // Clears earlier lines so the checks see only this command's output.
        ShadowLog.clear()
        bridge.appsFlyerEvent("""{"eventName":"TUTORIAL_END"}""")
        // the dev key setting is empty here: nothing is sent
        waitFor { logs("AppsFlyer_6.9.0").contains("AppsFlyer will not track this event.") }
        assertTrue(logs("AppsFlyer_6.9.0").contains("******* sendTrackingWithEvent: TUTORIAL_END"))

        // The userId arrives as a JSON number and is logged as 123.
        bridge.setUserId("""{"userId":123}""")
        bridge.setStringUserProfile("""{"key":"rank","value":"gold"}""")
        bridge.setIntUserProfile("""{"key":"level","value":12}""")
        bridge.setDoubleUserProfile("""{"key":"rate","value":0.5}""")
        bridge.setDateUserProfile("""{"key":"last_login"}""")
        bridge.trackPurchase("""{"contentID":"kh_coin_120","value":120.0,"currency":"JPY","contentName":"coin",""" +
            """"contentCategory":"COIN","numItems":2}""")
        bridge.customEventTrack("""{"trackerName":"open_gacha"}""")
        bridge.customEventTrackWithSingleProperty("""{"trackerName":"quest","propertyKey":"id","propertyValue":"7"}""")
        val repro = logs("Repro")
        assertEquals(listOf("setUserID 123", "setStringUserProfile rank=gold", "setIntUserProfile level=12",
            "setDoubleUserProfile rate=0.5"), repro.take(4))
        // The date entry takes the time of the call, so only its prefix is checked.
        assertTrue(repro[4].startsWith("setDateUserProfile last_login="))
        assertEquals(listOf("trackPurchase kh_coin_120 120.0 JPY {name=coin, category=COIN, numItems=2}",
            "track open_gacha", "track quest {id=7}"), repro.drop(5))
    }

    @Test
    fun malformedCommandFailsInGsonAndSendsNothing() {
        val bridge = bridge(startWebView())
        ShadowLog.clear()
        // The value "many" for an int throws JsonSyntaxException out of the bridge call, and Repro
        // has logged nothing.
        assertThrows(JsonSyntaxException::class.java) { bridge.setIntUserProfile("""{"key":"level","value":"many"}""") }
        assertEquals(emptyList<String>(), logs("Repro"))
    }

    @Test
    fun newPushTokenReachesRepro() {
        // The service is built by Robolectric and called directly, with no activity started.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).get().onNewToken("push-token-1")
        assertEquals("setPushRegistrationID push-token-1", logs("Repro").last())
    }
}
