package com.galratix.android.sdk.olgid;

import android.app.Activity;
import android.content.Context;

import com.galratix.android.api.opensocial.payment.DmmPaymentResponse;
import com.galratix.android.sdk.olgid.auth.DmmOlgIdAuthAgent;
import com.galratix.android.sdk.olgid.error.DmmOlgIdUninitializedException;

import java.util.Date;
import java.util.Map;

/**
 * DMM OpenLoginIDの主要APIを提供するクラスです。
 * シングルトンクラスとして実装されています。
 */
public abstract class DmmOlgId {

	//=================================================================================
	// 定数
	//=================================================================================
	/** DMM OpenLoginIDログインActivity起動時のResultコード（認証処理NG）. */
	public static final int RESULT_CODE_LOGIN_REGISTER_NG = 238499;

	/** DMM OpenLoginIDプロファイル登録Activity起動時のResultコード（プロファイル登録NG）. */
	public static final int RESULT_CODE_REGISTER_PROFILE_NG = 570534;

	/** DMM OpenLoginIDプロファイル登録リクエスト時のリクエストコード . */
	public static final int REQUEST_REGISTER_PROFILE_ACTIVITY = 374016;

	/** ログイン/新規プロファイル登録要求のリクエストコード. */
	public static final int REQUEST_LOGIN_OR_REGISTER_USER_ACTIVITY = 975914;

	/** プロファイル登録エラー結果 : HTTPステータスエラー . */
	public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_HTTP_STATUS = "http_status";
	/** プロファイル登録エラー結果 : ネットワークエラー. */
	public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_NETWORK = "network";
	/** プロファイル登録エラー結果 : ユーザーチェックエラー. */
	public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_USER_CHECK = "user_check";
	/** プロファイル登録エラー結果 : プロファイル既登録エラー. */
	public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_ALREADY_REGISTERED = "already_register";
	/** プロファイル登録エラー結果 : 不明エラー . */
	public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_UNKNOWN_ERROR = "unknown";
	/** プロファイル登録エラー結果 : 致命的エラー . */
	public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_FATAL_ERROR = "fatal_error";

	/**
	 * シングルトン型のインスタンスです。
	 */
	private static DmmOlgId sInstance;

	//=================================================================================
	// 初期化
	//=================================================================================
	/**
	 * コンストラクタ.
	 * <p>
	 * APIが呼び出されるごとにインスタンスの生成を行わせず、staticメソッドを呼び出す形でシングルトンを提供します。
	 * </p>
	 */
	DmmOlgId() {

	}

	/**
	 * シングルトンのインスタンスを取得します。
	 * @return singleton
	 */
	public static DmmOlgId getInstance() {
		// One initializeSDK overload must run first. Until then this throws
		// DmmOlgIdUninitializedException rather than returning null.
		if (sInstance == null) {
			throw new DmmOlgIdUninitializedException(DmmOlgId.class.getSimpleName() + " is not initialized.");
		}
		return sInstance;
	}

	/**
	 * シングルトンの初期化
	 * @param context
	 * @param appId
	 * @param developmentMode
	 * @param sdkVersion
	 */
	static synchronized void initializeSDK(Context context, int appId, String developmentMode,
			String sdkVersion) {
		// Only the first initialization takes effect. Once any overload has set sInstance, later
		// calls return without change, whatever their arguments, and the original settings are
		// kept.
		if (sInstance == null) {
			// This path uses the int-appId constructor of DmmOlgIdImpl. The string overloads reach
			// a different one.
			sInstance = new DmmOlgIdImpl(context, appId, developmentMode, sdkVersion);
		}
	}

	/**
	 * シングルトンの初期化
	 * @param context
	 * @param appId
	 */
	public static synchronized void initializeSDK(Context context, int appId) {
		// Fills in platform "NATIVE" and sdkVersion "3.3.3". Synchronized static methods of the
		// same class re-enter the same lock, so this nested call cannot deadlock.
		initializeSDK(context, appId, "NATIVE", "3.3.3");

	}

	/**
	 * シングルトンの初期化
	 * @param context
	 * @param appId
	 * @param consumerKey
	 * @param consumerSecret
	 * @param authenticationClientId
	 * @param authenticationClientSecret
	 * @param authenticationSecretKey
	 * @param authenticationConnectionTimeout
	 * @param authenticationReadTimeout
	 * @param authenticationIsSnsLink
	 * @param authenticationIsRegistrationLink
	 * @param developmentMode
	 * @param environment
	 * @param isEmulatorProductionBuild
	 */
	public static synchronized void initializeSDK(Context context, String appId, String consumerKey,
			String consumerSecret,
			String authenticationClientId, String authenticationClientSecret,
			String authenticationSecretKey,
			String authenticationConnectionTimeout, String authenticationReadTimeout,
			String authenticationIsSnsLink,
			String authenticationIsRegistrationLink, String developmentMode, String environment,
			String isEmulatorProductionBuild) {

		// Seventeen arguments select the overload taking oauthSignaturePublicKey, platform and
		// sdkVersion. It passes no public key plus the default "NATIVE"/"3.3.3" pair, and
		// isSandbox is set to false further down the chain.
		initializeSDK(context, appId, consumerKey, consumerSecret, authenticationClientId,
				authenticationClientSecret, authenticationSecretKey, authenticationConnectionTimeout,
				authenticationReadTimeout, authenticationIsSnsLink, authenticationIsRegistrationLink,
				developmentMode, environment, isEmulatorProductionBuild, null, "NATIVE",
				"3.3.3");
	}

	/**
	 * シングルトンの初期化
	 * @param context
	 * @param appId
	 * @param consumerKey
	 * @param consumerSecret
	 * @param authenticationClientId
	 * @param authenticationClientSecret
	 * @param authenticationSecretKey
	 * @param authenticationConnectionTimeout
	 * @param authenticationReadTimeout
	 * @param authenticationIsSnsLink
	 * @param authenticationIsRegistrationLink
	 * @param developmentMode
	 * @param environment
	 * @param isEmulatorProductionBuild
	 * @param platform
	 * @param sdkVersion
	 */
	static synchronized void initializeSDK(Context context, String appId, String consumerKey,
			String consumerSecret,
			String authenticationClientId, String authenticationClientSecret,
			String authenticationSecretKey,
			String authenticationConnectionTimeout, String authenticationReadTimeout,
			String authenticationIsSnsLink,
			String authenticationIsRegistrationLink, String developmentMode, String environment,
			String isEmulatorProductionBuild,
			String platform, String sdkVersion) {
		// Same seventeen-argument target, with oauthSignaturePublicKey null and the caller's
		// platform and sdkVersion.
		initializeSDK(context, appId, consumerKey, consumerSecret, authenticationClientId,
				authenticationClientSecret, authenticationSecretKey, authenticationConnectionTimeout,
				authenticationReadTimeout, authenticationIsSnsLink, authenticationIsRegistrationLink,
				developmentMode, environment, isEmulatorProductionBuild, null, platform,
				sdkVersion);
	}

	/**
	 * シングルトンの初期化
	 * @param context
	 * @param appId
	 * @param consumerKey
	 * @param consumerSecret
	 * @param authenticationClientId
	 * @param authenticationClientSecret
	 * @param authenticationSecretKey
	 * @param authenticationConnectionTimeout
	 * @param authenticationReadTimeout
	 * @param authenticationIsSnsLink
	 * @param authenticationIsRegistrationLink
	 * @param developmentMode
	 * @param environment
	 * @param isEmulatorProductionBuild
	 * @param oauthSignaturePublicKey
	 */
	public static synchronized void initializeSDK(Context context, String appId, String consumerKey,
			String consumerSecret,
			String authenticationClientId, String authenticationClientSecret,
			String authenticationSecretKey,
			String authenticationConnectionTimeout, String authenticationReadTimeout,
			String authenticationIsSnsLink,
			String authenticationIsRegistrationLink, String developmentMode, String environment,
			String isEmulatorProductionBuild,
			String oauthSignaturePublicKey) {
		// Keeps the caller's public key and adds the default platform and sdkVersion. isSandbox is
		// set to false in the next step.
		initializeSDK(context, appId, consumerKey, consumerSecret, authenticationClientId,
				authenticationClientSecret, authenticationSecretKey, authenticationConnectionTimeout,
				authenticationReadTimeout, authenticationIsSnsLink, authenticationIsRegistrationLink,
				developmentMode, environment, isEmulatorProductionBuild, oauthSignaturePublicKey,
				"NATIVE", "3.3.3");
	}

	/**
	 * シングルトンの初期化
	 * @param context
	 * @param appId
	 * @param consumerKey
	 * @param consumerSecret
	 * @param authenticationClientId
	 * @param authenticationClientSecret
	 * @param authenticationSecretKey
	 * @param authenticationConnectionTimeout
	 * @param authenticationReadTimeout
	 * @param authenticationIsSnsLink
	 * @param authenticationIsRegistrationLink
	 * @param developmentMode
	 * @param environment
	 * @param isEmulatorProductionBuild
	 * @param oauthSignaturePublicKey
	 * @param platform
	 * @param sdkVersion
	 */
	static synchronized void initializeSDK(Context context, String appId, String consumerKey,
			String consumerSecret,
			String authenticationClientId, String authenticationClientSecret,
			String authenticationSecretKey,
			String authenticationConnectionTimeout, String authenticationReadTimeout,
			String authenticationIsSnsLink,
			String authenticationIsRegistrationLink, String developmentMode, String environment,
			String isEmulatorProductionBuild,
			String oauthSignaturePublicKey, String platform, String sdkVersion) {
		// Overloads without an isSandbox argument pass false here. developmentMode is forwarded
		// separately and unchanged.
		initializeSDK(context, appId, consumerKey, consumerSecret, authenticationClientId,
				authenticationClientSecret, authenticationSecretKey, authenticationConnectionTimeout,
				authenticationReadTimeout, authenticationIsSnsLink, authenticationIsRegistrationLink,
				developmentMode, environment, isEmulatorProductionBuild, oauthSignaturePublicKey,
				false, platform, sdkVersion);
	}

	/**
	 * シングルトンの初期化
	 * @param context
	 * @param appId
	 * @param consumerKey
	 * @param consumerSecret
	 * @param authenticationClientId
	 * @param authenticationClientSecret
	 * @param authenticationSecretKey
	 * @param authenticationConnectionTimeout
	 * @param authenticationReadTimeout
	 * @param authenticationIsSnsLink
	 * @param authenticationIsRegistrationLink
	 * @param developmentMode
	 * @param environment
	 * @param isEmulatorProductionBuild
	 * @param oauthSignaturePublicKey
	 * @param isSandbox
	 * @param platform
	 * @param sdkVersion
	 */
	static synchronized void initializeSDK(Context context, String appId, String consumerKey,
			String consumerSecret,
			String authenticationClientId, String authenticationClientSecret,
			String authenticationSecretKey,
			String authenticationConnectionTimeout, String authenticationReadTimeout,
			String authenticationIsSnsLink,
			String authenticationIsRegistrationLink, String developmentMode, String environment,
			String isEmulatorProductionBuild,
			String oauthSignaturePublicKey, boolean isSandbox, String platform,
			String sdkVersion) {
		// Every string-appId overload ends here, so the same first-call-wins rule applies to them.
		if (sInstance == null) {
			// The argument order must match the DmmOlgIdImpl constructor exactly. Most parameters
			// are Strings, so swapping two of them still compiles.
			sInstance =
					new DmmOlgIdImpl(context, appId, consumerKey, consumerSecret, authenticationClientId,
							authenticationClientSecret, authenticationSecretKey,
							authenticationConnectionTimeout, authenticationReadTimeout,
							authenticationIsSnsLink, authenticationIsRegistrationLink,
							developmentMode, environment, isEmulatorProductionBuild, oauthSignaturePublicKey,
							isSandbox, platform, sdkVersion);
		}

	}

	/**
	 * シングルトンの初期化
	 * @param context
	 * @param appId
	 * @param consumerKey
	 * @param consumerSecret
	 * @param authenticationClientId
	 * @param authenticationClientSecret
	 * @param authenticationSecretKey
	 * @param authenticationConnectionTimeout
	 * @param authenticationReadTimeout
	 * @param authenticationIsSnsLink
	 * @param authenticationIsRegistrationLink
	 * @param developmentMode
	 * @param environment
	 * @param isEmulatorProductionBuild
	 * @param oauthSignaturePublicKey
	 * @param isSandbox
	 */
	public static synchronized void initializeSDK(Context context, String appId, String consumerKey,
			String consumerSecret,
			String authenticationClientId, String authenticationClientSecret,
			String authenticationSecretKey,
			String authenticationConnectionTimeout, String authenticationReadTimeout,
			String authenticationIsSnsLink,
			String authenticationIsRegistrationLink, String developmentMode, String environment,
			String isEmulatorProductionBuild,
			String oauthSignaturePublicKey, boolean isSandbox) {
		// Public entry that lets callers choose isSandbox. platform and sdkVersion default to
		// "NATIVE" and "3.3.3".
		initializeSDK(context, appId, consumerKey, consumerSecret, authenticationClientId,
				authenticationClientSecret, authenticationSecretKey, authenticationConnectionTimeout,
				authenticationReadTimeout, authenticationIsSnsLink, authenticationIsRegistrationLink,
				developmentMode, environment, isEmulatorProductionBuild, oauthSignaturePublicKey,
				isSandbox, "NATIVE", "3.3.3");

	}

	//=================================================================================
	// Instance Method
	//=================================================================================
	/**
	 * 初期化設定(DmmOlgIdSetting)のGetter
	 * @return
	 */
	public abstract DmmOlgIdSetting getSettings();

	/**
	 * 成人チェックステータス
	 *  @return false 未チェック / true  成人チェック済みかつ成人
	 */
	public abstract boolean isAdult();

	/**
	 * DMM GamesIDを取得します。
	 * @return DmmGamesID（nullの場合あり）
	 */
	public abstract String getDmmGamesID();

	/**
	 * ユニークIDを取得します。
	 * @return ユニークID（nullの場合あり）
	 */
	public abstract String getUniqueID();

	/**
	 * セキュアIDを取得します。
	 * @return セキュアID（nullの場合あり）
	 */
	public abstract String getSecureID();

	/**
	 * OlgID取得
	 * @param callback
	 * @param appGuid
	 */
	public abstract void getOlgId(DmmGetOlgIdCallback callback, String appGuid);

	/**
	 * OlgID取得
	 * @param callback
	 * @param appGuid
	 * @param contentsId
	 */
	public abstract void getOlgId(DmmGetOlgIdCallback callback, String appGuid,
			Map<String, String> contentsId);

	/**
	 * アプリIDを取得します。
	 * @return アプリID（nullの場合あり）
	 */
	public abstract String getApplicationID();

	/**
	 * リダイレクトURLを取得します。
	 * @return リダイレクトURL（nullの場合あり）
	 */
	public abstract String getRedirectUrl();

	/**
	 * ログイン処理を行います。
	 * @param fromActivity
	 * @return boolean リクエストが成功した場合は true, それ以外は false
	 */
	public abstract boolean login(Activity fromActivity);

	/**
	 * ログアウト処理を行います。
	 */
	public abstract void logout();

	/**
	 * プロファイル登録処理を行います。
	 * @param fromActivity
	 * @return boolean リクエストが成功した場合 true, それ以外は false
	 */
	public abstract boolean registerProfile(Activity fromActivity);

	/**
	 * プロファイル登録・ログイン処理を行います。
	 * @param fromActivity
	 */
	public abstract boolean registerUser(Activity fromActivity);

	/**
	 * 決済確認画面を表示します。
	 * @param context
	 * @param response
	 */
	public abstract boolean openPaymentConfirmView(Context context, DmmPaymentResponse response);

	/**
	 * 決済確認画面を表示します。
	 * @param context
	 * @param goodsId
	 * @param paymentId
	 * @return
	 */
	public abstract boolean openPaymentConfirmView(Context context, String goodsId,
			String paymentId);

	/**
	 * ログイン済みかどうかを返します。
	 */
	public abstract boolean isLoggedIn();

	/**
	 * 内部セッションを発行します。
	 * @param callback
	 */
	public abstract void publishInternalSession(DmmOlgIdAccessTokenCallback callback);

	/**
	 * The result arrives through the callback, not a return value.
	 */
	public abstract void configure(DmmConfigureCallback callback);

	/**
	 * 開発モードを返します。
	 * trueの場合、sandboxが有効となります。
	 * @return
	 */
	public abstract boolean isSandbox();

	/**
	 * すでにログイン済みのユーザーのAccessTokenを更新します。
	 * @param callback
	 */
	public abstract void updateAccessToken(DmmOlgIdAccessTokenCallback callback);

	/**
	 * AccessTokenの有効期限が切れている場合はtrueを返します。
	 * @return
	 */
	public abstract boolean isAccessTokenExpired();

	/**
	 * AccessTokenを更新可能なら true, それ以外は false
	 * @return
	 */
	public abstract boolean isAbleUpdateAccessToken();

	/**
	 * Accesstokenの有効期限を取得する
	 * @return
	 */
	public abstract Date getAccessTokenExpirationDate();

	/**
	 * エミュレータ向けビルドかどうかを返します。
	 * @return
	 */
	public abstract boolean isEmulator();

	/**
	 * AuthAgentを返します
	 * @return
	 */
	public abstract DmmOlgIdAuthAgent getAuthAgent();

	/**
	 * IAP決済完了通知を受け取るコールバック.
	 * @return DmmPaymentCallback
	 */
	public abstract DmmPaymentCallback getPaymentCallback();

	/**
	 * IAP決済完了通知を受け取るコールバックを登録します。
	 */
	public abstract void setPaymentCallback(DmmPaymentCallback paymentCallback);
}
