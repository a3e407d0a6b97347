package com.briletra.kamihime;

import android.app.Application;

import com.galratix.android.sdk.olgid.DmmOlgId;

import io.repro.android.Repro;

public abstract class MyDmmOlgIdApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		if (isUseConfigurationXML()) {
			DmmOlgId.initializeSDK(this, getConfigurationXMLResourceID());

		} else {
			DmmOlgId.initializeSDK(this, getApplicationID(), getConsumerKey(), getConsumerSecret(), getClientID(),
					getClientSecret(), getRedirectURL(), getBuildEnvironment(), getDevelopmentMode(),
					getOauthSignaturePublicKey());
		}
		// Repro の準備
		Repro.setup(this, "YOUR_REPRO_SDK_TOKEN");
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
