/*
 * Asks a remote domain service which release state this app version is in and keeps the answer in
 * memory. prepare blocks the calling thread on a latch while TellMeDomainPost posts the app
 * version and platform, signed with an HMAC-SHA256 Authorization header plus an API key. The task
 * then stores release_type and the google_play config from the reply. The three predicates compare
 * the stored release type, so any value other than those three names makes all of them false.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import android.os.AsyncTask
import android.util.Base64
import com.github.kittinunf.fuel.Fuel
import java.net.URL
import java.util.concurrent.CountDownLatch
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import jp.co.seldalia.KamihimeBrowser.R
import org.json.JSONObject

object TellMeDomain {
    /**
     * Starts as released and keeps its last value whenever a request fails.
     */
    private var releaseType = "released"
    private lateinit var config: JSONObject
    private lateinit var latch: CountDownLatch

    /**
     * Must run before getSwitcherConfig. A new latch is made on each call, so the task's countDown
     * releases only the current wait.
     */
    fun prepare() {
        latch = CountDownLatch(1)
        TellMeDomainPost().execute()
        latch.await()
    }

    fun getSwitcherConfig(): JSONObject {
        // config is assigned only when a reply carried config.google_play. In the review state
        // without that entry, reading it throws UninitializedPropertyAccessException.
        return if (isReview()) config else JSONObject()
    }

    fun isReview(): Boolean {
        return releaseType == "review"
    }

    fun isDeprecated(): Boolean {
        return releaseType == "deprecated"
    }

    fun isReleased(): Boolean {
        return releaseType == "released"
    }

    class TellMeDomainPost: AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                val url = URL(EnvConfig.getString(R.string.tell_me_domain_api))
                val result = Fuel.post(url.toString())
                        .header("Content-Type", "Application/json")
                        .header("Authorization", createAuthorization(url))
                        .header("x-api-key", EnvConfig.getString(R.string.x_api_key))
                        .body("{\"version\": \"${EnvConfig.getAppVersionName()}\", \"platform\": \"android\"}")
                        .responseString().third
                // A failed request or an answer that is not JSON keeps the release type as it was.
                val json = JSONObject(result.get())

                if (json.has("release_type")) {
                    releaseType = json.getString("release_type")
                }

                if (json.has("config") && json.getJSONObject("config").has("google_play")) {
                    config = json.getJSONObject("config").getJSONObject("google_play")
                }
            } catch (e: Exception) {
            } finally {
                // Reached on success and on failure, so prepare() always returns.
                latch.countDown()
            }

            return null
        }

        fun createAuthorization(url: URL): String {
            val timestamp = (System.currentTimeMillis() / 1000).toInt()
            val key = EnvConfig.getString(R.string.app_client_id)
            val secret = EnvConfig.getString(R.string.app_client_secret)
            // The signed text has three lines: "POST <path>?version=<name>&platform=android
            // HTTP/1.1", the timestamp in seconds, and the host. Its query repeats the fields that
            // the request actually sends in the JSON body.
            val message = listOf(
                    listOf("POST", "${url.path}?version=${EnvConfig.getAppVersionName()}&platform=android", "HTTP/1.1").joinToString(separator = " "),
                    timestamp,
                    url.host
            ).joinToString(separator = "\n")
            val hmac = Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            }.doFinal(message.toByteArray(Charsets.UTF_8))
            val signature = Base64.encodeToString(hmac, Base64.NO_WRAP)

            // Joining with spaces after the trailing commas gives KAMIHIME-TELL-ME-DOMAIN
            // client_id="…", ts="…", signature="…".
            return listOf(
                    "KAMIHIME-TELL-ME-DOMAIN",
                    "client_id=\"$key\",",
                    "ts=\"$timestamp\",",
                    "signature=\"$signature\""
            ).joinToString(separator = " ")
        }
    }
}
