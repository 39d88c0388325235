/*
 * Turns each received push message into a system notification. onMessageReceived passes the data
 * Bundle to showNotification. That method adds the application's task id, wraps the Bundle in a
 * one-shot broadcast PendingIntent for NotificationClickReceiver, and posts a notification titled
 * with the app label, showing the "message" string in both its collapsed and expanded styles. On
 * Android O and later the channel is registered before the notification is posted.
 */
package com.lannorio.sdk.base.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.lannorio.sdk.OASISApplication;
import com.lannorio.sdk.base.communication.NotificationClickReceiver;

public class MyGcmListenerService extends GcmListenerService {
	private static final String CHANNEL_ID = "oasis_push";

	private void showNotification(Bundle data)
	{
		Intent viewIntent = new Intent(this, NotificationClickReceiver.class);
		// The task id goes into the same Bundle that becomes the intent extras, so the receiver
		// gets the push fields plus "paused_taskid". The cast requires the application to be an
		// OASISApplication.
		data.putInt("paused_taskid", ((OASISApplication)getApplication()).getTaskId());
		viewIntent.putExtras(data);
		// Seconds since the epoch serve as both the PendingIntent request code and the
		// notification id. Two messages in the same second share an id, and the later notification
		// replaces the earlier one.
		int requestID = (int) (System.currentTimeMillis() / 1000);
		// FLAG_ONE_SHOT lets the click intent be sent once; FLAG_IMMUTABLE keeps its extras from
		// being changed by whoever sends it.
		PendingIntent intent = PendingIntent.getBroadcast(getApplicationContext(), requestID, viewIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		// getString returns null when the push carries no "message" key, leaving the text empty.
		String message = data.getString("message");
		String packageName = getPackageName();
		PackageManager packageManager = getPackageManager();
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		ApplicationInfo applicationInfo;
		try{
			applicationInfo = packageManager.getApplicationInfo(packageName, 0);
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
			applicationInfo = getApplicationInfo();
		}
		
		String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
		int iconId = applicationInfo.icon;
		
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(message);
		bigTextStyle.setBigContentTitle(applicationName);
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
		.setSmallIcon(iconId)
		.setContentTitle(applicationName)
		.setContentText(message)
		.setAutoCancel(true)
		.setSound(soundUri)
		.setContentIntent(intent)
		.setStyle(bigTextStyle);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26. Creating a channel whose id already exists only updates
		// its name, so calling this for each message does no harm.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, applicationName, NotificationManager.IMPORTANCE_DEFAULT));
		}
		notificationManager.notify(requestID, notificationBuilder.build());
	}
	
	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		showNotification(data);
	}
}
