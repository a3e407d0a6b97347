/*
 * Static bridge between the Cocos2d-x native game layer and Android. After init stores the
 * activity and billing helper, native code calls these static methods to start billing actions,
 * read build-time string resources, open URLs or the store page, and query device and package
 * details. Billing results travel the other way: the iab_ wrappers hop onto the GL thread and then
 * call the matching native methods. SmartBeat user ID and shutdown calls are forwarded as they
 * are.
 */
package com.briletra.bridge;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import com.galratix.games.kamihime.R;
import com.briletra.iab.InAppBillingHelper;
import com.smrtbeat.SmartBeat;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Bridge {
	// cocos2dのcocos2dxActivityのインスタンスを保持しておく
	private static Cocos2dxActivity _activity;
	/**
	 * May be null. Each billing method below then does nothing, and iabCanMakePayments reports
	 * false.
	 */
	private static InAppBillingHelper _iabHelper;

	// 初期化：ここでcocos2dのcocos2dxActivityのインスタンスを渡してもらう
	public static void init( Cocos2dxActivity activity, InAppBillingHelper iabHelper ) {
		// The resource getters, openUrl, gotoComment, getPackageName and the iab_ callbacks use
		// _activity without a null check, so init must run before any of them.
		_activity = activity;
		_iabHelper = iabHelper;
	}

	public static boolean iabCanMakePayments() {
		// A missing helper reads as "cannot pay" rather than throwing.
		return (_iabHelper == null ? false : _iabHelper.canMakePayments());
	}

	public static void iabPurchase( String productId, String payload ) {
		if (_iabHelper != null) {
			_iabHelper.purchase( productId, payload );
		}
	}

	public static void iabFinish( String productId, String paymentId ) {
		if (_iabHelper != null) {
			_iabHelper.finish( productId );
		}
	}

	public static void iabQueryInventory() {
		if (_iabHelper != null) {
			_iabHelper.queryInventory();
		}
	}

	// R.XXXXXとして定義済み

	//		app_static_host
	public static String getResourcesHost() {
		return _activity.getResources().getString(R.string.app_static_host);
	}

	//		app_api_host
	public static String getApiHost() {
		return _activity.getResources().getString(R.string.app_api_host);
	}
	//		app_logging_url_root
	public static String getLoggingUrlRoot() {
		return _activity.getResources().getString(R.string.app_logging_url_root);
	}
	//		app_client_id
	public static String getClientId() {
		return _activity.getResources().getString(R.string.app_client_id);
	}
	//		app_client_secret
	public static String getClientSecret() {
		return _activity.getResources().getString(R.string.app_client_secret);
	}
	//		app_is_r18
	public static String getIsR18() {
		return _activity.getResources().getString(R.string.app_is_r18);
	}
	//		TELL_ME_DOMAIN_API
	public static String getTellmedomainUrl() {
		return _activity.getResources().getString(R.string.TELL_ME_DOMAIN_API);
	}
	//		IS_USE_TELL_ME_DOMAIN_API
	public static String isUseTellmedoainApiFlag() {
		return _activity.getResources().getString(R.string.IS_USE_TELL_ME_DOMAIN_API);
	}
	//		IS_CHECK_VERSION
	public static String isCheckVersion() {
		return _activity.getResources().getString(R.string.IS_CHECK_VERSION);
	}
	//		MINIMUM_SDK_VERSION
	public static String getMinimumSdkVersion() {
		return _activity.getResources().getString(R.string.MINIMUM_SDK_VERSION);
	}
	//		X_API_KEY
	public static String getXapiKey() {
		return _activity.getResources().getString(R.string.X_API_KEY);
	}
	//		BLOW_FISH_KEY
	public static String getBlowFishKey() {
		return _activity.getResources().getString(R.string.BLOW_FISH_KEY);
	}
	//		app_is_show_build_version
	public static String getIsShowBuildVersion() {
		return _activity.getResources().getString(R.string.app_is_show_build_version);
	}
	//		RES_KEY
	public static String getXXkey() {
		return _activity.getResources().getString(R.string.RES_KEY);
	}
	/**
	 * @brief strings.xmlに定義した値を取得する。
	 * @param [in] key configのキー
	 */
	public static String getConfigString( final String key ) {
		// getIdentifier looks the name up at run time and returns 0 when no string resource
		// matches. getString(0) then throws NotFoundException, which is caught below so the method
		// returns "".
		int id = _activity.getResources().getIdentifier( key, "string", _activity.getPackageName() );
		String result = "";
		// キーで引けない場合は空文字列を返す。
		try {
			result = _activity.getResources().getString( id );
		}
		catch ( Resources.NotFoundException e ) {
		}
		return result;
	}
	/**
	 * @brief URLを開く。
	 * @param [in] url 指定のURL
	 */
	public static void openUrl( final String url ){
		Uri uri = Uri.parse( url );
		// ACTION_VIEW lets the system pick an app by the URI scheme. If none can handle it,
		// startActivity throws ActivityNotFoundException, and this method does not catch it.
		Intent it = new Intent( Intent.ACTION_VIEW, uri );
		_activity.startActivity( it );
	}


	// Cocos2d->Companyへ通知する用
	public static native void		initAllUpdateWithUrl( String AllUpdateUrl );
	public static native void		initHotUpdateWithUrl( String HotUpdateDomain );
	public static native String	getJSURLRoot();
	// Bridgeを初期化する（起動時にCocos2dから一回）
	public static native void nativeIabSetup();
	/**
	 * These are implemented on the native side. In this class they are called only from inside the
	 * GL-thread Runnables below.
	 */
	public static native void nativeIabOnPurchased( String productId, String receipt, String signature );
	public static native void nativeIabOnCancelled( String productId );
	public static native void nativeIabOnPurchaseFailed( String productId, int responseCode );
	/**
	 * @breif  IABのイベントを受け取る。
	 * @param [in] productId 購入された商品ID
	 * @param [in] receipt   領収書を表す文字列(Json形式)
	 * @param [in] signature 署名
	 */
	public static void iab_nativeIabOnPurchased( final String productId, final String receipt, final String signature ) {
		// runOnGLThread queues the call onto the Cocos2d-x GL thread, so native code receives the
		// billing result on its game thread rather than the caller's thread. The parameters are
		// final so the anonymous Runnable can capture them.
		_activity.runOnGLThread( new Runnable() {
			public void run() {
				Bridge.nativeIabOnPurchased( productId, receipt, signature );
			}
		} );
	}
	/**
	 * @breif  IABのイベントを受け取る。
	 * @param [in] productId 購入が中止された商品ID
	 */
	public static void iab_nativeIabOnCancelled( final String productId ) {
		// Same GL-thread hop as the purchase callback, carrying only the product ID.
		_activity.runOnGLThread( new Runnable() {
			public void run() {
				Bridge.nativeIabOnCancelled( productId );
			}
		} );
	}
	/**
	 * @breif  IABのイベントを受け取る。
	 * @param [in] productId  購入に失敗した商品ID
	 * @param [in] responseCode 購入失敗を表す結果コード
	 */
	public static void iab_nativeIabOnPurchaseFailed( final String productId, final int responseCode ) {
		// Same GL-thread hop. The int responseCode is passed through unchanged.
		_activity.runOnGLThread( new Runnable() {
			public void run() {
				Bridge.nativeIabOnPurchaseFailed( productId, responseCode );
			}
		} );
	}

	/**
	 * @breif  コメントページへ遷移する。
	 */
	public static void gotoComment(){
		//自身のアプリのパッケージ名を取得する
		final String appPackageName = _activity.getPackageName();
		try {
			//GooglePlayストアアプリで開く
			_activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appPackageName ) ) );
		} catch ( android.content.ActivityNotFoundException anfe ) {
			//GooglePlayストアアプリが入っていない場合はWebで開く
			_activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=" + appPackageName ) ) );
		}
	}


	/**
	 * OSバージョン
	 * @breif AndroidSystem ver
	 * return Androidのバージョン
	 */
	public static String getSystemVersion(){
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * 機種
	 * @breif 機種取得
	 * return model
	 */
	public static String getOSModel(){
		return android.os.Build.MODEL;
	}

	/**
	 * @breif PackageName
	 */
	public static String getPackageName(){
		return _activity.getPackageName();
	}

	/**
	 * @breif VersionCode
	 */
	public static String getVersionCode(){
		String version = "";
		PackageManager pm = _activity.getApplicationContext().getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(
					_activity.getApplicationContext().getPackageName(), 0);
			// The int versionCode becomes a string by concatenation, for example 42 becomes "42".
			// If NameNotFoundException is thrown, the stack trace is printed and "" is returned.
			version = packageInfo.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * targetSdkVersion
	 */
	public static String getTargetSdkVersion(){
		// The int is converted to a string the same way as versionCode, for example 28 becomes
		// "28".
		return _activity.getApplicationInfo().targetSdkVersion + "";
	}

	/**
	 * スマートビートのユーザーIdを設定する。
	 * @param [in] ユーザーID
	 */
	public static void setUserId( String userId ){
		SmartBeat.setUserId( userId );
	}

	/**
	 * @breif 本番動作用フラグの取得
	 */
	public static String getIsProduction(){
		// The raw resource string is returned and callers interpret it. A missing resource ID
		// would already fail at compile time, since R.string is generated.
		return _activity.getResources().getString(R.string.IS_PRODUCTION);
	}

	/*
	 * スマートビートの送信を完全に止める。
	 */
	public static void stopSmartBeat() {
		// Unlike setUserId, which passes a value through, this turns off SmartBeat's sending.
		SmartBeat.disable();
	}

}
