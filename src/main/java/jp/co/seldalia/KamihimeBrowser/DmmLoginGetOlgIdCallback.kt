/*
 * Handles the result of getOlgId. On success the SDK result goes to a supplied function; a
 * maintenance status hands over to the maintenance flow. Any other failure shows an error dialog
 * and resets the web view, and cancelling only resets it.
 */
package jp.co.seldalia.KamihimeBrowser

import android.app.AlertDialog
import android.content.DialogInterface
import com.galratix.android.sdk.olgid.DmmGetOlgIdCallback
import com.galratix.android.sdk.olgid.DmmGetOlgIdProgress
import com.galratix.android.sdk.olgid.DmmOlgId
import com.galratix.android.sdk.olgid.DmmOlgIdResult
import jp.co.seldalia.KamihimeBrowser.utils.KHAndroidPostMessageMethod

/**
 * activity is used for the maintenance handover and the dialog, webviewActivity for resetting the
 * web view.
 */
internal class DmmLoginGetOlgIdCallback(
        private val requestSuccessCallback:(dmmOlgId: DmmOlgId?, olgIdResult: DmmOlgIdResult?, authorizedAt: Long) -> Unit,
        private val authorizedAt: Long,
        private val activity: WebviewActivity,
        private val webviewActivity: WebviewActivity
): DmmGetOlgIdCallback {

    // ログイン情報取得成功時
    override fun onSuccess(dmmId: DmmOlgId?, olgIdResult: DmmOlgIdResult?) {
        // Passes the authorizedAt captured at construction, not a fresh timestamp.
        requestSuccessCallback(dmmId, olgIdResult, authorizedAt)
    }

    // ログイン情報取得失敗時
    override fun onFailure(dmmId: DmmOlgId?, progress: DmmGetOlgIdProgress?, result: DmmOlgIdResult?) {

        // メンテナンス時
        if(arrayOf(405, 503).contains(result!!.callbackStatusCode)){
            // A callback status code of 405 or 503 counts as maintenance. result is asserted
            // non-null before this check, so a null result throws.
            KHAndroidPostMessageMethod.maintenanceStart(activity)
            // Returns without resetting the web view, unlike the failure and cancel paths.
            return
        }else{
            // ログイン失敗
            AlertDialog.Builder(activity)
                    .setTitle("ログイン失敗")
                    .setMessage("ログインに失敗しました")
                    .setPositiveButton("OK", DialogInterface.OnClickListener { _, _ ->
                    })
                    .show()
            // 表示を戻す
            webviewActivity.initWebView()
        }


    }

    // ログイン情報取得キャンセル時
    override fun onCancel(dmmId: DmmOlgId?) {
        // 表示を戻す
        webviewActivity.initWebView()
    }
}
