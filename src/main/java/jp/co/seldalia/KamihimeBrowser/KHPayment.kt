/*
 * Connects a WebView page to Google Play Billing. The JavaScript-callable methods request,
 * consumePurchase and searchUnconsumedPurchases each build a new BillingClient through
 * makeBillingClient. Their work runs only after that client's connection reports OK. Purchase
 * outcomes come back through the client's update listener and are posted to the page as
 * "paymentRequest" messages, and owned purchases are posted as a "searchUnconsumedPurchases"
 * message. Consuming a purchase by order id also sends its price to Repro and AppsFlyer, and no
 * client is kept between calls.
 */
package jp.co.seldalia.KamihimeBrowser

import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AppsFlyerLib

import io.repro.android.Repro
import io.repro.android.tracking.PurchaseProperties

import jp.co.seldalia.KamihimeBrowser.utils.KHAndroidPostMessageMethod
import jp.co.seldalia.KamihimeBrowser.utils.KHStorageManager

import org.json.JSONObject

/**
 * 決済用クラス
 */
class KHPayment(activity: WebviewActivity, webView: WebView, apiServerUrl: String, productPrefix: String){
    private val _activity = activity
    private val _webView = webView
    private val _apiServerUrl = apiServerUrl
    /**
     * Prepended to the page's payment_item_id to form the store product id; for example, prefix
     * "coin_" and item "120" give "coin_120".
     */
    private val PREFIX: String = productPrefix

    /**
     * 決済申し込み
     */
    @JavascriptInterface
    fun request(parameterJsonString: String) {
        // getString throws a JSONException when the key is absent, so a malformed call fails
        // before any billing connection is opened.
        val paymentItemId = JSONObject(parameterJsonString).getString("payment_item_id")
        val productId = PREFIX + paymentItemId

        // A single in-app product is queried, so at most one purchase flow is launched per
        // request.
        val productList: List<QueryProductDetailsParams.Product> = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )
        // buy is passed as the callback, so the purchase UI opens only after the connection
        // succeeds.
        makeBillingClient(_webView) { billingClient -> buy(billingClient, productList) }
    }

    /**
     * 決済
     */
    private fun makeBillingClient(webView: WebView, onConnected: (billingClient: BillingClient) -> Unit) {
        // This listener belongs to this client only, so a flow launched with it reports here and
        // posts to the given webView as Cancel, a purchase payload or Fail.
        val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                // ユーザー側で決済をキャンセルした時
                val postMessageStr = """
                      "[\"paymentRequest\",
                      {\"response_code\":\"Cancel\"}]"
                    """
                KHAndroidPostMessageMethod.sendPostMessage(postMessageStr, webView)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                //　ユーザー決済完了時
                val purchase = purchases!!.first()
                // Only the first purchase in the callback's list and its first product are
                // reported.
                val productId = purchase.products.first()
                val signature = purchase.signature
                val receipt = purchase.originalJson
                val orderId = purchase.orderId

                // NO_WRAP keeps the Base64 text free of line breaks, so the receipt fits inside
                // the single message string.
                val receiptBase64 = Base64.encodeToString(receipt.toByteArray(), Base64.NO_WRAP)
                // The message is built by concatenating the four raw values between escaped quotes
                // inside a quoted JSON array.
                val postMessageStr = """
                    "[\"paymentRequest\",
                      {\"product_id\":\"""" + productId +
                            """\", \"order_id\":\"""" + orderId +
                            """\", \"receipt\":\"""" + receiptBase64 +
                            """\", \"signature\":\"""" + signature +
                            """\"}]"
                """
                KHAndroidPostMessageMethod.sendPostMessage(postMessageStr, webView)
            } else {
                // 決済失敗の場合
                val postMessageStr = """
                      "[\"paymentRequest\",
                      {\"response_code\":\"Fail\"}]"
                    """
                // Every response code other than USER_CANCELED and OK is reported to the page as
                // Fail.
                KHAndroidPostMessageMethod.sendPostMessage(postMessageStr, webView)
            }
        }

        // BillingClientを生成
        val billingClient = BillingClient.newBuilder(_activity)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build()
        // Starting the connection is the last step; onConnected is invoked later, from
        // onBillingSetupFinished.
        startBillingClientConnection(billingClient, onConnected)
    }

    /**
     * 決済サービス接続
     */
    private fun startBillingClientConnection(billingClient: BillingClient, onConnected: (billingClient: BillingClient) -> Unit) {
        val billingClientStateListener = object : BillingClientStateListener {

            // A disconnect is only logged, and nothing retries the connection.
            override fun onBillingServiceDisconnected() {
                Log.d("BillingSerDisconnected", "Service disconnected.")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("onBillingSetupFinished", "Setup success. responseCode:" + responseCode)
                    // The caller's work runs only on OK. On any other code it never runs, and the
                    // page gets no message.
                    onConnected(billingClient)
                } else {
                    Log.w("onBillingSetupFinished", "Setup error. responseCode:" + responseCode)
                }
            }
        }
        // This call returns at once, and the listener above fires later.
        billingClient.startConnection(billingClientStateListener)
    }

    /**
     * 決済担当
     */
    private fun buy(billingClient: BillingClient, productList: List<QueryProductDetailsParams.Product>) {
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()
        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams
        ) { billingResult, productDetailsList ->
            val responseCode = billingResult.responseCode
            // A flow is launched only when the query succeeded and returned at least one product.
            // An unknown product id gives an empty list and only a log line.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && !productDetailsList.isNullOrEmpty()
            ) {
                // Launch purchase flow
                for (productDetails in productDetailsList) {
                    // Each flow carries a single product.
                    val productDetailsParamsList = listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
                    )
                    val billingFlowParams =
                        BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()
                    // The purchase result arrives in the PurchasesUpdatedListener set up in
                    // makeBillingClient, not here.
                    billingClient.launchBillingFlow(_activity, billingFlowParams)
                }
            } else {
                // handle error here
                Log.d("UnknownProductDetails", "Could not get Product Details ErrorCode:" + responseCode)
            }
        }
    }

    /**
     * Consumes the owned purchase whose order id matches the page's order_id, using a new client.
     */
    @JavascriptInterface
    fun consumePurchase(parameterJsonString: String) {
        val orderId = JSONObject(parameterJsonString).getString("order_id")
        makeBillingClient(_webView) { billingClient ->
            consumePurchaseById(billingClient, orderId)
        }
    }

    /**
     * Queries owned in-app purchases over a new connection and passes the result to listener.
     */
    private fun getUnconsumedPurchasesList(listener: PurchasesResponseListener) {
        makeBillingClient(_webView) { billingClient ->
            val queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(
                    BillingClient.ProductType.INAPP).build()
            billingClient.queryPurchasesAsync(queryPurchasesParams, listener)
        }
    }

    private fun consumePurchaseById(
        billingClient: BillingClient,
        orderId: String
    ) {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(
            BillingClient.ProductType.INAPP).build()
        // The response code is ignored. If no purchase matches orderId, nothing is consumed and
        // the page gets no message.
        billingClient.queryPurchasesAsync(queryPurchasesParams) { _, purchaseList ->
            purchaseList.forEach {
                if (orderId == it.orderId) {
                    val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(it.purchaseToken)
                        .build()
                    // The consume result is not checked, and the analytics call below is made
                    // without waiting for it.
                    billingClient.consumeAsync(consumeParams
                    ) { _, _ ->
                    }

                    appsflyerPaymentEvent(billingClient, it)
                }
            }
        }
    }

    /**
     * Reports owned in-app purchases to the page; the parameter string is not read.
     */
    @JavascriptInterface
    fun searchUnconsumedPurchases(parameterJsonString: String) {
        getUnconsumedPurchasesList { _, purchaseList ->
            val isFirstOpen = KHStorageManager.readFirstLogin(_activity)
            var postMessageStr: String
            // A null or empty list, or a first login, sends a bare searchUnconsumedPurchases
            // message with no purchase array.
            if (purchaseList.isNullOrEmpty() || isFirstOpen) {
                postMessageStr = """
                    "[\"searchUnconsumedPurchases\"]"
                """
            } else {
                postMessageStr = """
                "[\"searchUnconsumedPurchases\",
                  [
             """
                // Each purchase is appended as an object followed by a comma.
                purchaseList.forEach() { purchase ->
                    val orderId = purchase.orderId
                    val productId = purchase.products.first()
                    val signature = purchase.signature
                    val receipt = purchase.originalJson
                    val receiptBase64 = Base64.encodeToString(receipt.toByteArray(), Base64.NO_WRAP)
                    postMessageStr += """{\"product_id\":\"""" + productId +
                            """\", \"order_id\":\"""" + orderId +
                            """\", \"receipt\":\"""" + receiptBase64 +
                            """\", \"signature\":\"""" + signature +
                            """\"},"""
                }
                // Drops the trailing comma, then closes the array and the outer quote; two
                // purchases end as ...},{...}]]".
                postMessageStr = postMessageStr.substring(0 , postMessageStr.length - 1) +
                        "]]\""
            }
            // Posted to _webView, the view given to the constructor.
            KHAndroidPostMessageMethod.sendPostMessage(postMessageStr, _webView)
        }
    }

    /**
     * appsflyerへ決済データを送信
     */
    private fun appsflyerPaymentEvent(billingClient: BillingClient, purchase: Purchase) {
        // 商品情報を取得するために
        // CREATE:productDetailsParamsを用意
        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(purchase.products.first())
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        // CREATE:productDetailsParamsを元にデータを取得
        billingClient.queryProductDetailsAsync(
            queryProductDetailsParams
        ) { billingResult, productDetailsList ->
            val productDetail = productDetailsList.first() ?: return@queryProductDetailsAsync

            // 決済情報を取得
            val oneTimePurchaseOfferDetails = productDetail.oneTimePurchaseOfferDetails
            // priceAmountMicros counts millionths of the currency unit, so 120000000 becomes price
            // "120" after the integer division below. A missing offer gives 0 and JPY.
            val priceAmountMicros = oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L
            val priceCurrencyCode = oneTimePurchaseOfferDetails?.priceCurrencyCode ?: "JPY"

            // 決済種別をキーに
            val price = (priceAmountMicros / 1000000).toString()
            // Takes the text after the last underscore of the product id; for example, "coin_3000"
            // gives "3000".
            val priceType = purchase.products.first().split("_").last()
            var afEventKey = "PURCHASE_OTHER"
            // Each of the six listed suffixes gives PURCHASE_<suffix>. indexOf returns -1 for any
            // other suffix, leaving PURCHASE_OTHER.
            when(arrayOf("120", "360", "1600", "3000", "5000", "9800").indexOf(priceType)) {
                0 -> afEventKey = "PURCHASE_${priceType}"
                1 -> afEventKey = "PURCHASE_${priceType}"
                2 -> afEventKey = "PURCHASE_${priceType}"
                3 -> afEventKey = "PURCHASE_${priceType}"
                4 -> afEventKey = "PURCHASE_${priceType}"
                5 -> afEventKey = "PURCHASE_${priceType}"
            }
            // ReproにPurchase Eventの送信
            val purchaseProperties = PurchaseProperties()
            purchaseProperties.setContentName(purchase.products.first())
            purchaseProperties.setContentCategory("COIN")
            purchaseProperties.setNumItems(1)
            // Repro receives the key chosen above with the whole-unit price and the currency.
            Repro.trackPurchase(
                afEventKey,
                price.toDouble(),
                priceCurrencyCode,
                purchaseProperties
            )

            // Appsflyerに送信
            val eventParams: MutableMap<String, Any> = HashMap()
            // Revenue is sent as the truncated whole-unit price string.
            eventParams[AFInAppEventParameterName.REVENUE] = price
            eventParams[AFInAppEventParameterName.CURRENCY] = priceCurrencyCode
            AppsFlyerLib.getInstance().logEvent(_activity.applicationContext, "PURCHASE_ALL", eventParams);
            // PURCHASE_3000 is logged in addition to PURCHASE_ALL only for a 3000 JPY price.
            if (price.toInt() == 3000 && priceCurrencyCode == "JPY") {

                AppsFlyerLib.getInstance().logEvent(_activity.applicationContext, "PURCHASE_3000", eventParams);
            }
        }
        // This runs as soon as the query is started, before its callback, so IS_PAID is set even
        // when no product details come back.
        Repro.setStringUserProfile("true", "IS_PAID")
    }
}
