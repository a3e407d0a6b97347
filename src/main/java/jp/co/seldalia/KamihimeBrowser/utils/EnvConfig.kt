/*
 * Holds app-wide configuration: string resources from init, plus a JSON switcher that can override
 * the server URLs. init must run before any getString call, because lookups dereference the stored
 * Resources. setKhEnvSwitcher replaces the whole override object, and any key it lacks falls back
 * to the resources.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import android.content.res.Resources
import jp.co.seldalia.KamihimeBrowser.BuildConfig
import jp.co.seldalia.KamihimeBrowser.R
import org.json.JSONObject

object EnvConfig {
    private var res: Resources? = null
    private var khEnvSwitcher = JSONObject()

    public fun init(resources: Resources) {
        res = resources
    }

    public fun getAppVersionName(): String {
        return BuildConfig.VERSION_NAME
    }

    public fun getAppVersionCode(): Int {
        return BuildConfig.VERSION_CODE
    }

    /**
     * Only api_server_url and app_api_host can be overridden, through the switcher keys
     * "api_server_url" and "front_server_url".
     */
    fun getString(name: Int): String {
        return when (name) {
            R.string.api_server_url -> {
                return if (khEnvSwitcher.has("api_server_url")) {
                    khEnvSwitcher.getString("api_server_url")
                } else {
                    res!!.getString(name)
                }
            }
            R.string.app_api_host -> {
                return if (khEnvSwitcher.has("front_server_url")) {
                    khEnvSwitcher.getString("front_server_url")
                } else {
                    res!!.getString(name)
                }
            }
            else -> {
                res!!.getString(name)
            }
        }
    }

    fun setKhEnvSwitcher(config: JSONObject) {
        this.khEnvSwitcher = config
    }
}
