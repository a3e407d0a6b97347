/* Stand-in for the DMM OLG ID SDK's implementation and DMM's sign-in service, which can't be had here. */
package com.galratix.android.sdk.olgid;

/** The outcome of getOlgId: the callback's status and body, or what went wrong. */
public class DmmOlgIdResult {
	public enum ErrorKind { HttpStatusError, NetworkError, Unknown, CheckUserError, OlgIdValidityError }

	private final ErrorKind mErrorKind;
	private final int mErrorCode;
	private final Throwable mCause;
	private final int mCallbackStatusCode;
	private final Object mCallbackResponseBody;

	DmmOlgIdResult(ErrorKind errorKind, int errorCode, Throwable cause, int callbackStatusCode,
			Object callbackResponseBody) {
		mErrorKind = errorKind;
		mErrorCode = errorCode;
		mCause = cause;
		mCallbackStatusCode = callbackStatusCode;
		mCallbackResponseBody = callbackResponseBody;
	}

	public ErrorKind getErrorKind() {
		return mErrorKind;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public Throwable getCause() {
		return mCause;
	}

	public int getCallbackStatusCode() {
		return mCallbackStatusCode;
	}

	public Object getCallbackResponseBody() {
		return mCallbackResponseBody;
	}
}
