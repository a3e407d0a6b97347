/* Stand-in for the DMM OLG ID SDK's implementation and DMM's sign-in service, which can't be had here. */
package com.galratix.android.sdk.olgid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import com.galratix.android.api.opensocial.payment.DmmPaymentResponse;
import com.galratix.android.sdk.olgid.DmmOlgIdAccessTokenCallback.ErrorKind;
import com.galratix.android.sdk.olgid.DmmOlgIdAccessTokenCallback.Kind;
import com.galratix.android.sdk.olgid.auth.DmmOlgIdAuthAgent;
import com.galratix.android.sdk.olgid.error.DmmOlgIdInitializeException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Settings go through DmmOlgIdSetting, so its validation runs. The sign-in state is kept in the app's
 * preferences; the sign-in screen is DmmOlgIdLoginActivity; getOlgId asks the game server at the
 * callback URL off the main thread and answers on it.
 */
class DmmOlgIdImpl extends DmmOlgId {
	private static final String PREFERENCES = "dmm_olgid";
	private static final String LOGGED_IN = "logged_in";

	private final Context mContext;
	private final DmmOlgIdSetting mSettings;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private DmmPaymentCallback mPaymentCallback;

	DmmOlgIdImpl(Context context, int appId, String developmentMode, String sdkVersion) {
		this(context, readConfiguration(context, appId));
	}

	DmmOlgIdImpl(Context context, String appId, String consumerKey, String consumerSecret,
			String authenticationClientId, String authenticationClientSecret, String authenticationSecretKey,
			String authenticationConnectionTimeout, String authenticationReadTimeout,
			String authenticationIsSnsLink, String authenticationIsRegistrationLink, String developmentMode,
			String environment, String isEmulatorProductionBuild, String oauthSignaturePublicKey,
			boolean isSandbox, String platform, String sdkVersion) {
		this(context, settings(isSandbox || DmmOlgIdSetting.Key.DevelopmentMode.Values.SANDBOX.equalsIgnoreCase(developmentMode),
				appId, consumerKey, consumerSecret, authenticationClientId, authenticationClientSecret,
				authenticationSecretKey, authenticationConnectionTimeout, authenticationReadTimeout,
				authenticationIsSnsLink, authenticationIsRegistrationLink, environment, isEmulatorProductionBuild,
				oauthSignaturePublicKey));
	}

	private DmmOlgIdImpl(Context context, Map<String, String> settings) {
		mContext = context;
		try {
			mSettings = new DmmOlgIdSetting(settings);
		} catch (DmmOlgIdInitializeException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static Map<String, String> settings(boolean sandbox, String... values) {
		DmmOlgIdSetting.Key key = sandbox ? new DmmOlgIdSetting.Sandbox() : new DmmOlgIdSetting.Production();
		String[] keys = { key.getApplicationID(), key.getConsumerKey(), key.getConsumerSecret(),
				key.getAuthenticationClientId(), key.getAuthenticationClientSecret(), key.getAuthenticationSecretKey(),
				key.getAuthenticationConnectionTimeout(), key.getAuthenticationReadTimeout(),
				key.getAuthenticationIsSnsLink(), key.getAuthenticationIsRegistrationLink(),
				DmmOlgIdSetting.Key.EnvironmentMode.Key, DmmOlgIdSetting.Key.EmulatorBuild.Key,
				DmmOlgIdSetting.Key.OAuthSignaturePublicKey.Key };
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] != null && values[i] != null) {
				map.put(keys[i], values[i]);
			}
		}
		if (sandbox) {
			map.put(DmmOlgIdSetting.Key.DevelopmentMode.Key, DmmOlgIdSetting.Key.DevelopmentMode.Values.SANDBOX);
		}
		return map;
	}

	/** Each child element of the resource's root is one key, its text the value. */
	private static Map<String, String> readConfiguration(Context context, int resourceId) {
		Map<String, String> map = new HashMap<>();
		try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
			String name = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					name = parser.getName();
				} else if (event == XmlPullParser.TEXT && parser.getDepth() == 2) {
					map.put(name, parser.getText().trim());
				}
			}
		} catch (XmlPullParserException | IOException e) {
			throw new IllegalStateException(e);
		}
		return map;
	}

	static void setLoggedIn(Context context, boolean loggedIn) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(LOGGED_IN, loggedIn).apply();
	}

	@Override
	public boolean isLoggedIn() {
		return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(LOGGED_IN, false);
	}

	@Override
	public boolean login(Activity fromActivity) {
		return !isLoggedIn() && startSignIn(fromActivity, REQUEST_LOGIN_OR_REGISTER_USER_ACTIVITY);
	}

	@Override
	public boolean registerUser(Activity fromActivity) {
		return login(fromActivity);
	}

	@Override
	public boolean registerProfile(Activity fromActivity) {
		return startSignIn(fromActivity, REQUEST_REGISTER_PROFILE_ACTIVITY);
	}

	private boolean startSignIn(Activity fromActivity, int requestCode) {
		fromActivity.startActivityForResult(new Intent(fromActivity, DmmOlgIdLoginActivity.class), requestCode);
		return true;
	}

	@Override
	public void logout() {
		setLoggedIn(mContext, false);
	}

	@Override
	public void configure(DmmConfigureCallback callback) {
		callback.onSuccess(this, null);
	}

	@Override
	public void publishInternalSession(DmmOlgIdAccessTokenCallback callback) {
		session(callback, Kind.PUBLISH_INT_SESSION);
	}

	@Override
	public void updateAccessToken(DmmOlgIdAccessTokenCallback callback) {
		session(callback, Kind.UPDATE_ACCESS_TOKEN);
	}

	private void session(DmmOlgIdAccessTokenCallback callback, Kind kind) {
		if (isLoggedIn()) {
			callback.onSuccess(this, kind);
		} else {
			callback.onFailure(this, kind, ErrorKind.REQUIRE_LOGIN);
		}
	}

	@Override
	public void getOlgId(DmmGetOlgIdCallback callback, String appGuid) {
		new Thread(() -> {
			DmmOlgIdResult result;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(appGuid).openConnection();
				connection.setConnectTimeout(mSettings.getAuthenticationConnectionTimeout());
				connection.setReadTimeout(mSettings.getAuthenticationReadTimeout());
				int status = connection.getResponseCode();
				InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				result = new DmmOlgIdResult(status / 100 == 2 ? null : DmmOlgIdResult.ErrorKind.OlgIdValidityError,
						0, null, status, body);
			} catch (IOException e) {
				result = new DmmOlgIdResult(DmmOlgIdResult.ErrorKind.NetworkError, 0, e, 0, null);
			}
			DmmOlgIdResult answer = result;
			mMainHandler.post(() -> {
				if (answer.getErrorKind() == null) {
					callback.onSuccess(this, answer);
				} else {
					callback.onFailure(this, DmmGetOlgIdProgress.OLG_ID_VALIDITY_CHECK, answer);
				}
			});
		}).start();
	}

	@Override
	public void getOlgId(DmmGetOlgIdCallback callback, String appGuid, Map<String, String> contentsId) {
		getOlgId(callback, appGuid);
	}

	@Override
	public DmmOlgIdSetting getSettings() {
		return mSettings;
	}

	@Override
	public boolean isAdult() {
		return mSettings.isAdult();
	}

	@Override
	public String getApplicationID() {
		return mSettings.getApplicationID();
	}

	@Override
	public boolean isSandbox() {
		return mSettings.isSandbox();
	}

	@Override
	public boolean isEmulator() {
		return mSettings.isEmulator();
	}

	/** The stand-in issues no DMM ids, redirect, expiry date or auth agent. */
	@Override
	public String getDmmGamesID() {
		return null;
	}

	@Override
	public String getUniqueID() {
		return null;
	}

	@Override
	public String getSecureID() {
		return null;
	}

	@Override
	public String getRedirectUrl() {
		return null;
	}

	@Override
	public Date getAccessTokenExpirationDate() {
		return null;
	}

	@Override
	public DmmOlgIdAuthAgent getAuthAgent() {
		return null;
	}

	@Override
	public boolean isAccessTokenExpired() {
		return !isLoggedIn();
	}

	@Override
	public boolean isAbleUpdateAccessToken() {
		return isLoggedIn();
	}

	/** DMM's payment screen is not here. */
	@Override
	public boolean openPaymentConfirmView(Context context, DmmPaymentResponse response) {
		return false;
	}

	@Override
	public boolean openPaymentConfirmView(Context context, String goodsId, String paymentId) {
		return false;
	}

	@Override
	public DmmPaymentCallback getPaymentCallback() {
		return mPaymentCallback;
	}

	@Override
	public void setPaymentCallback(DmmPaymentCallback paymentCallback) {
		mPaymentCallback = paymentCallback;
	}
}
