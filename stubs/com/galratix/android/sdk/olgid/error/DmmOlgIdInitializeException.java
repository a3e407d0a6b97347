/* Stand-in for the DMM OLG ID SDK's implementation and DMM's sign-in service, which can't be had here. */
package com.galratix.android.sdk.olgid.error;

public class DmmOlgIdInitializeException extends Exception {
	public DmmOlgIdInitializeException(String message) {
		super(message);
	}
}
