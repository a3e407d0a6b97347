/*
 * Keeps the app's local state in one private SharedPreferences file. It holds the first-login and
 * DMM-login flags, the accepted protocol and privacy policy versions, the device id, and pending
 * purchase receipts. Writes use apply(), which updates the in-memory preferences at once and saves
 * to disk in the background. The device id is also cached in a field, while accessToken and
 * isLogin exist only in memory; initialize resets all three and wipes the file.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject

class KHStorageManager {
    companion object {
        private const val FIRST_LOGIN_KEY = "first_login"
        private const val DMM_LOGIN = "dmm_login"
        private const val STORAGE_FILE_NAME = "local_storage"
        private const val DEVICE_ID_KEY = "device_id"
        private const val PROTOCOL_VERSION = "KH_PROTOCOL_VERSION"
        private const val PRIVACY_POLICY_VERSION = "KH_PRIVACY_POLICY_VERSION"
        private const val PURCHASES = "purchases"
        private var deviceId: String? = null
        var accessToken: AccessToken? = null
        var isLogin: Boolean = false

        fun setProtocolVersion(context: Context, version: Int) {
            getSharedPreferences(context).edit().putInt(PROTOCOL_VERSION, version).apply()
        }

        /**
         * Returns 0 until setProtocolVersion stores a value; getPrivacyPolicyVersion follows the
         * same rule.
         */
        fun getProtocolVersion(context: Context): Int {
            return getSharedPreferences(context).getInt(PROTOCOL_VERSION, 0)
        }

        fun setPrivacyPolicyVersion(context: Context, version: Int) {
            getSharedPreferences(context).edit().putInt(PRIVACY_POLICY_VERSION, version).apply()
        }

        fun getPrivacyPolicyVersion(context: Context): Int {
            return getSharedPreferences(context).getInt(PRIVACY_POLICY_VERSION, 0)
        }

        /**
         * Returns an empty object when nothing is stored; a stored string that is not valid JSON
         * makes JSONObject throw.
         */
        fun getPurchases(context: Context): JSONObject {
            val storedPurchasesData = getSharedPreferences(context).getString(PURCHASES, null)
            return if (storedPurchasesData == null) {
                Log.d("Purchases Json", "no Purchase")
                JSONObject()
            } else {
                Log.d("Purchases Json", storedPurchasesData)
                JSONObject(storedPurchasesData)
            }
        }

        private fun updatePurchases(context: Context, purchases: JSONObject) {
            Log.d("updatePurchases", purchases.toString())
            getSharedPreferences(context).edit().putString(PURCHASES, purchases.toString()).apply()
        }

        /**
         * Each purchase is stored as a JSON string inside the map, keyed by order id, for example
         * {"A1":"{\"order_id\":\"A1\",...}"}. Adding an existing order id replaces its earlier
         * entry.
         */
        fun addPurchase(context: Context, orderId: String, productId: String, receipt: String, signature: String) {
            val purchase = JSONObject().apply {
                put("order_id", orderId)
                put("product_id", productId)
                put("receipt", receipt)
                put("signature", signature)
            }

            getPurchases(context).apply {
                put(orderId, purchase.toString())
            }.let {
                updatePurchases(context, it)
            }
        }

        /**
         * Removing an unknown order id leaves the map unchanged but still writes it back.
         */
        fun removePurchase(context: Context, orderId: String) {
            getPurchases(context).apply {
                remove(orderId)
            }.let {
                updatePurchases(context, it)
            }
        }

        /**
         * The first stored value is cached in memory and later calls do not reread preferences
         * until initialize clears it.
         */
        fun readDeviceId(context: Context): String? {
            if (deviceId == null) deviceId = getSharedPreferences(context).getString(DEVICE_ID_KEY, null)
            return deviceId
        }

        fun updateDeviceId(context: Context, deviceId: String) {
            // Setting the cache first means readDeviceId returns the new id at once.
            this.deviceId = deviceId
            getSharedPreferences(context).edit().putString(DEVICE_ID_KEY, deviceId).apply()
        }

        fun readDmmLogin(context: Context): Boolean {
            return getSharedPreferences(context).getBoolean(DMM_LOGIN, false)
        }

        fun updateDmmLoginRecode(context: Context) {
            getSharedPreferences(context).edit().putBoolean(DMM_LOGIN, true).apply()
        }

        fun readFirstLogin(context: Context): Boolean {
            // Defaults to true, so a fresh install or a cleared file counts as a first login until
            // updateLoginRecode stores false.
            return getSharedPreferences(context).getBoolean(FIRST_LOGIN_KEY, true)
        }

        fun updateLoginRecode(context: Context) {
            getSharedPreferences(context).edit().putBoolean(FIRST_LOGIN_KEY, false).apply()
        }

        private fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(STORAGE_FILE_NAME, Context.MODE_PRIVATE)
        }

        /**
         * Clears the cached device id as well, so the next readDeviceId rereads the now empty file
         * and gets null.
         */
        fun initialize(context: Context) {

            isLogin = false
            accessToken = null
            deviceId = null

            // clear all shared preferences data
            getSharedPreferences(context).edit().clear().apply()
        }
    }

    class VersionData(val version: Int)
}
