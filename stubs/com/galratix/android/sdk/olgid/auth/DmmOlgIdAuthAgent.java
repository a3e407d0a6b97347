/* Stand-in for the DMM OLG ID SDK's implementation and DMM's sign-in service, which can't be had here. */
package com.galratix.android.sdk.olgid.auth;

/** The SDK's authentication agent; the stand-in has none. */
public interface DmmOlgIdAuthAgent {
}
