/* Stand-in for the cocos2d-x engine, which is not here: plain, so the older version's classes can run. */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
	/** Logs the script that the engine would run. */
	public static int evalString(String script) {
		Log.i("Cocos2dxJavascriptJavaBridge", script);
		return 0;
	}
}
