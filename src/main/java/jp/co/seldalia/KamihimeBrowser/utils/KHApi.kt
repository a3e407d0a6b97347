/*
 * Signs and sends requests to the game API server, with the base URL and credentials read from
 * EnvConfig. Each public call builds a Fuel request and takes the current time in whole seconds.
 * It then calls getSignature, which signs a text made of the method, path, GET query, a configured
 * key, the time and the host, using HMAC-SHA256 keyed with the client secret. The Base64 result
 * goes into the Authorization header. Guest calls use the KAMIHIME-GUEST scheme with the client
 * id, and putNotifyLogin uses the MAC scheme with the access token and stored device id.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import android.content.Context
import android.util.Base64
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import java.util.Date
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import jp.co.seldalia.KamihimeBrowser.R
import org.json.JSONObject

class KHApi {
    companion object {
        // 正常時はデータあり、404エラー時はnullを返す
        fun getGuest(uuid: String, context: Context): Array<Any?> {
            val path = "/auth/guests/me"
            val request = (EnvConfig.getString(R.string.api_server_url) + path).httpGet(listOf(Pair("uuid", uuid)))
            val timestamp = getTimestamp()
            val clientId = EnvConfig.getString(R.string.app_client_id)
            val signature = getSignature(request, timestamp, context)

            val response = request.header(
                    "Authorization" to "KAMIHIME-GUEST client_id=\"$clientId\", ts=\"$timestamp\", signature=\"$signature\""
            ).response { _, _, _ -> }.join()

            // Only 404 means "no guest"; every other status code goes on to JSON parsing.
            if (response.statusCode == 404) {
                return arrayOf(
                        null,
                        null
                )
            }

            val json = JSONObject(response.data.toString(Charsets.UTF_8))

            return arrayOf(
                    json.getInt("guest_id"),
                    json.getString("name")
            )
        }

        /**
         * Blocks for the reply and returns [access_token, kid, mac_key, expires_in]. The uuid is
         * sent as a POST parameter, and getSignature leaves it out of the signed text because it
         * adds a query only for GET.
         */
        fun postGuest(uuid: String, context: Context): Array<Any?> {
            val path = "/auth/tokens"
            val request = (EnvConfig.getString(R.string.api_server_url) + path).httpPost(listOf(Pair("uuid", uuid)))
            val timestamp = getTimestamp()
            val clientId = EnvConfig.getString(R.string.app_client_id)
            val signature = getSignature(request, timestamp, context)

            val response = request.request.header(
                    "Authorization" to "KAMIHIME-GUEST client_id=\"$clientId\", ts=\"$timestamp\", signature=\"$signature\""
            ).responseString { _, _, _ -> }.join()

            val json = JSONObject(response.data.toString(Charsets.UTF_8))

            return arrayOf(
                    json.getString("access_token"),
                    json.getInt("kid"),
                    json.getString("mac_key"),
                    json.getInt("expires_in")
            )
        }

        /**
         * Sends without waiting and ignores the outcome. The first request only feeds
         * getSignature; the mac is attached to a second PUT built from the same URL and
         * parameters.
         */
        fun putNotifyLogin(accessToken: AccessToken, context: Context) {
            val url = EnvConfig.getString(R.string.api_server_url) + "/top/notify_login"
            val parameters = listOf(Pair("viewer", "android"))
            val request = url.httpPut(parameters)
            val timestamp = getTimestamp()
            val mac = getSignature(request, timestamp, context)

            url.httpPut(parameters)
                    .header(
                            "Authorization" to "MAC kid=\"${accessToken.kid}\", ts=\"$timestamp\", uuid=\"${KHStorageManager.readDeviceId(context)}\", access_token=\"${accessToken.accessToken}\", mac=\"$mac\""
                    ).response { _, _, _ -> }
        }

        private fun getSignature(req: Request, ts: Int, context: Context): String {
            val key = EnvConfig.getString(R.string.app_client_secret)
            // For getGuest this is "GET /auth/guests/me?uuid=<uuid> <configured
            // key>\n<ts>\n<host>"; for POST and PUT nothing follows the path.
            val data = "${req.method.name} ${req.url.path}${getRequestParameterString(req)} ${EnvConfig.getString(R.string.access_token_signature_key)}\n${ts}\n${req.url.host}"
            val hmac = hmac("HmacSHA256", key.toByteArray(Charsets.UTF_8), data.toByteArray(Charsets.UTF_8))
            return Base64.encodeToString(hmac, Base64.NO_WRAP)
        }

        private fun hmac(algorithm: String, key: ByteArray, message: ByteArray): ByteArray {
            val mac = Mac.getInstance(algorithm)
            mac.init(SecretKeySpec(key, algorithm))
            return mac.doFinal(message)
        }

        private fun getRequestParameterString(req: Request): String {
            // Only the first parameter is signed, and first() throws if a GET request has none.
            return if (req.method.value == "GET")
                "?${req.parameters.first().first}=${req.parameters.first().second}"
            else
                ""
        }

        private fun getTimestamp(): Int {
            // Milliseconds divided by 1000 give whole seconds, which are then narrowed to Int.
            return (Date().time / 1000).toInt()
        }
    }
}
