/*
 * Checks purchasing where no billing service exists. The web page's three payment bridge commands
 * each log only the setup error and leave the page alone. The stored purchases keep one entry per
 * order id through a restart. Each call of the older billing helper ends in its native
 * purchase-failed handler.
 */
package jp.co.seldalia.KamihimeBrowser

import com.briletra.bridge.Bridge
import com.briletra.kamihime.AppActivity
import jp.co.seldalia.KamihimeBrowser.utils.KHStorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** Google Play's billing service is on no machine here: every connection ends in the library's setup error. */
class PaymentTest : AppTest() {
    @Test
    fun paymentCommandsConnectAndWithoutABillingServiceLogTheSetupErrorOnly() {
        val activity = startWebView()
        // The URL is taken before the commands so the last assertion shows that none of them
        // navigated the web view.
        val page = shadowOf(activity.webView).lastLoadedUrl
        // Clearing the log first means the assertion below counts only what these three commands
        // produce.
        ShadowLog.clear()
        bridge(activity).paymentRequest("""{"payment_item_id":"120"}""")
        bridge(activity).consumePurchase("""{"order_id":"GPA.1"}""")
        bridge(activity).searchUnconsumedPurchases("{}")
        ShadowLooper.idleMainLooper()
        // Three commands give three identical setup errors and no other line under that tag.
        assertEquals(List(3) { "Setup error. responseCode:3" }, logs("onBillingSetupFinished"))
        assertEquals(page, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun storedPurchasesKeepOneEntryPerOrderAcrossRestarts() {
        KHStorageManager.addPurchase(app, "GPA.1", "kh_coin_120", "receipt-1", "sig-1")
        // A second add for GPA.1 replaces the first entry, so only the kh_coin_360 values are read
        // back.
        KHStorageManager.addPurchase(app, "GPA.1", "kh_coin_360", "receipt-2", "sig-2")
        KHStorageManager.addPurchase(app, "GPA.2", "kh_coin_120", "receipt-3", "sig-3")
        KHStorageManager.removePurchase(app, "GPA.2")
        // GPA.9 was never stored, so this removal must change nothing and not throw.
        KHStorageManager.removePurchase(app, "GPA.9")
        // Restarting between the writes and the read shows the entries outlive an app start.
        startWebView()
        val purchases = KHStorageManager.getPurchases(app)
        assertEquals(listOf("GPA.1"), purchases.keys().asSequence().toList())
        assertEquals("""{"order_id":"GPA.1","product_id":"kh_coin_360","receipt":"receipt-2","signature":"sig-2"}""",
            purchases.getString("GPA.1"))
    }

    @Test
    fun olderBillingHelperReportsTheLibrarysFailures() {
        val screen = Robolectric.buildActivity(AppActivity::class.java).setup()
        assertFalse(Bridge.iabCanMakePayments())
        for (command in listOf({ Bridge.iabPurchase("kh_coin_120", "payload") }, { Bridge.iabFinish("kh_coin_120", "GPA.1") },
                { Bridge.iabQueryInventory() })) {
            command()
            // the failure reaches the engine's native handler, which is not here
            val error = assertThrows(UnsatisfiedLinkError::class.java) { ShadowLooper.idleMainLooper() }
            // Even the finish and inventory commands report through the purchase-failed native
            // method named here.
            assertEquals("'void com.briletra.bridge.Bridge.nativeIabOnPurchaseFailed(java.lang.String, int)'", error.message)
        }
        // Runs the rest of the lifecycle so the activity is torn down before the next test.
        screen.pause().stop().destroy()
    }
}
