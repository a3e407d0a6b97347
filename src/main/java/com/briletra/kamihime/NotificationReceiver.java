/*
 * Posts the local notification that AppActivity.pushNotification scheduled once its alarm fires;
 * tapping the notification opens AppActivity.
 */
package com.briletra.kamihime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {

	private NotificationManager manager;

	@Override
	public void onReceive(Context context, Intent intent) {
		// 取得通知管理员
		manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		String id = intent.getStringExtra("uidKey");
		String message = intent.getStringExtra("message");
		Intent playIntent = new Intent(context, AppActivity.class);
		// The uidKey was already parsed as a number when the alarm was set, and it serves as the
		// request code so each key keeps its own tap intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, Integer.parseInt(id), playIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// 下面建立通知
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle("kamihime")
				.setContentText(message)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setSubText("");
		// Posting under the same numeric id lets removeMessageByKey cancel this notification, and
		// a later notification for that key replaces it.
		manager.notify(Integer.parseInt(id), builder.build());
	}

}
