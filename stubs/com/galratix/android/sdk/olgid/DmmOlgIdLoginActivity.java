/* Stand-in for the DMM OLG ID SDK's implementation and DMM's sign-in service, which can't be had here. */
package com.galratix.android.sdk.olgid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

/** The sign-in screen: its button signs the user in and returns RESULT_OK; Back returns RESULT_CANCELED. */
public class DmmOlgIdLoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button login = new Button(this);
		login.setText("DMM ログイン");
		login.setOnClickListener(view -> {
			DmmOlgIdImpl.setLoggedIn(this, true);
			setResult(RESULT_OK);
			finish();
		});
		setContentView(login);
	}
}
