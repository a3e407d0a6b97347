package com.galratix.android.lib.auth.view

import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import com.galratix.android.lib.auth.AuthenticationType
import com.galratix.android.lib.auth.Config
import com.galratix.android.lib.auth.CustomTabsResolver
import com.galratix.android.lib.auth.isNightMode
import com.galratix.android.lib.auth.ServiceLocator
import com.galratix.android.lib.auth.listener.AuthWebViewListener
import com.galratix.android.lib.auth.listener.TokenEventListener
import com.galratix.android.lib.auth.service.ConfigService

internal class AuthWebViewClient(
    /**
     * Context instance that is passed-in when this class instance is created.
     */
  private val context: Context,
    /**
     * Config class that is passed-in when this class instance is created.
     */
  private val config: Config,
    /**
     * AuthWebViewListener instance that is passed-in when this class instance is created.
     */
  private val webViewListener: AuthWebViewListener? = null
) : WebViewClient() {

  // Error Handling Flag
  private var errorFlag = false

  // Prevent multiple token issuance
  private var hasSent = false

  /**
   * Called before a URL is loaded in the WebView (String overload).
   * @param view View イベントに関連付けられた WebView
   * @param url String ロードを行う URL
   * @return boolean Handle URL
   */
  override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
    // A null URL throws instead of deferring to the default handling, so callers get an exception
    // rather than a silent load.
    if (url == null)
      throw IllegalStateException("Can not Handle URL because URL is Null")

    val result = handleUrl(view, url)

    // Returning false lets the WebView load the URL itself; true means handleUrl already dealt
    // with it.
    return if (!result) super.shouldOverrideUrlLoading(view, url) else result
  }

  /**
   * Called before a URL is loaded in the WebView (WebResourceRequest overload).
   *
   * @param view イベントに関連付けられた WebView
   * @param request ロードを行う URL
   * @return boolean Handle URL
   */
  override fun shouldOverrideUrlLoading(
    view: WebView?,
    request: WebResourceRequest?
  ): Boolean {

    // A null request gives the string "null" rather than throwing, so it still goes through the
    // pattern checks.
    val result = handleUrl(view, request?.url.toString())

    return if (!result) super.shouldOverrideUrlLoading(view, request) else result
  }

  /**
   * Called when unable to load content *** ONLY FOR OS 6.0 AND ABOVE.
   */
  @TargetApi(Build.VERSION_CODES.M)
  override fun onReceivedError(
    view: WebView?,
    request: WebResourceRequest?,
    error: WebResourceError?
  ) {
    super.onReceivedError(view, request, error)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null && request != null && request.isForMainFrame) {
      this.hideErrorPage(
        view,
        error.errorCode,
        error.description.toString(),
        request.url.toString()
      )
    }
  }

  /**
   * Called when unable to load content *** ONLY FOR OS BELOW 6.0.
   */
  override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
    super.onReceivedError(view, errorCode, description, failingUrl)

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && description != null && failingUrl != null) {
      this.hideErrorPage(view, errorCode, description, failingUrl)
    }
  }

  /**
   * Notify the host application that an SSL error occurred while loading a resource.
   */
  override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
    // Every SSL error cancels the load; no path here lets it proceed.
    handler?.cancel()
  }

  /**
   * Notify the host application that a page has started loading.
   */
  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    super.onPageStarted(view, url, favicon)

    // errorFlag is cleared when the failed page finishes, so a load error suppresses only the
    // callbacks of its own load.
    if (!errorFlag)
      webViewListener?.onWebViewLoadStart(url)
  }

  /**
   * Notify the host application that a page has finished loading.
   */
  override fun onPageFinished(view: WebView?, url: String?) {
    super.onPageFinished(view, url)

    if (!errorFlag) {
      webViewListener?.onWebViewLoadSuccess(url)
      ServiceLocator.provideCookieService(context).showLog()
    }
    errorFlag = false
  }

  /**
   * Checks and Handles Url
   * @return Url can be handled
   */
  private fun handleUrl(view: WebView?, url: String): Boolean {
    val redirectUri = ConfigService.config.redirectUri

    // Only AuthWebView is handled; other views get false and load normally.
    return if (view !is AuthWebView) {
      Log.d(LOG_TAG, "No AuthWebView")
      false
    } else {

      // A blank URL is consumed: the method returns true and nothing loads.
      if (url.isBlank()) {
        Log.d(LOG_TAG, "Url is Blank")
      } else {
        // The first matching branch wins, so the login and register patterns are checked before
        // the redirect URI test.
        when {
          MailTo.isMailTo(url) -> {
            Log.d(LOG_TAG, "URL is Mail")
            val mailAccess = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            try {
              context.startActivity(mailAccess)
            } catch (activityNotFoundException: ActivityNotFoundException) {
            }
          }
          Regex(LOGIN_URL_PATTERN).matches(url) -> {
            Log.d(LOG_TAG, "URL is Login")
            // Returns false when the view already shows this type, so the WebView keeps loading
            // the page in place.
            return handleLoginRegisterUrl(view, AuthenticationType.LOGIN)
          }
          Regex(REGISTER_URL_PATTERN).matches(url) -> {
            Log.d(LOG_TAG, "URL is Register")
            // If the URL does not contain "client_id", use an external browser.
            if (!url.contains("client_id")) {
              context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
              return true
            }

            return handleLoginRegisterUrl(view, AuthenticationType.REGISTER)
          }
          Regex(SNS_REDIRECT_PATTERN).matches(url) -> {
            Log.d(LOG_TAG, "URL is SocialRedirect")
            // If a callback of SNS authentication is received,
            // it continues working internally with Custom Tabs...
            // If no Custom Tabs browser is found, continues working with an external browser.
            // If no external browser can handle it either, the URL is ignored.
            CustomTabsResolver.findSupportedCustomTabsBrowser(context.packageManager)?.let {
              val builder = CustomTabsIntent.Builder().also { tabsBuilder ->
                when (context.isNightMode()) {
                  true -> config.colorStyle?.night?.let { color -> tabsBuilder.setToolbarColor(color) }
                  false -> config.colorStyle?.day?.let { color -> tabsBuilder.setToolbarColor(color) }
                }
              }
              val custom = builder.build().apply {
                intent.data = Uri.parse(url)
                // Pins the intent to the resolved browser's package so another app cannot take it.
                intent.setPackage(it.activityInfo.packageName)
              }
              custom.launchUrl(context, Uri.parse(url))
              return true
            }

            // NO_HISTORY keeps the browser activity off the back stack; if nothing can open the
            // URL, the error is dropped and the URL still counts as handled.
            try {
              context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).also {
                it.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
              })
            } catch (activityNotFoundException: ActivityNotFoundException) {
            }
          }
          Regex(SNS_LINK_LIST_PATTERN).matches(url) -> {
            Log.d(LOG_TAG, "URL is SocialLink.")
            val link = Uri.parse(url)
            context.startActivity(Intent(Intent.ACTION_VIEW, link))
          }
          url.startsWith(redirectUri) -> {
            Log.d(LOG_TAG, "URL is Login Success")
            val code = getAuthCodeFromURL(url)

            // if can't get authorization code, gives out error messages.
            if (code == null) {
              Log.d(LOG_TAG, "認可コードの取得に失敗しました")
              return true
            } else if (this.hasSent) {
              return true
            } else {
              this.hasSent = true
            }

            val tokenService = ServiceLocator.provideTokenService(this.context)
            // The listener must implement TokenEventListener or be null; any other listener makes
            // this cast throw.
            tokenService.issueAccessToken(code, this.webViewListener as TokenEventListener?)
          }
          else -> {
            Log.d(LOG_TAG, "Do no process")
            return false
          }
        }
      }
      // Every branch that reaches here consumes the URL.
      true
    }
  }

  /**
   * Hide Loading and error page.
   */
  private fun hideErrorPage(view: WebView?, errorCode: Int, description: String, failingUrl: String) {
    // Set before the listener call, so the callbacks that follow are suppressed until the failed
    // page finishes.
    this.errorFlag = true
    val redirectUri = ConfigService.config.redirectUri
    if (failingUrl.startsWith(redirectUri) && view != null) {
      view.loadUrl("")
    }

    this.webViewListener?.onWebViewLoadFail(errorCode, description, failingUrl)
  }

  /**
   * Clear WebView when URL is Login/Register and Pass flag to Webview
   */
  private fun handleLoginRegisterUrl(view: AuthWebView, urlViewType: AuthenticationType): Boolean {

    // Same type means no reload, which avoids looping on the page this view itself loads.
    if (view.viewType == urlViewType) {
      return false
    }
    // Clearing history and cache first keeps back navigation and cached pages from returning to
    // the previous flow.
    view.stopLoading()
    view.clearHistory()
    view.clearCache(true)

    when (urlViewType) {
      AuthenticationType.LOGIN -> {
        view.loadLogin(view.isGeneral)
      }
      AuthenticationType.REGISTER -> {
        view.loadRegister(view.isGeneral)
      }
      else -> {
      }
    }
    return true
  }

  /**
   * Gets the authorization code from received URL.
   */
  private fun getAuthCodeFromURL(url: String): String? {
    val uriParam: Uri = Uri.parse(url)
    // Returns null when the "code" parameter is absent; with repeated keys the first value is
    // used.
    return uriParam.getQueryParameter(AUTH_CODE_KEY)
  }

  companion object {
    private val LOG_TAG = AuthWebViewClient::class.java.simpleName

    private const val AUTH_CODE_KEY = "code"
    /**
     * matches() needs the whole URL to match. The host may carry repeated "dev-" or "stg-"
     * prefixes, and the path ends there or continues with "?..." or "=/...".
     */
    private const val LOGIN_URL_PATTERN = "^(https?)://(dev-|stg-)*accounts\\.dmm\\.(com|co\\.jp)/app/service/login/password(=/.*|\\?.*|$)$"
    private const val REGISTER_URL_PATTERN = "^(https?)://(dev-|stg-)*accounts\\.dmm\\.(com|co\\.jp)/app/welcome/signup/email(=/.*|\\?.*|$)$"
    /**
     * Any number of trailing slashes is accepted, but no query string.
     */
    private const val SNS_LINK_LIST_PATTERN = "^(https?)://.+\\.dmm\\.(com|co\\.jp)/my/-/social-login/link-list/*\$"
    private const val SNS_REDIRECT_PATTERN = "^(https?)://.+\\.dmm\\.(com|co\\.jp)/service/login/oauth/app-redirect.*$"
  }
}
