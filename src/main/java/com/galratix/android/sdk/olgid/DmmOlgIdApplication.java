/*
 * Application base that initializes the DmmOlgId SDK and Repro when the process starts. onCreate
 * picks one of two initializeSDK forms: the XML resource form when isUseConfigurationXML returns
 * true, or otherwise the form fed by the protected getters. Their defaults here are empty strings,
 * null or fixed flags, and subclasses override them. The boolean getters are passed as the strings
 * "true" or "false". Repro is set up and started after the SDK on each process start.
 */
package com.galratix.android.sdk.olgid;

import android.app.Application;

import com.briletra.kamihime.R;

import io.repro.android.Repro;

public abstract class DmmOlgIdApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// With the default of false, the getter-based form runs and the XML resource id is not
		// used.
		if (isUseConfigurationXML()) {
			DmmOlgId.initializeSDK(this, getConfigurationXMLResourceID());

		} else {
			DmmOlgId.initializeSDK(this, getApplicationID(), getConsumerKey(), getConsumerSecret(), getClientID(),
					getClientSecret(), getSecretKey(), getConnectionTimeout(), getReadTimeout(),
					String.valueOf(isSnsLink()), String.valueOf(isRegistrationLink()), getDevelopmentMode(),
					getBuildEnvironment(), String.valueOf(isEmulator()), getOauthSignaturePublicKey());
		}
		// Repro の準備
		Repro.setup(this, "YOUR_REPRO_SDK_TOKEN");
		// Push and recording are switched on only after setup has been given this application.
		Repro.enablePushNotification();
		Repro.startRecording();
	}

	public int getConfigurationXMLResourceID() {
		return R.xml.dmm_configration;
	}

	protected boolean isUseConfigurationXML() {
		return false;
	}

	protected String getApplicationID() {
		return "";
	}

	protected String getConsumerKey() {
		return "";
	}

	protected String getConsumerSecret() {
		return "";
	}

	protected String getClientID() {
		return "";
	}

	protected String getClientSecret() {
		return "";
	}

	protected String getSecretKey() {
		return "";
	}

	protected String getConnectionTimeout() {
		return null;
	}

	protected String getReadTimeout() {
		return null;
	}

	protected boolean isSnsLink() {
		return true;
	}

	protected boolean isRegistrationLink() {
		return true;
	}

	protected boolean isEmulator() {
		return false;
	}

	protected String getBuildEnvironment() {
		return null;
	}

	protected String getRedirectURL() {
		return "";
	}

	protected String getOauthSignaturePublicKey() {
		return "";
	}

	protected String getDevelopmentMode() {
		return null;
	}

}
