/*
 * Runs one scripted session of TalterelMainActivity under Robolectric and prints results instead
 * of asserting them. The session covers sign-in, achievements, two notifications fired and then
 * cleared, disk space and sign-out. Log output is sent to standard output, so
 * NotificationReceiver's debug lines show up among the printed results.
 */
package com.talterel.polidle;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: Android launches TalterelMainActivity, then this does the game's Unity scripts' part
 * and calls its public methods by name, printing what each gives back.
 * Run with: mvn -q test -Dtest=UnityScriptsExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptsExample
{
	@Test
	public void playTheGame() throws Exception
	{
		// Sends android.util.Log calls, such as NotificationReceiver's Log.d, to the console.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		TalterelMainActivity game = Robolectric.buildActivity(TalterelMainActivity.class, launch).setup().get();

		game.AuthenticateGCUser();
		System.out.println("IsUserGCConnected: " + game.IsUserGCConnected());
		game.UnlockAchievement("first_vote");
		game.UnlockAchievement("landslide");
		game.ShowAchievements();
		// The printed extras hold the "unlocked" list in unlock order.
		System.out.println("achievements screen: " + shadowOf(game).getNextStartedActivityForResult().intent.getExtras());

		game.ScheduleLocalNotification("Your campaign needs you", 60);
		game.ScheduleLocalNotification("The polls are open", 120);
		ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
		// Sending every alarm skips the 60 and 120 second waits. The looper idle below then
		// delivers both broadcasts, so two notifications are counted.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowNotificationManager notifications = shadowOf(game.getSystemService(NotificationManager.class));
		System.out.println("notifications posted: " + notifications.size());
		game.ClearAllLocalNotifications();
		System.out.println("after clearing: " + alarms.getScheduledAlarms().size() + " alarms, " + notifications.size() + " notifications");

		// The device's disks, in blocks of 4096 bytes
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 4000000, 1000000, 1000000);
		// No storage permission is granted here, so GetTotalBytesAvailable measures the data
		// directory: 1000000 × 4096 = 4096000000 bytes.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8000000, 2000000, 2000000);
		System.out.println("GetTotalBytesAvailable: " + game.GetTotalBytesAvailable());
		System.out.println("GetExternalBytesAvailable: " + game.GetExternalBytesAvailable());

		game.SignOutOfGameCenter();
		// Sign-out disconnects the client, so false is printed.
		System.out.println("after SignOutOfGameCenter, IsUserGCConnected: " + game.IsUserGCConnected());
	}
}
