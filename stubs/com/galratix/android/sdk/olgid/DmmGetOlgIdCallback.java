/* Stand-in for the DMM OLG ID SDK's implementation and DMM's sign-in service, which can't be had here. */
package com.galratix.android.sdk.olgid;

public interface DmmGetOlgIdCallback {
	void onSuccess(DmmOlgId sender, DmmOlgIdResult result);

	void onFailure(DmmOlgId sender, DmmGetOlgIdProgress progress, DmmOlgIdResult result);

	void onCancel(DmmOlgId sender);
}
