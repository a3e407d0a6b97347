/*
 * Shows the maintenance layout in immersive mode with the navigation bar hidden, and sends the
 * user to SplashActivity whenever this activity is restarted.
 */
package jp.co.seldalia.KamihimeBrowser

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

/**
 * メンテナンスページ表示クラス
 */
class MaintenanceActivity : AppCompatActivity() {
    companion object {
        /**
         * Nothing in this class reads or sets this flag.
         */
        var running = false
    }
    /**
     * 初期処理
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance)
        //ナビゲーションバーを隠す
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
    }
    /**
     * 戻らない対処
     */
    override fun onRestart() {
        // Returning from the background opens SplashActivity instead of showing this page again.
        val intent = Intent(this, SplashActivity::class.java)
        startActivity(intent)
        super.onRestart()
    }
}
