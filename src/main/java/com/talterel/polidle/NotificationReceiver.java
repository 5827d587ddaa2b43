/*
 * Handles one broadcast per alarm by reading its message and id extras and posting a single
 * notification built from them, which removes itself once tapped.
 */
package com.talterel.polidle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Receives the alarms that TalterelMainActivity.ScheduleLocalNotification sets, and posts each
 * message under its messageId, the id that ClearAllLocalNotifications cancels.
 */
public class NotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive (Context context, Intent intent)
	{
		String message = intent.getStringExtra("message");
		// A missing messageId extra gives 0, so all such broadcasts share notification id 0 and
		// each one replaces the one before.
		int messageId = intent.getIntExtra("messageId", 0);
		
		Log.d("NotificationReceiver", "Posting notification " + messageId + " with message " + message);
		
		// Tapping the notification opens the game.
		Intent gameIntent = new Intent(context, TalterelMainActivity.class);
		// With SINGLE_TOP, a game activity already on top of its task is reused rather than
		// stacked again.
		gameIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Using messageId as the request code gives each notification its own PendingIntent
		// instead of one shared by equal intents.
		PendingIntent contentIntent = PendingIntent.getActivity(context, messageId, gameIntent, 0);
		
		Notification.Builder builder;
		// From Android O a notification must name a channel; older releases have no channels, so
		// they take the one-argument builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel that TalterelMainActivity.createNotificationChannel creates
			builder = new Notification.Builder(context, "pocket_politics");
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(messageId, builder.build());
	}
}
