/*
 * Connects the game page in the WebView to native services: the page calls the
 * @JavascriptInterface methods with a JSON command string, and each handler either ignores it or
 * decodes it with Gson, then calls KHPayment, KHStorageManager, DmmOlgId, AppsFlyer or Repro.
 * Replies are built by hand as text shaped like ["methodName", payload] and returned through
 * sendPostMessage, which posts them into the iframe with id 'game'. The handlers share static
 * state: KHStorageManager.accessToken and isLogin, WebviewActivity.dmmMigrate and
 * MaintenanceActivity.running. Android runs bridge methods on a background thread, so any WebView
 * work is moved onto the UI thread with post or runOnUiThread.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.appsflyer.AppsFlyerLib
import com.galratix.android.sdk.olgid.DmmOlgId
import com.google.gson.Gson

import io.repro.android.Repro
import io.repro.android.tracking.PurchaseProperties

import java.util.Date
import java.util.HashMap

import jp.co.seldalia.KamihimeBrowser.AppsFlyerEvent
import jp.co.seldalia.KamihimeBrowser.KHPayment
import jp.co.seldalia.KamihimeBrowser.MaintenanceActivity
import jp.co.seldalia.KamihimeBrowser.R
import jp.co.seldalia.KamihimeBrowser.WebviewActivity

import org.json.JSONObject

/**
 * Each handler is exposed to page script by its method name, so renaming one breaks the web side's
 * calls; payment commands are passed to khPayment as raw strings.
 */
class KHAndroidPostMessageMethod(private val activity: WebviewActivity, private val khPayment: KHPayment) {
    /**
     * Gson fills these fields by reflection from the mail command's JSON keys.
     */
    class MailData (
        val command: String,
        val title: String,
        val body: String,
        val loginType: String,
        val id: String,
    )

    /**
     * disable arrives as text, not a boolean; idleTimerDisable compares it with "true".
     */
    class IdleTimerDisableData (
       val disable: String
    )

    /**
     * Builds the token part of the login info as a single-line JSON object. When no token is
     * stored, it returns a fixed guest object instead.
     */
    private fun getResponseTokenJson(): String {
        if (KHStorageManager.accessToken == null) {
            return "{\"token_type\":\"guest\",\"expires_in\":10}"
        }
        /**
         * trimMargin drops everything up to each "|", and the regex strips CR and LF so the JSON
         * can sit inside the single-quoted script literal that getInitInfo builds. The fields are
         * interpolated without escaping, so each value must not contain quotes.
         */
        return """
                    |{"logging_in":${KHStorageManager.isLogin},
                    |"kid":${KHStorageManager.accessToken!!.kid},
                    |"access_token":"${KHStorageManager.accessToken!!.accessToken}",
                    |"mac_key":"${KHStorageManager.accessToken!!.macKey}",
                    |"expires_in":${KHStorageManager.accessToken!!.expiresIn},
                    |"authorized_at":${KHStorageManager.accessToken!!.authorized_at},
                    |"token_type":"${KHStorageManager.accessToken!!.tokenType}"}
                """
            .trimMargin().replace("[\r\n]".toRegex(), "")
    }

    fun getLoginInfo(activity: WebviewActivity): String {
        val token = getResponseTokenJson()
        val firstLogin = KHStorageManager.readFirstLogin(activity) // boolean
        val dmmLogin = KHStorageManager.readDmmLogin(activity) // boolean
        // Removing the final "}" reopens the token object so more fields can be appended; the last
        // plus closes it again. For a guest this gives
        // {"token_type":"guest","expires_in":10,"uuid":"…",…,"platform":"…"}, with no logging_in
        // key.
        return token.removeSuffix("}")
            .plus(",\"uuid\":\"${KHStorageManager.readDeviceId(activity)}\"")
            .plus(",\"first_time_login\":$firstLogin")
            .plus(",\"expreience_dmm_login\":$dmmLogin")
            .plus(",\"clientId\":\"${EnvConfig.getString(R.string.app_client_id)}\"")
            .plus(",\"clientSecret\":\"${EnvConfig.getString(R.string.app_client_secret)}\"")
            .plus(",\"app_version\":\"${EnvConfig.getAppVersionName()}\"")
            .plus(",\"platform\":\"${EnvConfig.getString(R.string.platformName)}\"}")
    }

    @JavascriptInterface
    fun getInitInfo(parameterJsonString: String) {
        // Wraps the array in single quotes, so the page receives JSON text as a string rather than
        // an object.
        val response = """
                    |'["getInitInfo",${getLoginInfo(activity)}]'
                """.trimMargin().replace("[\r\n]".toRegex(), "")
        sendPostMessage(response, activity.webView!!)
    }

    @JavascriptInterface
    fun consumePurchase(parameterJsonString: String) {
        khPayment.consumePurchase(parameterJsonString)
    }

    @JavascriptInterface
    fun searchUnconsumedPurchases(parameterJsonString: String) {
        khPayment.searchUnconsumedPurchases(parameterJsonString)
    }

    @JavascriptInterface
    fun paymentRequest(parameterJsonString: String) {
        khPayment.request(parameterJsonString)
    }

    @JavascriptInterface
    fun requestDMMLogin(commandJson: String) {
        // When login(activity) returns true, the method returns here and registers no callback.
        if (DmmOlgId.getInstance().login(activity)) return
        // The callback reads the token from the register URL's response body, stores it and
        // replies. The message says logging_in true before isLogin is set, but sendPostMessage
        // only queues the script, so the order has no effect on the page.
        activity.dmmLoginProcess({ _, result, requestTime ->
            val map = JSONObject(result!!.callbackResponseBody as String)
            val accessToken = map.getString("access_token")
            val kid = map.getInt("kid")
            val macKey = map.getString("mac_key")
            val expiresIn = map.getInt("expires_in")
            KHStorageManager.accessToken =
                AccessToken.makeDmmAccessToken(accessToken, kid, macKey, expiresIn, requestTime)
            val response = """
                    |{"logging_in":true,
                    |"kid":$kid,
                    |"access_token":"$accessToken",
                    |"mac_key":"$macKey",
                    |"expires_in":$expiresIn,
                    |"authorized_at":${requestTime},
                    |"token_type":"mac"}
                """
                .trimMargin().replace("[\r\n]".toRegex(), "")
                .let {
                    """
                    |'["requestDMMLogin",$it]'
                """
                }.trimMargin().replace("[\r\n]".toRegex(), "")
            sendPostMessage(response, activity.webView!!)
            KHStorageManager.isLogin = true
        }, activity.getRegisterAccessTokenUrl())
    }

    @JavascriptInterface
    fun dmmMigrate(commandJson: String) {
        // Sets the static flag before starting login, so it is already set when login results
        // arrive; login's return value is ignored here.
        WebviewActivity.dmmMigrate = true
        DmmOlgId.getInstance().login(activity)
    }

    @JavascriptInterface
    fun logOutDmm(commandJson: String) {
        // Logs out first, then resets stored state with initialize, all on the UI thread.
        activity.runOnUiThread {
            DmmOlgId.getInstance().logout()
            KHStorageManager.initialize(activity)
        }
    }

    @JavascriptInterface
    fun reOpenWebviewWithInitialization(commandJson: String) {
        activity.runOnUiThread {
            activity.webView!!.reload()
        }
    }

    @JavascriptInterface
    fun firstTimeLogin(commandJson: String) {
        KHStorageManager.updateLoginRecode(activity)
    }

    @JavascriptInterface
    fun getClientInformation(commandJson: String) {
        // The text is passed to postMessage unchanged, including its outer double quotes and the
        // line breaks inside the raw string.
        val response = """
                    "[\"getClientInformation\",
                      {\"client_secret\": \"${EnvConfig.getString(R.string.app_client_secret)}\",\"client_id\": \"${EnvConfig.getString(R.string.app_client_id)}\"}]"
                """
        sendPostMessage(response, activity.webView!!)
    }

    @JavascriptInterface
    fun cacheClear(commandJson: String) {
        activity.runOnUiThread {
            activity.webView!!.clearCache(true)
        }
    }

    @JavascriptInterface
    fun appsFlyerEvent(commandJson: String) {
        // Sends one event parameter: the event name in lower case, mapped to true. For example,
        // "Tutorial_Done" is logged with {"tutorial_done": true}.
        val data = Gson().fromJson(commandJson, AppsFlyerEvent::class.java)
        val eventValues = HashMap<String, Any>()
        eventValues[data.eventName.lowercase()] = true
        AppsFlyerLib.getInstance().logEvent(activity.applicationContext, data.eventName, eventValues)
    }

    @JavascriptInterface
    fun setUserId(commandJson: String) {
        val data = Gson().fromJson(commandJson, UserID::class.java)
        Repro.setUserID(data.userId.toString())
    }

    @JavascriptInterface
    fun setStringUserProfile(commandJson: String) {
        val data = Gson().fromJson(commandJson, StringUserProfile::class.java)
        Repro.setStringUserProfile(data.key, data.value)
    }

    @JavascriptInterface
    fun setIntUserProfile(commandJson: String) {
        val data = Gson().fromJson(commandJson, IntUserProfile::class.java)
        Repro.setIntUserProfile(data.key, data.value)
    }

    @JavascriptInterface
    fun setDoubleUserProfile(commandJson: String) {
        val data = Gson().fromJson(commandJson, DoubleUserProfile::class.java)
        Repro.setDoubleUserProfile(data.key, data.value)
    }

    @JavascriptInterface
    fun setDateUserProfile(commandJson: String) {
        val data = Gson().fromJson(commandJson, DateUserProfile::class.java)
        // Sets the profile key to the current time on the device.
        Repro.setDateUserProfile(data.key, Date())
    }

    @JavascriptInterface
    fun trackPurchase(commandJson: String) {
        val data = Gson().fromJson(commandJson, TrackPurchase::class.java)
        // Only name, category and item count go into the properties; id, value and currency are
        // passed directly to trackPurchase.
        val properties = PurchaseProperties().apply {
            setContentName(data.contentName)
            setContentCategory(data.contentCategory)
            setNumItems(data.numItems)
        }
        Repro.trackPurchase(data.contentID, data.value, data.currency, properties)
    }

    @JavascriptInterface
    fun customEventTrack(commandJson: String) {
        val data = Gson().fromJson(commandJson, CustomEventTrack::class.java)
        Repro.track(data.trackerName)
    }

    @JavascriptInterface
    fun customEventTrackWithSingleProperty(commandJson: String) {
        val data = Gson().fromJson(commandJson, CustomEventTrackWithSingleProperty::class.java)
        // Sends a single-entry map, so each call carries exactly one property.
        Repro.track(data.trackerName, mapOf(data.propertyKey to data.propertyValue))
    }

    @JavascriptInterface
    fun maintenanceView(commandJson: String) {
        maintenanceStart(activity)
    }

    @JavascriptInterface
    fun setProtocolVersion(commandJson: String) {
        val data = Gson().fromJson(commandJson, KHStorageManager.VersionData::class.java)
        KHStorageManager.setProtocolVersion(activity, data.version)
    }

    @JavascriptInterface
    fun getProtocolVersion(commandJson: String) {
        // The stored version is inserted without quotes, so it appears in the JSON as whatever
        // text KHStorageManager returns.
        val response = """
                    "[\"getProtocolVersion\",
                      {\"version\": ${KHStorageManager.getProtocolVersion(activity)}}]"
                """
        sendPostMessage(response, activity.webView!!)
    }

    @JavascriptInterface
    fun setPrivacyPolicyVersion(commandJson: String) {
        val data = Gson().fromJson(commandJson, KHStorageManager.VersionData::class.java)
        KHStorageManager.setPrivacyPolicyVersion(activity, data.version)
    }

    @JavascriptInterface
    fun getPrivacyPolicyVersion(commandJson: String) {
        val response = """
                    "[\"getPrivacyPolicyVersion\",
                      {\"version\": ${KHStorageManager.getPrivacyPolicyVersion(activity)}}]"
                """
        sendPostMessage(response, activity.webView!!)
    }

    @JavascriptInterface
    fun mail(commandJson: String) {
        val data = Gson().fromJson(commandJson, MailData::class.java)

        // The appended note and the device details below go after the user's text so they reach
        // the support address with the mail.
        var body = data.body + "\n\n※以下は削除しないで下さい\n"
        // evaluateJavascript must run on the UI thread, so it is posted there; the mail is sent
        // only from its callback, after the user agent arrives.
        activity.webView?.post {
            activity.webView?.evaluateJavascript("navigator.userAgent") { value ->
                body += "$value\n"
                body += "アプリバージョン:${EnvConfig.getAppVersionName()}\n"
                body += "ログイン情報:${data.loginType}\n"
                body += "AccountId:${data.id}"

                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    setData(Uri.parse("mailto:"))
                    putExtra(Intent.EXTRA_EMAIL, arrayOf (EnvConfig.getString(R.string.ContactEmailAddress)))
                    putExtra(Intent.EXTRA_SUBJECT, data.title)
                    putExtra(Intent.EXTRA_TEXT, body)
                }
                // If no app handles mailto:, the page receives an errorMessage payload instead of
                // an empty object; either way the page gets a "mail" reply.
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                    val response = """
                        "[\"mail\",{}]"
                    """
                    sendPostMessage(response, activity.webView!!)
                } else {
                    val errorMessage = "送信できませんでした。<br>メールアカウントを確認してください。"
                    val response = """
                        "[\"mail\",
                          {\"errorMessage\":\"$errorMessage\"}]"
                    """
                    sendPostMessage(response, activity.webView!!)
                }
            }
        }
    }

    @JavascriptInterface
    fun idleTimerDisable(commandJson: String) {
        val data = Gson().fromJson(commandJson, IdleTimerDisableData::class.java)
        // Only the exact lower-case string "true" disables the timer; "false", "TRUE" or any other
        // value enables it.
        activity.idleTimerDisable(data.disable == "true")
    }

    companion object {
        /**
         * Runs response as script text inside postMessage with target origin '*'. The caller must
         * supply a valid script expression on one line, and the page needs an element with id
         * 'game' that has a contentWindow.
         */
        fun sendPostMessage(response: String, webView: WebView) {
            // loadUrl must run on the WebView's thread, and callers are often on the bridge
            // thread.
            webView.post {
                webView.loadUrl("javascript: document.getElementById('game').contentWindow.postMessage($response, '*')")
            }
        }

        fun maintenanceStart(activity: WebviewActivity) {
            // The flag is set before the posted work runs, so repeated calls start the maintenance
            // screen only once.
            if (!MaintenanceActivity.running) {
                MaintenanceActivity.running = true
                activity.webView?.let { webView ->
                    webView.post {
                        // Blanks the page before opening the maintenance screen;
                        // overridePendingTransition(0, 0) turns off the transition animation.
                        webView.loadUrl("about:blank")
                        activity.startActivity(Intent(activity, MaintenanceActivity::class.java))
                        activity.apply {
                            overridePendingTransition(0, 0)
                        }
                    }
                }
            }
        }
    }
}
