/*
 * Hosts a full-screen WebView page, keeps the screen on, re-hides the navigation bar, and moves
 * the content up when the soft keyboard covers the focused element. onCreate either starts
 * maintenance or calls initActivity. initActivity makes sure a device id exists, then loads the
 * page, or first runs dmmLoginProcess to store an access token in KHStorageManager. For keyboard
 * resizing, a global layout listener calls possiblyResizeChildOfContent; the first time, this goes
 * through loadWindowSize, which reads page sizes with chained JavaScript calls. The static flags
 * openDmmActivity and dmmMigrate link startActivityForResult, onPause and onActivityResult.
 */
package jp.co.seldalia.KamihimeBrowser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.galratix.android.sdk.olgid.DmmOlgId
import com.galratix.android.sdk.olgid.DmmOlgIdResult

import java.util.Date

import jp.co.seldalia.KamihimeBrowser.utils.AccessToken
import jp.co.seldalia.KamihimeBrowser.utils.DeviceIdFactory
import jp.co.seldalia.KamihimeBrowser.utils.EnvConfig
import jp.co.seldalia.KamihimeBrowser.utils.KHAndroidPostMessageMethod
import jp.co.seldalia.KamihimeBrowser.utils.KHStorageManager

import org.json.JSONObject

class WebviewActivity : AppCompatActivity() {

    /**
     * The flags are static, so every instance sees them. startActivityForResult sets
     * openDmmActivity, onActivityResult clears it, and onPause reads it. onActivityResult reads
     * dmmMigrate and resets it to false.
     */
    companion object {
        const val REQUEST_PERMISSION_REQUEST_CODE_READ_PHONE_STATE = 12345
        // アプリ内DMMアクセス起動REQUEST_CODE
        const val NEW_LOGIN_ACTIVITY_REQUEST_CODE = 54321
        // アプリ内DMMアクセストークン登録中
        var openDmmActivity = false
        // DMM連携中
        var dmmMigrate = false
    }

    /**
     * This is assigned once in onCreate. Most methods use it with !!, so they must run after
     * onCreate has found the view.
     */
    var webView : WebView? = null
        private set

    // 画面サイズをリサイズするかの変数
    private var usableHeightPrevious = 0
    /**
     * This is the first child of android.R.id.content, set in androidBug5497Workaround. Keyboard
     * handling changes only the topMargin of its layout params.
     */
    private var mChildOfContent: View? = null
    private var frameLayoutParams: FrameLayout.LayoutParams? = null
    /**
     * This becomes true only after all four page sizes below have been parsed. Until then,
     * possiblyResizeChildOfContent hands off to loadWindowSize.
     */
    private var isLoadWindowSize = false
    /**
     * All four values are CSS pixels read from the page: the screen height, the top of
     * under_frame, the top of wrapper, and the inner height of the game iframe.
     */
    private var screenHeight = 0F
    private var underFrameTop = 0F
    private var topFrameBottom = 0F
    private var gameInnerHeight = 0F

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before findViewById and before softwareKeyboardSlideListenerSet,
        // which looks up the content child and the WebView.
        setContentView(R.layout.activity_webview)

        // フルスクリーン
        // IMMERSIVE: バーを引き出すとバーが表示される
        // LAYOUT_HIDE_NAVIGATION: ナビゲーションバーの領域までレイアウトする
        // HIDE_NAVIGATION: navigation bar(ナビゲーションバー) 非表示
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        // ナビゲーションバーが表示されたら3秒後に再び非表示にする
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                // The listener fires every time the HIDE_NAVIGATION bit is cleared. Each such
                // event posts its own delayed task on the looper of the thread that runs the
                // listener.
                Handler().postDelayed(
                    {
                        window.decorView.systemUiVisibility =
                            (View.SYSTEM_UI_FLAG_IMMERSIVE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                    },
                    3000L
                )
            }
        }

        // ブラウザの初期化
        webView = findViewById(R.id.webView)

        // Debug JS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            EnvConfig.getString(R.string.developmentModeName) == "sandbox") {
            // Remote JavaScript debugging is enabled only in the sandbox configuration on API 19
            // or later.
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // スクリーンオフ防止
        idleTimerDisable(true)

        //ソフトウェアキーボードが表示されたときの実装
        softwareKeyboardSlideListenerSet()

        // アプリ初期化
        val isInMaintenance  = intent.getBooleanExtra("isInMaintenance", false)
        // The maintenance path skips initActivity, so no WebView settings are applied and no page
        // is loaded here.
        when {
            isInMaintenance -> KHAndroidPostMessageMethod.maintenanceStart(this)
            else ->  initActivity()
        }

    }

    // アプリがスリープしている間はPause状態になるのでその実装
    override fun onPause() {
        super.onPause()
        // While a login activity started through startActivityForResult is in front,
        // openDmmActivity is true and the WebView stays visible and running. Otherwise it is
        // hidden and its timers are paused. pauseTimers acts on all WebViews in the process.
        if (webView != null && !WebviewActivity.openDmmActivity) {
            webView?.visibility = View.INVISIBLE
            webView?.pauseTimers()
        }
    }
    // アプリが起き上がった時の実装
    override fun onResume() {
        // Visibility and timers are restored without checking openDmmActivity, which undoes either
        // case of onPause.
        super.onResume()
        if (webView != null) {
            webView?.visibility = View.VISIBLE
            webView?.resumeTimers()
        }
    }

     // ソフトウェアキーボードが表示されたときの実装
    private fun softwareKeyboardSlideListenerSet () {
        // This sets mChildOfContent, which the keyboard listener later dereferences with !!.
        androidBug5497Workaround(this)

        setKeyboardVisibilityListener(object : OnKeyboardVisibilityListener {
            override fun onVisibilityChanged(visible: Boolean, movableHeight: Int) {
                possiblyResizeChildOfContent(movableHeight)
            }
        })
    }

    /**
     * Set a listener for changes in keyboard visibility
     * @param listener keyboard visibility listener
     */
    private fun setKeyboardVisibilityListener(listener: OnKeyboardVisibilityListener) {
        // The listener is added to the WebView's view tree once and is never removed.
        val myActivityRootView = findViewById<View>(R.id.webView)!!
        myActivityRootView.viewTreeObserver
            .addOnGlobalLayoutListener(
                KeyboardVisibilityGlobalLayoutListener(myActivityRootView, listener)
            )
    }

    /*
     * Android Bug 5497 Workaround
     * Keeps the content root view and its layout params for resizing while the keyboard is shown
     */
    private fun androidBug5497Workaround(activity: Activity) {
        // The cast assumes android.R.id.content is a FrameLayout, so its child's params are
        // FrameLayout.LayoutParams. A different parent type makes the cast throw.
        mChildOfContent = (activity.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0)
        frameLayoutParams = (mChildOfContent!!.layoutParams as FrameLayout.LayoutParams)
    }

    /**
     * ウィンドウサイズを取得
     *
     * @param movableHeight　キーボードの高さ
     */
    private fun loadWindowSize(movableHeight: Int) {
        // evaluateJavascript returns JSON text, so a value such as "\"120px\"" has its quotes and
        // px removed, becoming 120.0. The calls are nested so each read runs after the previous
        // one. Any null, "null" or "undefined" stops the chain and leaves isLoadWindowSize false,
        // so the next layout event tries again. Text that still isn't numeric after stripping
        // makes toFloat throw NumberFormatException.
        if (isLoadWindowSize) { return }
         this@WebviewActivity.webView?.post {
            //スマホ画面高
            this@WebviewActivity.webView?.evaluateJavascript("screen.height") { height ->
                if (height == null || height == "null" || height == "undefined") { return@evaluateJavascript }
                this.screenHeight = height.replace("[\"px]".toRegex(), "").toFloat()
                //カミズラーの下部選択ボタン高
                this@WebviewActivity.webView?.evaluateJavascript("document.getElementById('under_frame').style.top") { top ->
                    if (top == null || top == "null" || top == "undefined") { return@evaluateJavascript }
                    this@WebviewActivity.underFrameTop = top.replace("[\"px]".toRegex(), "").toFloat()
                    //カミズラーのヘッダー高
                    this@WebviewActivity.webView?.evaluateJavascript("document.getElementById('wrapper').style.top") { bottom ->
                        if (bottom == null || bottom == "null" || bottom == "undefined") { return@evaluateJavascript }
                        this@WebviewActivity.topFrameBottom = bottom.replace("[\"px]".toRegex(), "").toFloat()
                        //ゲーム内画面高
                        this@WebviewActivity.webView?.evaluateJavascript("document.getElementById('game').contentWindow.innerHeight") { innerHeight ->
                            if (innerHeight == null || innerHeight == "null" || innerHeight == "undefined" || innerHeight == "0" || innerHeight == "0px") { return@evaluateJavascript }
                            this@WebviewActivity.gameInnerHeight = innerHeight.replace("[\"px]".toRegex(), "").toFloat()
                            this@WebviewActivity.isLoadWindowSize = true
                            // With the flag now set, this call gets past the guard and computes
                            // the margin.
                            this.possiblyResizeChildOfContent(movableHeight)
                        }
                    }
                }
            }
        }
    }

    /**
     * Called whenever the WebView's visibility changes
     * Shrink or expand if the keyboard is shown or hidden
     *
     * @param movableHeight　キーボードの高さ
     */
    private fun possiblyResizeChildOfContent(movableHeight: Int) {
        // The first call never resizes. It only starts loading the sizes, and the resize happens
        // from the callback at the end of that chain.
        if (!isLoadWindowSize) {
            loadWindowSize(movableHeight)
            return
        }
        // A repeated movableHeight is ignored. usableHeightPrevious is updated right after
        // posting, before the JavaScript result arrives.
        if (movableHeight != usableHeightPrevious) {
            this@WebviewActivity.webView?.post {
                // 選択中項目の高さ取得
                this@WebviewActivity.webView?.evaluateJavascript("document.getElementById('game').contentWindow.document.activeElement.getBoundingClientRect().bottom") { wrapperTop ->
                    if(wrapperTop == null || wrapperTop == "null" || wrapperTop == "undefined" ) return@evaluateJavascript

                    val wrapperBottom = wrapperTop.replace("[\"px]".toRegex(), "").toFloat()
                    val displayMetrics = DisplayMetrics()
                    windowManager.defaultDisplay.getRealMetrics(displayMetrics)
                    // heightPixels / screenHeight converts CSS pixels to physical pixels. The
                    // result is the header bottom plus the part of the band between header and
                    // under_frame given by the element's bottom over the game height. Example:
                    // 2000/800 gives 2.5, so header 40 becomes 100 and under_frame 760 becomes
                    // 1900. The band is 1800, and an element bottom of 360 out of 720 gives 900,
                    // for a total of 1000.
                    val selectActiveHeight =
                        (displayMetrics.heightPixels / screenHeight * this.topFrameBottom) +
                                ((displayMetrics.heightPixels / screenHeight * underFrameTop) -
                                    (displayMetrics.heightPixels / screenHeight * this.topFrameBottom)) / this.gameInnerHeight * wrapperBottom

                    val usableHeightNow = this.mChildOfContent!!.rootView.height

                    // Continuing the example with movableHeight 1200: 2000 - 1000 - 1200 = -200,
                    // so the content shifts up 200 px. With 800 the result is +200, which clamps
                    // to margin 0.
                    val topMarginHeight = displayMetrics.heightPixels - selectActiveHeight - movableHeight
                    if (this.frameLayoutParams != null) {
                        // Webviewリサイズ
                        if (movableHeight > (usableHeightNow / 4)) {
                            // keyboard probably just became visible
                            frameLayoutParams!!.topMargin =
                                when {
                                    topMarginHeight > 0 -> 0
                                    else -> topMarginHeight.toInt()
                                }
                        } else {
                            // keyboard hidden
                            frameLayoutParams!!.topMargin = 0
                        }
                    }
                    // This runs even when frameLayoutParams is null, so the !! on mChildOfContent
                    // still needs androidBug5497Workaround to have run.
                    this.mChildOfContent!!.requestLayout()
                }
            }
            usableHeightPrevious = movableHeight
        }
    }

    /**
     * initActivity is also called again after a successful migration.
     */
    private fun initActivity() {
        MaintenanceActivity.running = false

        // A device id is generated once and persisted, so later token and migration URLs can
        // include it.
        if (KHStorageManager.readDeviceId(this) == null) {
            val deviceId = DeviceIdFactory().makeDeviceId(this)
            KHStorageManager.updateDeviceId(this, deviceId)
        }
        val isDmmLogin = KHStorageManager.readDmmLogin(this)
        // When login(this) returns true, neither branch matches and no page is loaded from this
        // method.
        when {
            !isDmmLogin -> {
                DmmOlgId.getInstance().logout()
                initWebView()
                }
            isDmmLogin && !DmmOlgId.getInstance().login(this) -> {
                this.dmmLoginProcess( { dmmOlgId, dmmOlgIdResult, now ->
                    val response = dmmOlgIdResult!!.callbackResponseBody as String
                    val responseBody = JSONObject(response)

                    val accessToken = responseBody.getString("access_token")
                    val kid = responseBody.getInt("kid")
                    val macKey = responseBody.getString("mac_key")
                    val expiresIn = responseBody.getInt("expires_in")
                    val at: AccessToken = AccessToken.makeDmmAccessToken(
                            accessToken,
                            kid,
                            macKey,
                            expiresIn,
                            now
                            )
                    // The token is stored before initWebView, so makeWebViewClient sees it as
                    // non-null.
                    KHStorageManager.accessToken = at
                    initWebView()
                }, getRegisterAccessTokenUrl())
            }
        }
    }
    // アプリを起動した時のブラウザの初期化処理
    fun initWebView() {
        this.webView!!.settings.javaScriptEnabled = true
        this.webView!!.settings.setSupportZoom(false)
        this.webView!!.settings.loadWithOverviewMode = true
        this.webView!!.settings.useWideViewPort = true
        this.webView!!.settings.domStorageEnabled = true
        // The prefix is joined with no separator, for example "KAMIHIME-BROWSER" + "Mozilla/5.0
        // ..." becomes "KAMIHIME-BROWSERMozilla/5.0 ...".
        // initActivity runs this again after a migration; the prefix is added only once.
        if (!this.webView!!.settings.userAgentString.startsWith("KAMIHIME-BROWSER"))
            this.webView!!.settings.userAgentString = "KAMIHIME-BROWSER" + this.webView!!.settings.userAgentString

        this.webView!!.webChromeClient = WebChromeClient()

        this.webView!!.webViewClient = makeWebViewClient()

        val apiServerUrl = EnvConfig.getString(R.string.api_server_url)
        val productPrefix = EnvConfig.getString(R.string.product_prefix)
        // The payment helper is reached through the interface object that the page sees as
        // window.KHAndroidPostMessageMethod. It is added before loadUrl so it exists when the page
        // loads.
        val payment = KHPayment(this, this.webView!!, apiServerUrl, productPrefix)
        this.webView!!.addJavascriptInterface(
                KHAndroidPostMessageMethod(this, payment),"KHAndroidPostMessageMethod")

        val topPageUrl = EnvConfig.getString(R.string.app_api_host)
        val nativeTop = "/front/cocos2d-proj/components-sp/nativetop/index.html"
        // The host and path are joined with no separator.
        this.webView!!.loadUrl(topPageUrl + nativeTop)
    }
    // khinfo:... を http:... に、khinfos:... を https:... に置き換えて外部ブラウザで開く
    private fun openURL(webView: WebView?, url: String?): Boolean =
        if (webView == null || url == null) false
        else {
            // Only the scheme prefix changes; the rest of the URL is kept. Returning true stops
            // the WebView from loading it, while false lets other URLs load normally.
            // startActivity throws ActivityNotFoundException if no app handles ACTION_VIEW.
            val broweseUrl = when {
                url.startsWith("khinfo:") -> url.replace(Regex("^khinfo:"), "http:")
                url.startsWith("khinfos:") -> url.replace(Regex("^khinfos:"), "https:")
                else -> null
            }
            if (broweseUrl != null) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(broweseUrl))
                this.startActivity(intent)
                true
            }
            else false
        }

    /**
     * The branch depends on the token at the moment initWebView runs. Both branches send URL
     * handling to openURL.
     */
    private fun makeWebViewClient(): WebViewClient = when (KHStorageManager.accessToken) {
        // 初期設定(ログアウト時)
        null -> object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return this@WebviewActivity.openURL(view, url)
            }
        }
        else -> object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return this@WebviewActivity.openURL(view, url)
            }
        }
    }
    /**
     * FLAG_KEEP_SCREEN_ON works only while this window is visible. Passing false clears the flag.
     */
    fun idleTimerDisable(isDisable: Boolean) {
        when {
            isDisable -> this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else -> this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    /// Back Key
    override fun onBackPressed() {}
    @Suppress("DEPRECATION")
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        // The DMM login request code is renamed to NEW_LOGIN_ACTIVITY_REQUEST_CODE, and
        // openDmmActivity is set so onPause keeps the WebView alive. All other codes pass through
        // unchanged.
        val newCode = when (requestCode) {
            // DMMのログイン画面起動時
            DmmOlgId.REQUEST_LOGIN_OR_REGISTER_USER_ACTIVITY -> {
                WebviewActivity.openDmmActivity = true
                WebviewActivity.NEW_LOGIN_ACTIVITY_REQUEST_CODE
            }
            else -> requestCode
        }
        super.startActivityForResult(intent, newCode, null)
    }
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int,resultCode: Int, data: Intent?) {
        // Four cases: OK without migration sends the login response. CANCELED without migration
        // reports logging_in false. CANCELED during migration resets the flag and sends
        // dmmMigrate. OK during migration resets the flag and re-runs initActivity once the login
        // finishes. Any other result code only clears openDmmActivity.
        if (requestCode == WebviewActivity.NEW_LOGIN_ACTIVITY_REQUEST_CODE) {
            WebviewActivity.openDmmActivity = false
            if (resultCode == RESULT_OK && !WebviewActivity.dmmMigrate) {
                this.returnDmmLoginResponse()
            }
            if (resultCode == RESULT_CANCELED && !WebviewActivity.dmmMigrate) {
                // The text is passed on as written, including the leading and trailing newlines
                // and spaces.
                val loginStatus = "\n                    \"[\\\"requestDMMLogin\\\",\n                      {\\\"logging_in\\\" : false}]\"\n                "
                KHAndroidPostMessageMethod.sendPostMessage(loginStatus, this.webView!!)
            } else if(resultCode == RESULT_CANCELED && WebviewActivity.dmmMigrate) {
                WebviewActivity.dmmMigrate = false
                val migrationStatus =
                    "\n                    \"[\\\"dmmMigrate\\\"]\"\n                "
                KHAndroidPostMessageMethod.sendPostMessage(migrationStatus, this.webView!!)
            }
            if (resultCode == RESULT_OK && WebviewActivity.dmmMigrate) {
                WebviewActivity.dmmMigrate = false
                this@WebviewActivity.dmmLoginProcess( { dmmOlgId, dmmOlgIdResult, now ->
                    KHStorageManager.updateDmmLoginRecode(this)
                    this.initActivity()
                }, getMigrateDmmUrl())
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    private fun returnDmmLoginResponse() {
        this.dmmLoginProcess({ dmmOlgId, dmmOlgIdResult, now -> 
            val response = dmmOlgIdResult!!.callbackResponseBody as String
            val responseBody = JSONObject(response)

            val accessToken = responseBody.getString("access_token")
            val kid = responseBody.getInt("kid")
            val macKey = responseBody.getString("mac_key")
            val expiresIn = responseBody.getInt("expires_in")

            val at = AccessToken.makeDmmAccessToken(accessToken, kid, macKey, expiresIn , now)
            KHStorageManager.accessToken = at
            // Removing CR/LF below turns this into one line wrapped in single quotes, such as
            // '["requestDMMLogin",{"logging_in":true,"kid":3,...}]'. authorized_at is the seconds
            // value from dmmLoginProcess.
            val responseScrip = """
                |{"logging_in":true,
                |"kid":$kid,
                |"access_token":"$accessToken",
                |"mac_key":"$macKey",
                |"expires_in":$expiresIn,
                |"authorized_at":$now,
                |"token_type":"mac"}
            """.trimMargin()
            val token = """'["requestDMMLogin",${responseScrip.replace("[\r\n]".toRegex(), "")}]'""".trimMargin()
            KHAndroidPostMessageMethod.sendPostMessage(token.replace("[\r\n]".toRegex(), ""), this.webView!!)

            // The login flags are written only after the page has been sent the token.
            KHStorageManager.isLogin = true
            KHStorageManager.updateLoginRecode(this)
            KHStorageManager.updateDmmLoginRecode(this)
        }, getRegisterAccessTokenUrl())
    }

    fun dmmLoginProcess(
        requestSuccessCallback: (
            dmmOlgId: DmmOlgId?,
            dmmOlgIdResult: DmmOlgIdResult?,
            authorization_at: Long
        ) -> Unit,
        callbackUrl: String
    ) {
        // Integer division gives epoch seconds, so 12,345 ms becomes 12. This single value is
        // passed to the callback as authorization_at.
        val now = Date().time / 1000
        // The callbacks are built inside out, each holding the next. Only configure is called
        // here, so every later step goes through these objects and ends in requestSuccessCallback.
        val onGetOlgIdCallback = DmmLoginGetOlgIdCallback(requestSuccessCallback, now, this, this)
        val onAccessTokenCallback = DmmLoginAccessTokenCallback(onGetOlgIdCallback, callbackUrl, this)
        val dmmConfigureCallbackAdapter = DmmLoginConfigureCallback(onAccessTokenCallback, this)

        DmmOlgId.getInstance().configure(dmmConfigureCallbackAdapter)
    }

    fun getRegisterAccessTokenUrl(): String {
        val baseUrl = EnvConfig.getString(R.string.api_server_url)
        // The uuid comes from storage. initActivity creates it first, so on that path it is
        // present when this URL is built.
        return baseUrl + "/auth/tokens" + "?device_type=android&uuid=" + KHStorageManager.readDeviceId(applicationContext)
    }
    private fun getMigrateDmmUrl(): String {
        val baseUrl = EnvConfig.getString(R.string.api_server_url)
        // This takes the same base URL and uuid as getRegisterAccessTokenUrl, but points at the
        // guest path used for migration.
        return baseUrl + "/auth/guests/me"+ "?uuid=" + KHStorageManager.readDeviceId(applicationContext)

    }
}
