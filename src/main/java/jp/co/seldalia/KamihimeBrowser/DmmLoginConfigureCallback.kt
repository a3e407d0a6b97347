package jp.co.seldalia.KamihimeBrowser

import com.galratix.android.sdk.olgid.DmmConfigureCallback
import com.galratix.android.sdk.olgid.DmmGetOlgIdProgress
import com.galratix.android.sdk.olgid.DmmOlgId
import com.galratix.android.sdk.olgid.DmmOlgIdResult

// DMM ログイン成功時アクセストークンを発行するコールバック
internal class DmmLoginConfigureCallback(
    private val accessTokenCallback: DmmLoginAccessTokenCallback,
    private val activity: WebviewActivity
): DmmConfigureCallback {

    // 設定成功時
    override fun onSuccess(dmmId: DmmOlgId?, olgIdResult: DmmOlgIdResult?) {
        // アクセストークンの発行を行う
        DmmOlgId.getInstance().publishInternalSession(accessTokenCallback)
    }

    // キャンセル時
    override fun onCancel(dmmId: DmmOlgId?) {
        // 表示を戻す
        activity.initWebView()
    }

    // 設定失敗時
    override fun onFailure(dmmId: DmmOlgId?, progress: DmmGetOlgIdProgress?, result: DmmOlgIdResult?) {
        // 表示を戻す
        activity.initWebView()
    }
}
