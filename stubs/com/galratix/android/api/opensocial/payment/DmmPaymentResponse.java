/* Stand-in for the DMM OLG ID SDK's implementation and DMM's sign-in service, which can't be had here. */
package com.galratix.android.api.opensocial.payment;

/** A payment the sign-in service created; the stand-in creates none. */
public class DmmPaymentResponse {
}
