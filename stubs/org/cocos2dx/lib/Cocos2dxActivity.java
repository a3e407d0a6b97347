/* Stand-in for the cocos2d-x engine, which is not here: plain, so the older version's classes can run. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/** Shows the view onCreateView() gives; with no GL thread, runOnGLThread runs the tasks in order on the UI thread. */
public abstract class Cocos2dxActivity extends Activity {
	private static Context sContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public void runOnGLThread(Runnable task) {
		mHandler.post(task);
	}
}
