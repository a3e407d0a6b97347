/*
 * Wraps a Play Billing client for one activity and passes the outcome of each purchase step to the
 * native side through Bridge's iab callbacks. A purchase first queries the product's details
 * asynchronously and then launches the billing flow. The library answers in onPurchasesUpdated,
 * which reports each purchase with its JSON and signature, or a cancel or failure for the product
 * remembered in _purchasingProductId. finish consumes a product's owned purchases, and
 * queryInventory replays owned purchases through onPurchasesUpdated as if they had just arrived.
 * Both go through queryPurchases, which turns a failed query into a failure report.
 */
package com.briletra.iab;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.briletra.bridge.Bridge;

import java.util.Collections;
import java.util.List;

/**
 * In-app billing of the cocos2d version on the Play Billing Library. Purchases, cancels and failures
 * are reported to Bridge.iab_nativeIab*, with the library's response code on failure.
 */
public class InAppBillingHelper implements PurchasesUpdatedListener {
	private final Activity _activity;
	private final BillingClient _client;
	// the product of the purchase flow in progress
	private String _purchasingProductId = "";

	public InAppBillingHelper(Activity activity) {
		_activity = activity;
		// Registering this object as the listener routes the results of launchBillingFlow to
		// onPurchasesUpdated.
		_client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
		// The connection is started once here, and both callbacks are empty, so callers can see
		// readiness only through canMakePayments.
		_client.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	public boolean canMakePayments() {
		// False until the setup started in the constructor completes, and again after dispose has
		// ended the connection.
		return _client.isReady();
	}

	public void purchase(final String productId, final String payload) {
		// Stored before the query so that a cancel or failure reported later by onPurchasesUpdated
		// names this product; a second call to purchase overwrites it.
		_purchasingProductId = productId;
		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
				.setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
						.setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build()))
				.build();
		_client.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
			// An unknown product id comes back as an empty list with code OK, so it is reported as
			// a failure whose code is OK.
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList.isEmpty()) {
				Bridge.iab_nativeIabOnPurchaseFailed(productId, billingResult.getResponseCode());
				return;
			}
			// Only the first details entry is used, and payload is handed to the flow as the
			// account id.
			BillingFlowParams flowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams
							.newBuilder().setProductDetails(productDetailsList.get(0)).build()))
					.setObfuscatedAccountId(payload)
					.build();
			// The outcome does not come back here; it arrives later through onPurchasesUpdated.
			_client.launchBillingFlow(_activity, flowParams);
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int responseCode = billingResult.getResponseCode();
		// OK with a null list is neither branch above, so it falls to the failure branch and is
		// reported with code OK.
		if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				// Each purchase is reported under the first of its product ids.
				Bridge.iab_nativeIabOnPurchased(purchase.getProducts().get(0), purchase.getOriginalJson(),
						purchase.getSignature());
			}
		} else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			// A cancel or failure carries no purchase, so it names the product of the last
			// purchase call, which is initially empty.
			Bridge.iab_nativeIabOnCancelled(_purchasingProductId);
		} else {
			Bridge.iab_nativeIabOnPurchaseFailed(_purchasingProductId, responseCode);
		}
	}

	// consumes the bought product so that it can be bought again
	public void finish(final String productId) {
		// Consumes each owned purchase that includes productId. Every consume runs on its own, and
		// only failures are reported, so a successful consume produces no callback.
		queryPurchases(productId, purchases -> {
			for (Purchase purchase : purchases) {
				if (purchase.getProducts().contains(productId)) {
					_client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
							(billingResult, token) -> {
								if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
									Bridge.iab_nativeIabOnPurchaseFailed(productId, billingResult.getResponseCode());
								}
							});
				}
			}
		});
	}

	// reports the purchases that are not finished yet
	public void queryInventory() {
		// Wraps the owned purchases in a built OK result, so unconsumed purchases reach Bridge
		// exactly as fresh ones do; a failed query is reported with an empty product id.
		queryPurchases("", purchases -> onPurchasesUpdated(
				BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), purchases));
	}

	/**
	 * The query always asks for all in-app purchases; productId only labels the failure report.
	 */
	private void queryPurchases(final String productId, final PurchasesHandler handler) {
		_client.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				(billingResult, purchases) -> {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						handler.handle(purchases);
					} else {
						Bridge.iab_nativeIabOnPurchaseFailed(productId, billingResult.getResponseCode());
					}
				});
	}

	private interface PurchasesHandler {
		void handle(List<Purchase> purchases);
	}

	// the library takes the purchase screen's result itself and answers through onPurchasesUpdated
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false, so the caller treats every activity result as not handled here.
		return false;
	}

	public void dispose() {
		// After this, canMakePayments returns false, and nothing here reconnects the client.
		_client.endConnection();
	}
}
