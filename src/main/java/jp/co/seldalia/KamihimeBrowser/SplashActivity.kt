/*
 * Shows a splash screen for 3.5 seconds, then checks the API server's /a_storage_field status on a
 * worker thread and opens WebviewActivity with a maintenance flag. When the
 * is_use_tell_me_domain_api resource is "true", TellMeDomain is consulted after the status check.
 * If it reports deprecated and the server is not in maintenance, an update dialog blocks the app.
 * If it reports review, EnvConfig's server URLs are swapped before the next screen opens.
 * EnvConfig must already be initialised, because every lookup here reads its stored resources.
 */
package jp.co.seldalia.KamihimeBrowser

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.github.kittinunf.fuel.httpGet
import io.repro.android.Repro
import jp.co.seldalia.KamihimeBrowser.utils.EnvConfig
import jp.co.seldalia.KamihimeBrowser.utils.TellMeDomain

class SplashActivity : AppCompatActivity() {
    /**
     * Delay in milliseconds before the check starts. The logo fade below ends at 2300 ms, so it
     * finishes before this delay runs out.
     */
    private val SPLASH_TIME_OUT = 3500L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        window.decorView.run {
            // Hides the navigation bar for the splash and lays the content out as if the bar were
            // absent.
            systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }


        val seldalia = findViewById<AppCompatImageView>(R.id.splash_seldalia)
        // With one target value, the alpha animates from whatever the layout sets up to 1,
        // starting 2000 ms after creation and lasting 300 ms.
        ObjectAnimator.ofFloat(seldalia, "alpha", 1f).apply {
            startDelay = 2000
            duration = 300
            start()
        }

        // join() waits for the status response, so the next screen is picked only once the
        // maintenance state is known. The requests run on their own thread, not the main thread,
        // and the screens are opened back on the main thread.
        Handler().postDelayed({ Thread {
            // The empty callback only lets join() return the finished Response. Any status other
            // than 405 or 503 counts as not in maintenance.
            val resp = (EnvConfig.getString(R.string.api_server_url)
                    + "/a_storage_field").httpGet()
                .header("aos" to "maintenance-platform")
                .response { _, _, _ -> }.join()

            //マイページにある/a_storage_field（api）のステータスが405か503ならメンテナンス中とみなす
            val isMaintenance = listOf(405, 503).contains(resp.statusCode)

            // The resource is compared as the literal text "true", so any other value skips
            // TellMeDomain entirely.
            if(EnvConfig.getString(R.string.is_use_tell_me_domain_api) == "true") {
                TellMeDomain.prepare()
                // Deprecation is enforced only outside maintenance. Returning here leaves the
                // splash showing the dialog, and WebviewActivity is never started.
                if (!isMaintenance && TellMeDomain.isDeprecated()) {
                    runOnUiThread { showDeprecated() }
                    return@Thread
                }

                // Replacing the switcher makes later getString calls for api_server_url and
                // app_api_host return this config's URLs, so it has to happen before
                // WebviewActivity starts.
                if (TellMeDomain.isReview()) {
                    EnvConfig.setKhEnvSwitcher(TellMeDomain.getSwitcherConfig())
                }
            }
            
            runOnUiThread {
                Repro.enableInAppMessagesOnForegroundTransition(this)
                val mainIntent = Intent(this, WebviewActivity::class.java)
                // The receiving activity must read the same "isInMaintenance" key.
                mainIntent.putExtra("isInMaintenance", isMaintenance)
                mainIntent.run {
                    startActivity(this)
                    // With zero animations the switch is instant, and finish() removes the splash
                    // from the back stack.
                    overridePendingTransition(0, 0)
                    finish()
                }
            }
        }.start() }, SPLASH_TIME_OUT)

    }

    /**
     * Shows an update dialog that cannot be cancelled. OK opens the store and then calls
     * showDeprecated again, so the dialog keeps coming back.
     */
    fun showDeprecated() {
        AlertDialog.Builder(this).run {
            setTitle("更新データがあります")
            setMessage("最新バージョンのアプリが公開されています。ストアから更新を行ってください。\n\n※更新バージョンの公開には時間がかかることがあります。更新バージョンが公開されていない場合、時間を空けて再度お試しください。")
            setPositiveButton("OK") { _, _ ->
                redirectPlayStorePage()
                showDeprecated()
            }

            setCancelable(false)
            show()
        }
    }

    /**
     * Opens the store listing for the app_bundle_in_play_store package, first with the market:
     * scheme, then with the web URL if no activity handles that scheme.
     */
    fun redirectPlayStorePage() {
        val pkgName = EnvConfig.getString(R.string.app_bundle_in_play_store)
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$pkgName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$pkgName")
                )
            )
        }
    }
}
