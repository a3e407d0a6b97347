/*
 * Reacts to the outcome of the access-token step. On success it asks the DmmOlgId singleton for
 * getOlgId, passing along the stored callback and callback URL. On failure or API error it resets
 * the activity's web view.
 */
package jp.co.seldalia.KamihimeBrowser

import com.galratix.android.sdk.olgid.DmmOlgId
import com.galratix.android.sdk.olgid.DmmOlgIdAccessTokenCallback

// DMM ログインアクセストークン保持後に実行される処理
internal class DmmLoginAccessTokenCallback(
    private val getOlgIdCallback: DmmLoginGetOlgIdCallback,
    private val callbackUrl: String,
    private val activity: WebviewActivity
): DmmOlgIdAccessTokenCallback {

    // ログイン情報保持成功時
    override fun onSuccess(dmmId: DmmOlgId?, kind: DmmOlgIdAccessTokenCallback.Kind?) {
        // ログイン情報取得処理
        DmmOlgId.getInstance().getOlgId(getOlgIdCallback, callbackUrl)
    }

    // ログイン情報保持失敗時
    override fun onFailure(
            dmmId: DmmOlgId?, kind: DmmOlgIdAccessTokenCallback.Kind?, errorKind: DmmOlgIdAccessTokenCallback.ErrorKind?) {
        // Only an expired token also triggers a logout before the reset. Other error kinds,
        // including null, just reset the view.
        if(errorKind == DmmOlgIdAccessTokenCallback.ErrorKind.ACCESS_TOKEN_EXPIRED){
            // ログアウト処理
            DmmOlgId.getInstance().logout()
        }
        // 表示を戻す
        activity.initWebView()
    }

    // APIエラー時
    override fun onApiFailure(
            dmmId: DmmOlgId?, kind: DmmOlgIdAccessTokenCallback.Kind?, apiErrorCode: String?, apiErrorMessage: String?) {
        // 表示を戻す
        activity.initWebView()
    }
}
