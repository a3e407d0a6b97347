/*
 * Builds the payment request URL from the endpoint base, the payment command and fields held by
 * the parent API class.
 */
package com.galratix.android.api.opensocial.payment;

import com.galratix.android.api.opensocial.DmmOpenSocialEndpoint;
import com.galratix.android.api.opensocial.impl.DmmOpenSocialApiImpl;

public final class DmmPaymentApi extends DmmOpenSocialApiImpl {
	private static final String COMMAND = "payment";

	@Override
	protected String buildUrl(DmmOpenSocialEndpoint endpoint) {
		StringBuilder builder = new StringBuilder(endpoint.getEndpoint()).append('/').append(COMMAND).append('/')
				.append(mGuid).append('/').append(mSelector).append('/').append("@app");

		// Only the first id is appended: ids [a, b] give .../@app/a, and an empty list ends the
		// URL at /@app.
		if (!mIds.isEmpty()) {
			builder.append('/').append(mIds.get(0));
		}

		return builder.toString();
	}

	protected DmmPaymentApi() {
	}
}
