/*
 * Hosts the Cocos2d-x game as its Android activity and offers static helpers that act on the
 * instance stored in app. onCreate records the READ_PHONE_STATE grant, starts TalkingData, builds
 * the billing helper and hands it to Bridge, and stores the instance last. Lifecycle callbacks
 * feed TalkingData and SmartBeat and report notification opens to Repro. Activity results go first
 * to DMMOlgdSdk and then to billing. Local notifications are scheduled through AlarmManager for
 * NotificationReceiver to post.
 */
package com.briletra.kamihime;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.core.app.NotificationManagerCompat;
import android.view.Window;

import com.briletra.bridge.Bridge;
import com.briletra.iab.InAppBillingHelper;
import com.smrtbeat.SmartBeat;
import com.tendcloud.tenddata.TalkingDataGA;

import io.repro.android.Repro;

import java.util.Calendar;

import jp.co.seldalia.KamihimeBrowser.utils.DeviceIdFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity {

	/**
	 * Assigned as the last step of onCreate; pushMessage, removeMessageByKey,
	 * isAllowedNotification, isSuperUser and both dialog helpers dereference it, so they need the
	 * activity to have been created first.
	 */
	private static AppActivity app = null;
	public NotificationManager mNotificationManager;
	private InAppBillingHelper _iabHelper = null;
	// 1 when the app holds READ_PHONE_STATE, else 0
	public static int isGotReadPhoneState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// requestWindowFeature has to run before any content is set, which is why it precedes
		// super.onCreate.
		super.onCreate(savedInstanceState);
		// Checked once per creation; getDeviceId_2 reads only this flag, so a grant made later is
		// seen after the activity is created again.
		isGotReadPhoneState = checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ? 1 : 0;
		 // talking data init
        initTalkingDataGA();
        
        // iab helper
        _iabHelper = new InAppBillingHelper(this);
		// Bridge gets the same helper that onActivityResult feeds and onDestroy disposes.
		Bridge.init(this, _iabHelper);
        
		 mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
       
        app = this;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// The extra is removed once reported, so onResume, which checks the same key after a
			// new intent, does not report the open a second time.
			if (extras.containsKey("repro")) {
				Repro.trackNotificationOpened(extras.getString("repro"));
				intent.removeExtra("repro");
			}
		}
		// Replacing the stored intent lets onResume and later getIntent calls see the newest
		// launch instead of the first one.
		setIntent(intent);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        TalkingDataGA.onResume(this);
        SmartBeat.notifyOnResume(this);
        
        // Covers a cold start from a notification, where the extra comes in the launch intent and
        // onNewIntent does not run.
        Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.containsKey("repro")) {
				Repro.trackNotificationOpened(extras.getString("repro"));
				intent.removeExtra("repro");
			}
		}
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        TalkingDataGA.onPause(this);
        SmartBeat.notifyOnPause(this);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (_iabHelper != null)
			_iabHelper.dispose();
		_iabHelper = null;
		
	}
	
	public static AppActivity getAppActivity()
	{
		return app;
	}
	
	private void initTalkingDataGA (){
		TalkingDataGA.sPlatformType = 1;
		try {
			// Both ids come from manifest meta-data; if the package lookup fails, TalkingData is
			// still initialized, with empty ids.
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(),  PackageManager.GET_META_DATA);
			String appid = appInfo.metaData.getString("TD_APP_ID");
			String channelid = appInfo.metaData.getString("TD_CHANNEL_ID");
			TalkingDataGA.init(this.getApplicationContext(), appid, channelid);
		} catch (PackageManager.NameNotFoundException e) {
			TalkingDataGA.init(this.getApplicationContext(), "", "");
			e.printStackTrace();
		}
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		 Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
	     // create a stencil buffer
	     glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
	     return glSurfaceView;	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		// Every result reaches DMMOlgdSdk first, and it logs billing results as unknown requests;
		// only request code 200023 then goes on to the billing helper.
		DMMOlgdSdk.getInstance().onActivityResult(requestCode, resultCode, data);

		// InAppBilling
		if (requestCode == 200023) {
			if (_iabHelper.handleActivityResult(requestCode, resultCode, data))
				return;
		}
	}
	
	public void pushNotification(String uidKey, String message, int delay) {
		try {
			// A non-numeric uidKey throws here and the catch below drops the request, so nothing
			// is scheduled. For example, pushNotification("7", "Hi", 3600) clears shown
			// notification 7 and sets an alarm one hour ahead.
			int _uidKey = Integer.parseInt(uidKey);
			clearNotify(_uidKey);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.add(Calendar.SECOND, delay);
			
			Intent intent = new Intent(this, NotificationReceiver.class);
			intent.putExtra("uidKey", uidKey);
			intent.putExtra("message", message);
			// uidKey is used as the request code so each key keeps its own broadcast
			PendingIntent pi = PendingIntent.getBroadcast(this, Integer.parseInt(uidKey), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires at wall-clock time even while the device sleeps;
			// NotificationReceiver then posts the message under id 7 in the example.
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void clearNotify(int notifyId) {
		// Cancels only a notification already posted under this id; an alarm set by
		// pushNotification for the same key stays scheduled.
		mNotificationManager.cancel(notifyId);
	}
	
	private void clearAllNotify() {
		mNotificationManager.cancelAll();
	}

	
	public static String getDeviceId_2()
	{
		String ret = "";
		// Returns an empty string whenever the permission was missing at onCreate, without calling
		// DeviceIdFactory.
		if(isGotReadPhoneState == 1){
			ret = new DeviceIdFactory().makeDeviceId(Cocos2dxActivity.getContext());
		}else {
			
			System.out.println("getDeviceId return -");
		}
		return ret;
	}
	
	
	
	public static void pushMessage(String uidKey, String message, int delay)
	{
		app.pushNotification(uidKey, message, delay);
	}
	
	public static void removeMessageByKey(String uidKey)
	{
		app.clearNotify(Integer.parseInt(uidKey));
	}
	
	public static boolean isAllowedNotification() 
	{
		return NotificationManagerCompat.from(app).areNotificationsEnabled();
	}
	
	// 返回版本名称(versionName)， eg. 1.0.0
	public static String getVersionStr() 
	{
		String versionName = "";
		Context context = Cocos2dxActivity.getContext();
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		// Stays empty when the package lookup fails, since that exception is swallowed.
		return versionName;
	}

	
	public static boolean isSuperUser()
	{
		return Root.root(app);
	}
	
	public static void showAlertDialog(final String title, final String message)
	{
		// Dialogs must be built on the UI thread, so the work is posted there and this helper can
		// be called from any thread.
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(app).create();
				alertDialog.setTitle(title);
				alertDialog.setMessage(message);
				alertDialog.show();
			}
		});
		
	}
	
	public static void showDeprecated(final String title, final String message)
	{
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(app);
				// Pressing OK calls Bridge.gotoComment and then shows a new dialog from the same
				// builder; with setCancelable(false), the prompt comes back after every OK.
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
		              @Override
		              public void onClick(DialogInterface dialog,int which) 
		              { 
		            	  Bridge.gotoComment();
		                  AlertDialog alertDialog = builder.create();
		                  alertDialog.show();
		              } 
		            });
				builder.setCancelable(false);
				builder.setMessage(message);
				builder.setTitle(title);
				AlertDialog alertDialog = builder.create();
                alertDialog.show();
			}
		});
	}
}
