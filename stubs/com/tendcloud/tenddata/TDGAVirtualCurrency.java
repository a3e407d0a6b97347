/* Stand-in for the TalkingData analytics service, which is not served: each call logs what it received. */
package com.tendcloud.tenddata;

public class TDGAVirtualCurrency {
	public static void onChargeRequest(String orderId, String iapId, double currencyAmount, String currencyType,
			double virtualCurrencyAmount, String paymentType) {
		TalkingDataGA.log("onChargeRequest " + orderId + " " + iapId + " " + currencyAmount + " " + currencyType + " "
				+ virtualCurrencyAmount + " " + paymentType);
	}
}
