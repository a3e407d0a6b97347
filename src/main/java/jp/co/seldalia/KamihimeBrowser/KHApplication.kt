/*
 * Sets up the app when it starts: it loads environment-specific settings first, then starts error
 * reporting, the authentication SDK, AppsFlyer and Repro, in that order. The getter overrides
 * supply the authentication SDK's settings, and most of them read string resources through
 * EnvConfig. In onCreate, Kotlin property syntax turns those getters into the arguments of
 * initializeSDK, so every one of them depends on EnvConfig.init having run. Boolean settings are
 * turned into strings before they are passed.
 */
package jp.co.seldalia.KamihimeBrowser

import com.appsflyer.AppsFlyerLib
import com.galratix.android.sdk.olgid.DmmOlgId
import com.galratix.android.sdk.olgid.DmmOlgIdApplication
import io.repro.android.Repro
import io.sentry.android.core.SentryAndroid
import jp.co.seldalia.KamihimeBrowser.utils.EnvConfig

/**
 * 神姫ブラウザ用Applicationクラス。
 */
class KHApplication : DmmOlgIdApplication() {
    /**
     * applicationID, consumerKey and the other bare names in this method are the get…()/is…()
     * overrides below, so changing a getter changes what initializeSDK receives.
     */
    override fun onCreate() {
        // 環境別設定ファイルの初期化処理です。この処理は最初に実行してください
        EnvConfig.init(resources)

        // Sentryの初期化処理
        SentryAndroid.init(this) { options ->
            options.dsn = EnvConfig.getString(R.string.sentry_dsn)
            options.environment = EnvConfig.getString(R.string.environment_name)
        }

        // DMM Authenticationの初期化処理
        DmmOlgId.initializeSDK(
            this,
            applicationID,
            consumerKey,
            consumerSecret,
            clientID,
            clientSecret,
            secretKey,
            connectionTimeout,
            readTimeout,
            isSnsLink.toString(),
            isRegistrationLink.toString(),
            developmentMode,
            buildEnvironment,
            isEmulator.toString(),
            oauthSignaturePublicKey
        )

        // AppsFlyerのセットアップ
        AppsFlyerLib.getInstance().init(
            EnvConfig.getString(R.string.appFlyerDevKey),
            null,
            this
        )
        // init only records the dev key (the conversion listener is null); start is the call that
        // begins tracking, so it must come after init.
        AppsFlyerLib.getInstance().start(this)


        // Repro SDKの初期化
        Repro.disableInAppMessagesOnForegroundTransition()
        Repro.setup(this, EnvConfig.getString(R.string.reproToken))
        Repro.enablePushNotification()
    }

    override fun getApplicationID(): String {
        return EnvConfig.getString(R.string.appid)
    }

    override fun getConsumerKey(): String {
        return EnvConfig.getString(R.string.consumerKey)
    }

    override fun getConsumerSecret(): String {
        return EnvConfig.getString(R.string.consumerSecret)
    }

    override fun getClientID(): String {
        return EnvConfig.getString(R.string.dmm_app_client_id)
    }

    override fun getClientSecret(): String {
        return EnvConfig.getString(R.string.dmm_app_client_secret)
    }

    override fun getRedirectURL(): String {
        return EnvConfig.getString(R.string.authRedirectURL)
    }

    override fun getConnectionTimeout(): String {
        // Returned as a string because initializeSDK takes its timeout arguments as strings.
        return "10000"
    }

    override fun getReadTimeout(): String {
        return "10000"
    }

    override fun getDevelopmentMode(): String? {
        // An empty resource becomes null, so the SDK gets null, not "", when no development mode
        // is set.
        if (EnvConfig.getString(R.string.developmentModeName).isNotEmpty()) {
            return EnvConfig.getString(R.string.developmentModeName)
        }
        return null
    }

    override fun isUseConfigurationXML(): Boolean {
        return false
    }

    override fun isEmulator(): Boolean {
        // Returns true on every device, so initializeSDK always receives "true".
        return true
    }

    override fun getConfigurationXMLResourceID(): Int {
        return 1
    }

    override fun getOauthSignaturePublicKey(): String {
        return EnvConfig.getString(R.string.oauthSignaturePublicKey)
    }

    override fun getSecretKey(): String {
        return EnvConfig.getString(R.string.dmm_app_secret_key)
    }
}
