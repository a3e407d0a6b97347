/* Stand-in for the DMM OLG ID SDK's implementation and DMM's sign-in service, which can't be had here. */
package com.galratix.android.sdk.olgid;

/** Told of finished in-app payments; the stand-in has none to tell. */
public interface DmmPaymentCallback {
}
