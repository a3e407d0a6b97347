/*
 * Reads the SDK settings from a string map and checks them, throwing DmmOlgIdInitializeException
 * when a required value is missing. The constructor first reads the entries whose keys are the
 * same in every mode: the development mode, the emulator flag, the environment and the signature
 * public key. Then loadKey picks the Sandbox or Production key names, and initialize reads the
 * remaining values under those names before validate checks them. After construction the object
 * only exposes its values through getters.
 */
package com.galratix.android.sdk.olgid;

import com.galratix.android.sdk.olgid.error.DmmOlgIdInitializeException;

import java.io.Serializable;
import java.util.Map;

/**
 * 初期化設定を保持するクラスです。
 */
public class DmmOlgIdSetting implements Serializable {

	//=================================================================================
	// 定数
	//=================================================================================
	private static final long serialVersionUID = -3012653047308248473L;

	/**
	 * Chosen by loadKey from the sandbox flag, and decides which map keys initialize reads. It
	 * stays null until the constructor has run loadKey. Only the constructor reads it, so it is
	 * not serialized.
	 */
	private transient Key mConfigurationKey = null;

	/**
	 * Read under the chosen key set's names; validate rejects a null value for any of these three
	 * in every mode.
	 */
	private String mApplicationID;
	private String mConsumerKey;
	private String mConsumerSecret;

	/**
	 * Client id and secret are required only for non-sandbox, non-emulator builds; validate never
	 * checks the secret key.
	 */
	private String mAuthenticationClientID;
	private String mAuthenticationClientSecret;
	private String mAuthenticationSecretKey;
	/**
	 * Starts at 10 * 1000 = 10000 and is replaced only when the map has a value under the timeout
	 * key.
	 */
	private int mAuthenticationConnectionTimeout = 10 * 1000;
	private int mAuthenticationReadTimeout = 10 * 1000;
	/**
	 * Stays true unless the map has a value; Boolean.parseBoolean turns any text except a
	 * case-insensitive "true" into false.
	 */
	private boolean mAuthenticationIsSnsLink = true;
	private boolean mAuthenticationIsRegistrationLink = true;
	private String mOAuthSignaturePublicKey;

	private boolean mIsSandbox = false;
	private boolean mIsAdult = false;

	private String mEnvironment;
	private boolean mEmulator;

	//=================================================================================
	// 初期化
	//=================================================================================
	/**
	 * コンストラクタ
	 * 設定のマップから各項目を読み込み、検証します。
	 */
	public DmmOlgIdSetting(Map<String, String> settings) throws DmmOlgIdInitializeException {

		// A missing key gives null, and "sandbox".equalsIgnoreCase(null) is false, so the default
		// is production mode.
		mIsSandbox =
				Key.DevelopmentMode.Values.SANDBOX
						.equalsIgnoreCase(settings.get(Key.DevelopmentMode.Key));

		// parseBoolean(null) is false, so a missing isEmulator entry means a non-emulator build.
		mEmulator = Boolean.parseBoolean(settings.get(Key.EmulatorBuild.Key));

		String environment = settings.get(Key.EnvironmentMode.Key);
		// The accepted value is kept as written, so "STG" stays "STG" and isStaging still matches
		// it because the checks ignore case; a missing or unknown value, such as "qa", becomes
		// prod.
		if (Key.EnvironmentMode.Values.STAGING.equalsIgnoreCase(environment) ||
				Key.EnvironmentMode.Values.DEVELOPMENT.equalsIgnoreCase(environment)) {
			mEnvironment = environment;
		} else {
			mEnvironment = Key.EnvironmentMode.Values.PRODUCTION;
		}

		// Read under one fixed key in both modes, not through the key set; nothing validates it,
		// so it may stay null.
		mOAuthSignaturePublicKey = settings.get(Key.OAuthSignaturePublicKey.Key);

		// Putting this after initialize would make initialize call methods on a null key set and
		// throw NullPointerException.
		loadKey();

		initialize(settings);
	}

	//=================================================================================
	// Private Method
	//=================================================================================
	private void loadKey() {
		// Sandbox supplies names only for the app id and the consumer pair and returns null for
		// every authentication key; Production supplies all ten.
		if (mIsSandbox) {
			mConfigurationKey = new Sandbox();
		} else {
			mConfigurationKey = new Production();
		}
	}

	/**
	 * Each value is looked up by the name the key set returns: the application ID comes from appId
	 * in production mode and from appIdSandbox in sandbox mode.
	 */
	private void initialize(Map<String, String> settings) throws DmmOlgIdInitializeException {
		mApplicationID = settings.get(mConfigurationKey.getApplicationID());
		mConsumerKey = settings.get(mConfigurationKey.getConsumerKey());
		mConsumerSecret = settings.get(mConfigurationKey.getConsumerSecret());

		mAuthenticationClientID = settings.get(mConfigurationKey.getAuthenticationClientId());
		mAuthenticationClientSecret = settings.get(mConfigurationKey.getAuthenticationClientSecret());
		mAuthenticationSecretKey = settings.get(mConfigurationKey.getAuthenticationSecretKey());

		// Optional values replace the defaults only when present; text that is not a number makes
		// Integer.parseInt throw NumberFormatException, which is not the declared
		// DmmOlgIdInitializeException.
		if (settings.get(mConfigurationKey.getAuthenticationConnectionTimeout()) != null) {
			mAuthenticationConnectionTimeout =
					Integer.parseInt(settings.get(mConfigurationKey.getAuthenticationConnectionTimeout()));
		}
		if (settings.get(mConfigurationKey.getAuthenticationReadTimeout()) != null) {
			mAuthenticationReadTimeout =
					Integer.parseInt(settings.get(mConfigurationKey.getAuthenticationReadTimeout()));
		}
		if (settings.get(mConfigurationKey.getAuthenticationIsSnsLink()) != null) {
			mAuthenticationIsSnsLink =
					Boolean.parseBoolean(settings.get(mConfigurationKey.getAuthenticationIsSnsLink()));
		}
		if (settings.get(mConfigurationKey.getAuthenticationIsRegistrationLink()) != null) {
			mAuthenticationIsRegistrationLink =
					Boolean.parseBoolean(settings.get(mConfigurationKey.getAuthenticationIsRegistrationLink()));
		}

		// Runs last, so its checks see the values read from the map and not just the field
		// defaults.
		validate();
	}

	private void validate() throws DmmOlgIdInitializeException {

		// Checks run in a fixed order and the first missing value throws, so each attempt reports
		// one problem.
		if (mApplicationID == null) {
			throw new DmmOlgIdInitializeException("Application ID is not set, check your Configuration XML.");
		}

		if (mConsumerKey == null) {
			throw new DmmOlgIdInitializeException("Consumer Key is not set, check your Configuration XML.");
		}

		if (mConsumerSecret == null) {
			throw new DmmOlgIdInitializeException("Consumer Secret is not set, check your Configuration XML.");
		}

		//sandboxモードでない場合
		if (!mIsSandbox) {
			// With sandbox off and isEmulator "true" this check is skipped, so an emulator build
			// passes without a client id.
			if (!mEmulator && mAuthenticationClientID == null) {
				throw new DmmOlgIdInitializeException(
						"Authentication Client ID is not set, check your Configuration XML.");
			}
		}

		//sandboxモードでない場合
		if (!mIsSandbox) {
			// The same exemption applies here: the secret is required only when the build is
			// neither sandbox nor emulator.
			if (!mEmulator && mAuthenticationClientSecret == null) {
				throw new DmmOlgIdInitializeException(
						"Authentication Client Secret is not set, check your Configuration XML.");
			}
		}
	}

	//=================================================================================
	// Getter
	//=================================================================================
	public String getApplicationID() {
		return mApplicationID;
	}

	public String getConsumerKey() {
		return mConsumerKey;
	}

	public String getConsumerSecret() {
		return mConsumerSecret;
	}

	public String getAuthenticationClientID() {
		return mAuthenticationClientID;
	}

	public String getAuthenticationClientSecret() {
		return mAuthenticationClientSecret;
	}

	public String getAuthenticationSecretKey() {
		return mAuthenticationSecretKey;
	}

	public int getAuthenticationConnectionTimeout() {
		return mAuthenticationConnectionTimeout;
	}

	public int getAuthenticationReadTimeout() {
		return mAuthenticationReadTimeout;
	}

	public boolean getAuthenticationIsSnsLink() {
		return mAuthenticationIsSnsLink;
	}

	public boolean getAuthenticationIsRegistration() {
		return mAuthenticationIsRegistrationLink;
	}

	public String getOAuthSignaturePublicKey() {
		return mOAuthSignaturePublicKey;
	}

	public boolean isSandbox() {
		return mIsSandbox;
	}

	public boolean isAdult() {
		return mIsAdult;
	}

	public String getEnvironment() {
		return mEnvironment;
	}

	public boolean isStaging() {
		// Matches ignoring case, since mEnvironment keeps the spelling from the map.
		return Key.EnvironmentMode.Values.STAGING.equalsIgnoreCase(mEnvironment);
	}

	public boolean isDevelop() {
		return Key.EnvironmentMode.Values.DEVELOPMENT.equalsIgnoreCase(mEnvironment);
	}

	public boolean isProduction() {
		return Key.EnvironmentMode.Values.PRODUCTION.equalsIgnoreCase(mEnvironment);
	}

	public boolean isEmulator() {
		return mEmulator;
	}

	public boolean isEmulatorProductionBuild() {
		// True only for an emulator build outside sandbox mode; a sandbox emulator build returns
		// false.
		return !isSandbox() && mEmulator;
	}

	//=================================================================================
	// Sandbox
	//=================================================================================
	/**
	 * 本番環境用の xml の項目とsandboxの項目は別になります。
	 * value の値がsandboxに対応しているので、それを取得します。
	 *
	 */
	static final class Sandbox implements Key {
		/**
		 * Names looked up in sandbox mode for the three values validate requires in every mode.
		 */
		public static final String APP_ID = "appIdSandbox";
		public static final String CONSUMER_KEY = "consumerKeySandbox";
		public static final String CONSUMER_SECRET = "consumerSecretSandbox";

		@Override
		public String getApplicationID() {
			return APP_ID;
		}

		@Override
		public String getConsumerKey() {
			return CONSUMER_KEY;
		}

		@Override
		public String getConsumerSecret() {
			return CONSUMER_SECRET;
		}

		@Override
		public String getAuthenticationClientId() {
			// Null names for every authentication getter here mean initialize asks the map for a
			// null key; for a map that holds nothing there, client id, secret and secret key stay
			// null and the timeouts and link flags keep their defaults.
			return null;
		}

		@Override
		public String getAuthenticationClientSecret() {
			return null;
		}

		@Override
		public String getAuthenticationSecretKey() {
			return null;
		}

		@Override
		public String getAuthenticationConnectionTimeout() {
			return null;
		}

		@Override
		public String getAuthenticationReadTimeout() {
			return null;
		}

		@Override
		public String getAuthenticationIsSnsLink() {
			return null;
		}

		@Override
		public String getAuthenticationIsRegistrationLink() {
			return null;
		}

	}

	//=================================================================================
	// Production
	//=================================================================================
	/**
	 * 本番用の設定xmlに対応しています。
	 */
	static final class Production implements Key {

		/**
		 * Names looked up in production mode; all ten are non-null, so every authentication value
		 * can come from the map.
		 */
		public static final String APP_ID = "appId";
		public static final String CONSUMER_KEY = "consumerKey";
		public static final String CONSUMER_SECRET = "consumerSecret";
		public static final String AUTHENTICATION_CLIENT_ID = "authenticationClientId";
		public static final String AUTHENTICATION_CLIENT_SECRET = "authenticationClientSecret";
		public static final String AUTHENTICATION_SECRET_KEY = "authenticationSecretKey";
		public static final String AUTHENTICATION_CONNECTION_TIMEOUT = "authenticationConnectionTimeout";
		public static final String AUTHENTICATION_READ_TIMEOUT = "authenticationReadTimeout";
		public static final String AUTHENTICATION_IS_SNS_LINK = "authenticationIsSnsLink";
		public static final String AUTHENTICATION_IS_REGISTRATION_LINK = "authenticationIsRegistrationLink";

		@Override
		public String getApplicationID() {
			return APP_ID;
		}

		@Override
		public String getConsumerKey() {
			return CONSUMER_KEY;
		}

		@Override
		public String getConsumerSecret() {
			return CONSUMER_SECRET;
		}

		@Override
		public String getAuthenticationClientId() {
			return AUTHENTICATION_CLIENT_ID;
		}

		@Override
		public String getAuthenticationClientSecret() {
			return AUTHENTICATION_CLIENT_SECRET;
		}

		@Override
		public String getAuthenticationSecretKey() {
			return AUTHENTICATION_SECRET_KEY;
		}

		@Override
		public String getAuthenticationConnectionTimeout() {
			return AUTHENTICATION_CONNECTION_TIMEOUT;
		}

		@Override
		public String getAuthenticationReadTimeout() {
			return AUTHENTICATION_READ_TIMEOUT;
		}

		@Override
		public String getAuthenticationIsSnsLink() {
			return AUTHENTICATION_IS_SNS_LINK;
		}

		@Override
		public String getAuthenticationIsRegistrationLink() {
			return AUTHENTICATION_IS_REGISTRATION_LINK;
		}

	}

	//=================================================================================
	// 設定ファイルのキー(Key, Values)
	//=================================================================================
	/** 設定XMLキーの共通の親 */
	interface Key {

		/** アプリケーションIDのキー */
		String getApplicationID();

		/** OAuth Consumer Keyのキー */
		String getConsumerKey();

		/** OAuth Consumer Secretのキー */
		String getConsumerSecret();

		/** 認証クライアントIDのキー */
		String getAuthenticationClientId();

		/** 認証クライアントシークレットのキー */
		String getAuthenticationClientSecret();

		/** 認証シークレットキーのキー */
		String getAuthenticationSecretKey();

		/** AuthenticationApiに対する connect_timeout */
		String getAuthenticationConnectionTimeout();

		/** AuthenticationApiに対する read_timeout */
		String getAuthenticationReadTimeout();

		/** SNS連携ボタンの表示(default)：true */
		String getAuthenticationIsSnsLink();

		/** アカウント登録ボタンの表示(default)：true */
		String getAuthenticationIsRegistrationLink();

		/** DEVELOPMENT MODE */
		interface DevelopmentMode {
			/**
			 * Read before any key set exists; equalsIgnoreCase against SANDBOX makes "Sandbox" or
			 * "SANDBOX" select the sandbox key set too.
			 */
			String Key = "developmentMode";

			interface Values {
				String SANDBOX = "sandbox";
			}
		}

		/** ENVIRONMENT MODE */
		interface EnvironmentMode {
			/**
			 * Only the dev and stg values are kept as given; anything else makes the environment
			 * prod.
			 */
			String Key = "environment";

			interface Values {
				String DEVELOPMENT = "dev";
				String STAGING = "stg";
				String PRODUCTION = "prod";
			}
		}

		interface EmulatorBuild {
			/**
			 * Its value is parsed with Boolean.parseBoolean, so only a case-insensitive "true"
			 * marks an emulator build.
			 */
			String Key = "isEmulator";

			interface Values {
				String ENABLE = "true";
				String DISABLE = "false";
			}
		}

		interface OAuthSignaturePublicKey {
			/**
			 * Read in both modes from this one name, unlike the keys supplied by Sandbox or
			 * Production.
			 */
			String Key = "oauthSignaturePublicKey";
		}

	}
}
