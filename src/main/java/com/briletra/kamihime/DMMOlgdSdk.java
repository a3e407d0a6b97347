/*
 * Runs the DmmOlgId login flow and reports its outcome to JavaScript. The game first stores a
 * validity callback URL through DMMSetupLogin or DMMSetupMigration and then calls DMMLogin. When
 * login returns false, an internal session is published at once; otherwise the login activity's
 * result arrives in onActivityResult and publishes it there. A successful publish calls getOlgId
 * with the stored URL. mGetOlgIdCallback then evaluates pitaya.ReceiveAccessToken or
 * pitaya.FailToReceiveAccessToken on the GL thread, and a CheckUserError of 2000 starts profile
 * registration, whose successful result calls getOlgId again.
 */
package com.briletra.kamihime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galratix.android.sdk.olgid.DmmGetOlgIdCallback;
import com.galratix.android.sdk.olgid.DmmGetOlgIdProgress;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.DmmOlgIdAccessTokenCallback;
import com.galratix.android.sdk.olgid.DmmOlgIdResult;
import com.briletra.bridge.Bridge;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class DMMOlgdSdk {
	private static DMMOlgdSdk _instance = null;

	/**
	 * Empty until DMMSetupLogin or DMMSetupMigration runs; getDMMOlgID passes whatever it holds,
	 * so one of them has to run before the login flow starts.
	 */
	String mOlgIdValidityCallbackURL = "";

	private static final String LOGIN_CALLBACK = "/auth/tokens";

	private static final String MIGRATE_CALLBACK = "/auth/guests/me";

	// アクセストークンの更新・セッションの発行のコールバックです。
	private DmmOlgIdAccessTokenCallback mAccessTokenCallback = new DmmOlgIdAccessTokenCallback() {
		@Override
		public void onSuccess(DmmOlgId sender, Kind kind) {
			// Only a published internal session moves the flow on, through getDMMOlgID; token
			// updates and extensions are only logged.
			if(kind == Kind.PUBLISH_INT_SESSION)
			{
				getDMMOlgID();
				
			}
			else
			{
				String toastMessage = "";
				switch (kind) {
				case UPDATE_ACCESS_TOKEN:
					toastMessage = "Access Tokenアップデート成功";
					break;
	
				case EXTEND_ACCESS_TOKEN:
					toastMessage = "Access Token期限延長成功";
					break;
	
				case PUBLISH_INT_SESSION:
					toastMessage = "Intセッション発行完了";
					break;
				}
				Log.e("OLGD", toastMessage);
			}
		}

		@Override
		public void onFailure(DmmOlgId sender, Kind kind, ErrorKind errorKind) {

			String errorMessage = "：不明なエラー：";

			switch (errorKind) {
			case REQUIRE_LOGIN:
				errorMessage = "：ログインしていません：";
				break;

			case NO_NEED_UPDATE:
				errorMessage = "：アクセストークンの更新は必要ありません：";
				break;

			case ACCESS_TOKEN_EXPIRED:
				errorMessage = "：アクセストークンの期限が切れています：";
				break;
			}

			// For example, kind UPDATE_ACCESS_TOKEN with REQUIRE_LOGIN logs UPDATE_ACCESS_TOKEN,
			// then the matching message, then REQUIRE_LOGIN, joined with no spaces.
			errorMessage = kind.name() + errorMessage + errorKind.name();
			Log.e("OLGD", errorMessage);
		}

		@Override
		public void onApiFailure(DmmOlgId sender, Kind kind, String errorID, String errorMessage) {
			// LinkedHashMap keeps insertion order, so the log lists kind, error id and message in
			// the order they were put.
			Map<String, String> informationMap = new LinkedHashMap<String, String>();

			// Trace information
			informationMap.put("Access Token Method Error method kind", kind.name());
			informationMap.put("Error ID", errorID);
			informationMap.put("Error Message", errorMessage);

			StringBuilder sb = new StringBuilder();
			for (String key : informationMap.keySet()) {
				String description = informationMap.get(key);
				sb.append(key).append(" : ").append(description).append('\n');
			}

			Log.e("OLGD", sb.toString());
		}

	};

	// OLGID登録・ログイン・有効性チェックのコールバックです。
	private DmmGetOlgIdCallback mGetOlgIdCallback = new DmmGetOlgIdCallback() {
		@Override
		public void onSuccess(DmmOlgId sender, final DmmOlgIdResult result) {
			// Posted to the GL thread because the JavaScript bridge is evaluated there; the
			// response body is placed inside a single-quoted string literal.
			AppActivity.getAppActivity().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxJavascriptJavaBridge.evalString("pitaya.ReceiveAccessToken('" + result.getCallbackResponseBody() + "')");
				}
			});
		}

		@Override
		public void onFailure(DmmOlgId sender, DmmGetOlgIdProgress progress, DmmOlgIdResult result) {
			// Values are Object because the OlgIdValidityError case stores the raw response body;
			// each value becomes text through toString when the log is built.
			Map<String, Object> informationMap = new LinkedHashMap<String, Object>();

			// Trace information
			informationMap.put("getOlgId error occurred current progress", progress.name());
			informationMap.put("Error Kind", result.getErrorKind().name());

			int checkUserErrorCode;
			String description;
			int callbackHttpStatusCode;
			Object callbackHttpResponseBody;
			boolean registered;
			switch (result.getErrorKind()) {
			case HttpStatusError:
				informationMap.put("Http Status Code", Integer.toString(result.getErrorCode()));
				// falls through to also record the cause

			case NetworkError:
			case Unknown:
				// HttpStatusError, NetworkError and Unknown all record the cause's stack trace,
				// once in the map and once on standard error.
				Throwable cause = result.getCause();

				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				cause.printStackTrace(pw);
				pw.flush();

				informationMap.put("Throwable description", sw.toString());
				cause.printStackTrace();

				break;
			case CheckUserError:
				checkUserErrorCode = result.getErrorCode();
				informationMap.put("Check user error Code", Integer.toString(checkUserErrorCode));

				// 2000: profile not registered yet
				if (2000 == checkUserErrorCode) {

					// The result of the registration started here comes back through
					// onActivityResult, where RESULT_OK calls getDMMOlgID again; a false return
					// shows an error dialog instead.
					registered = DmmOlgId.getInstance().registerProfile(AppActivity.getAppActivity());

					if (!registered) {
						AppActivity.showAlertDialog("Error", "Register Profile Error");
					}
				}

				break;
			case OlgIdValidityError:
				callbackHttpStatusCode = result.getCallbackStatusCode();
				callbackHttpResponseBody = result.getCallbackResponseBody();
				informationMap.put("Callback Http Status Code", Integer.toString(callbackHttpStatusCode));
				informationMap.put("Callback Response Body", callbackHttpResponseBody);

				break;
			default:
				break;
			}

			StringBuilder sb = new StringBuilder();
			for (String key : informationMap.keySet()) {
				description = informationMap.get(key).toString();
				sb.append(key).append(" : ").append(description).append('\n');
			}

			Log.e("OLGD", sb.toString());
			// JavaScript hears of the failure in every case, even the 2000 case that has just
			// started profile registration.
			AppActivity.getAppActivity().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxJavascriptJavaBridge.evalString("pitaya.FailToReceiveAccessToken('')");
				}
			});
		}

		// Cancellation evaluates neither JavaScript callback.
		@Override
		public void onCancel(DmmOlgId sender) {
		}

	};

	/**
	 * Created lazily on first use; the static entry points and AppActivity.onActivityResult share
	 * this one instance and its callback URL.
	 */
	public static DMMOlgdSdk getInstance() {
		if (_instance == null) {
			_instance = new DMMOlgdSdk();
		}
		return _instance;
	}

	/**
	 * Receives every activity result that AppActivity forwards. A successful login publishes the
	 * internal session and a successful profile registration retries getOlgId; any other result,
	 * including other request codes, is only logged.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		if (requestCode == DmmOlgId.REQUEST_LOGIN_OR_REGISTER_USER_ACTIVITY && resultCode == Activity.RESULT_OK) {
			publishInternalSession();
		}
		else if (requestCode == DmmOlgId.REQUEST_REGISTER_PROFILE_ACTIVITY && resultCode == Activity.RESULT_OK)
		{

			getDMMOlgID();
		}
		else
		{
			Map<String, String> map = new LinkedHashMap<String, String>();
			
			map.put("onActivityResult", "");
			String requestFunction = "不明なリクエストコード";
			switch (requestCode) {
			case DmmOlgId.REQUEST_REGISTER_PROFILE_ACTIVITY:
				requestFunction = "プロフィール登録";
				break;
			case DmmOlgId.REQUEST_LOGIN_OR_REGISTER_USER_ACTIVITY:
				requestFunction = "ログイン/会員登録";
				break;
			}
			
			map.put("Request type : ", requestFunction);


			switch (resultCode) {
			case Activity.RESULT_OK:
				map.put("Result : ", "処理成功");
				break;
			case Activity.RESULT_CANCELED:
				map.put("Result : ", "キャンセル");
				break;
			case DmmOlgId.RESULT_CODE_LOGIN_REGISTER_NG:
				map.put("Result : ", "失敗");

				if (data != null) {
					Bundle bundle = data.getExtras();

					if (bundle.containsKey("error_code")) {
						String errorCode = bundle.getString("error_code");
						map.put("Error Code : ", errorCode);
					}
					if (bundle.containsKey("error_message")) {
						String description = bundle.getString("error_message");
						map.put("Error description : ", description);
					}
					if (bundle.containsKey("failing_url")) {
						String failingURL = bundle.getString("failing_url");
						map.put("Failing URL : ", failingURL);
					}
				}
				break;
			case DmmOlgId.RESULT_CODE_REGISTER_PROFILE_NG:
				map.put("Result : ", "失敗");

				if (data != null) {
					Bundle bundle = data.getExtras();

					if (bundle.containsKey("http_status")) {
						map.put("HTTPステータスエラー ステータスコード : ",
								Integer.toString(bundle.getInt("http_status")));
					}
					if (bundle.containsKey("already_register")) {
						map.put("プロフィール登録済みエラー", "");
					}
					
					if (bundle.containsKey("network")) {
						Throwable error = (Throwable) bundle.getSerializable("network");

						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						error.printStackTrace(pw);
						map.put("Network Error Throwable description : ", sw.toString());
					}
					if (bundle.containsKey("user_check")) {
						map.put("UserCheck エラー : ", Integer.toString(bundle.getInt("user_check")));
					}
					if (bundle.containsKey("fatal_error")) {
						Throwable error = (Throwable) bundle.getSerializable("fatal_error");

						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						error.printStackTrace(pw);
						map.put("Fatal Parsing Error Throwable description : ", sw.toString());
					}
					if (bundle.containsKey("unknown")) {
						map.put("unknown error : ", "");
					}
				}
				break;

			}

			StringBuilder sb = new StringBuilder();
			for (String key : map.keySet()) {
				String description = map.get(key);
				// Keys here already end in a separator, so key and value are joined directly,
				// unlike in the other logs.
				sb.append(key).append(description).append('\n');
			}

			Log.e("OLGD", sb.toString());
		}
	}

	public static void DMMSetupLogin(String deviceId) {
		String urlRoot = Bridge.getJSURLRoot();
		getInstance().initRequestCallBackUrl(urlRoot + LOGIN_CALLBACK, deviceId);
	}

	/**
	 * Same as DMMSetupLogin but uses MIGRATE_CALLBACK; whichever setup ran last decides the URL.
	 */
	public static void DMMSetupMigration(String deviceId) {
		String urlRoot = Bridge.getJSURLRoot();
		getInstance().initRequestCallBackUrl(urlRoot + MIGRATE_CALLBACK, deviceId);
	}

	private void initRequestCallBackUrl(String url, String deviceId) {
		mOlgIdValidityCallbackURL = url;
		// The device id is appended as the uuid query parameter: for root R and id abc,
		// DMMSetupLogin stores R/auth/tokens?uuid=abc.
		mOlgIdValidityCallbackURL = mOlgIdValidityCallbackURL + "?uuid=" + deviceId;
	}

	private void getDMMOlgID() {
		DmmOlgId.getInstance().getOlgId(mGetOlgIdCallback, mOlgIdValidityCallbackURL);
	}
	
	private void publishInternalSession() {
		DmmOlgId.getInstance().publishInternalSession(mAccessTokenCallback);
	}

	// ユーザのログイン/会員登録を行います。
	// login が false を返した場合は内部セッションを発行します。
	public static void DMMLogin() {
		// When login returns true, the flow resumes in onActivityResult, where RESULT_OK for
		// REQUEST_LOGIN_OR_REGISTER_USER_ACTIVITY publishes the session.
		boolean loggedIn = DmmOlgId.getInstance().login(AppActivity.getAppActivity());
		if (!loggedIn) {
			getInstance().publishInternalSession();
		}
	}

}
