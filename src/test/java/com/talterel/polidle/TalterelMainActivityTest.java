/*
 * Drives TalterelMainActivity under Robolectric the way Android and the game's scripts would. Each
 * test launches it through the package's launch intent, calls its public methods and checks the
 * system services they touch through Robolectric shadows. Sign-in state is asserted right after
 * each call, and the sign-in opt-out is read back from the activity's preferences under
 * OPT_OUT_AUTO_LOGIN. Notification tests send the scheduled alarms' PendingIntents and then idle
 * the main looper, so NotificationReceiver has run before the posted notification is read.
 */
package com.talterel.polidle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TalterelMainActivityTest
{
	/**
	 * Set by launch and kept so that tests can pause, stop and restart the same activity later.
	 */
	private ActivityController<TalterelMainActivity> controller;

	/** Starts the activity as Android does, through the package's launch intent. */
	private TalterelMainActivity launch()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() takes the activity through create, start, post-create, resume and visible, as a
		// real launch does.
		controller = Robolectric.buildActivity(TalterelMainActivity.class, intent).setup();
		return controller.get();
	}

	private static boolean optedOut(TalterelMainActivity activity)
	{
		// False when the flag was never written, so a fresh install counts as not opted out.
		return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(TalterelMainActivity.OPT_OUT_AUTO_LOGIN, false);
	}

	@Test
	public void launchIntentStartsActivityWithNotificationChannel()
	{
		TalterelMainActivity activity = launch();
		assertEquals(TalterelMainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
		NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("pocket_politics");
		assertEquals("Pocket Politics", channel.getName());
		assertEquals("Pocket Politics Alerts", channel.getDescription());
	}

	@Test
	public void freeStorageIsExternalWithWritePermissionElseDataDirectory()
	{
		TalterelMainActivity activity = launch();
		// registerStats takes total, free and available blocks. Without WRITE_EXTERNAL_STORAGE the
		// data directory counts, giving 25 available blocks × BLOCK_SIZE bytes.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 25);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1500000, 1000000);
		assertEquals(25L * ShadowStatFs.BLOCK_SIZE, activity.GetTotalBytesAvailable());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Once the permission is granted, the external directory's 1000000 available blocks count
		// instead.
		assertEquals(1000000L * ShadowStatFs.BLOCK_SIZE, activity.GetTotalBytesAvailable());
	}

	@Test
	public void signInConnectsOnStartAfterSuccessUnlessOptedOut()
	{
		TalterelMainActivity activity = launch();
		assertFalse(activity.IsUserGCConnected());
		activity.AuthenticateGCUser();
		assertTrue(activity.IsUserGCConnected());

		// Stopping disconnects. Restart runs onRestart and onStart, which reconnect because the
		// earlier sign-in succeeded.
		controller.pause().stop();
		assertFalse(activity.IsUserGCConnected());
		controller.restart();
		assertTrue(activity.IsUserGCConnected());

		controller.pause().stop();
		// commit writes synchronously, so the opt-out is stored before restart reads it.
		activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(TalterelMainActivity.OPT_OUT_AUTO_LOGIN, true).commit();
		controller.restart();
		// With the opt-out stored, neither onStart nor AuthenticateGCUser connects; only the
		// explicit PresentGameCenterLogin does.
		activity.AuthenticateGCUser();
		assertFalse(activity.IsUserGCConnected());
		activity.PresentGameCenterLogin();
		assertTrue(activity.IsUserGCConnected());
	}

	@Test
	public void connectionFailureStartsAccountPickerOrShowsToast()
	{
		TalterelMainActivity activity = launch();
		PendingIntent picker = PendingIntent.getActivity(activity, 0, new Intent("pick_account"), 0);
		// A failure that carries a resolution PendingIntent launches it through
		// startIntentSenderForResult under request code 2000.
		activity.onConnectionFailed(new ConnectionResult(4, picker));
		assertEquals(2000, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		// Cancelling the picker stores the opt-out and stays disconnected, while RESULT_OK clears
		// the opt-out and connects.
		activity.onActivityResult(2000, Activity.RESULT_CANCELED, null);
		assertTrue(optedOut(activity));
		assertFalse(activity.IsUserGCConnected());
		activity.onActivityResult(2000, Activity.RESULT_OK, null);
		assertFalse(optedOut(activity));
		assertTrue(activity.IsUserGCConnected());

		// A failure without a resolution only shows a toast: SERVICE_MISSING asks for an update,
		// and any other code, such as 7 here, gets the general message.
		activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
		assertEquals("Please update Google Play to login.", ShadowToast.getTextOfLatestToast());
		activity.onConnectionFailed(new ConnectionResult(7, null));
		assertEquals("There was a problem logging into Google Play Services.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void suspendedConnectionConnectsAgain()
	{
		TalterelMainActivity activity = launch();
		// The client reconnects at once, even though AuthenticateGCUser was never called.
		activity.onConnectionSuspended(1);
		assertTrue(activity.IsUserGCConnected());
	}

	@Test
	public void achievementsUnlockedWhileConnectedAreShown()
	{
		TalterelMainActivity activity = launch();
		// "signed_out" is missing from the list checked later, so an unlock made while
		// disconnected is not kept; ShowAchievements also starts nothing then.
		activity.UnlockAchievement("signed_out");
		activity.ShowAchievements();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		activity.AuthenticateGCUser();
		activity.UnlockAchievement("first_vote");
		activity.UnlockAchievement("landslide");
		activity.ShowAchievements();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(TalterelMainActivity.REQUEST_ACHIEVEMENTS, started.requestCode);
		// The list keeps the order of the unlock calls.
		assertEquals(Arrays.asList("first_vote", "landslide"), started.intent.getStringArrayListExtra("unlocked"));
	}

	@Test
	public void signOutDisconnectsAndStoresOptOut()
	{
		TalterelMainActivity activity = launch();
		activity.AuthenticateGCUser();
		activity.SignOutOfGameCenter();
		assertFalse(activity.IsUserGCConnected());
		assertTrue(optedOut(activity));
	}

	@Test
	public void scheduledNotificationFiresOnChannelAndOpensGame() throws Exception
	{
		TalterelMainActivity activity = launch();
		// Trigger times are bounded by the clock before and after scheduling, because the activity
		// reads the current time itself.
		long before = System.currentTimeMillis();
		activity.ScheduleLocalNotification("Polls open", 60);
		// 30 days is 2592000 s, or 2592000000 ms, which is more than an int holds; that is why
		// delays multiplies as long from 30L.
		activity.ScheduleLocalNotification("A month on", 30 * 24 * 3600);

		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
		assertEquals(2, alarms.size());
		long[] delays = {60000L, 30L * 24 * 3600 * 1000};
		for (int i = 0; i < 2; i++)
		{
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(i);
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			assertTrue(alarm.triggerAtTime >= before + delays[i] && alarm.triggerAtTime <= System.currentTimeMillis() + delays[i]);
			// Request codes number the alarms 1 and 2 in scheduling order, and the first alarm's
			// notification is later found under id 1.
			assertEquals(i + 1, shadowOf(alarm.operation).getRequestCode());
		}

		// The broadcast is only delivered when the main looper is idled, and that is when
		// NotificationReceiver.onReceive runs.
		alarms.get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals("pocket_politics", notification.getChannelId());
		assertEquals("Polls open", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		// Tapping the notification starts TalterelMainActivity again.
		notification.contentIntent.send();
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(TalterelMainActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void clearingCancelsAlarmsAndNotificationsAndRestartsNumbering() throws Exception
	{
		TalterelMainActivity activity = launch();
		ShadowAlarmManager alarmManager = shadowOf(activity.getSystemService(AlarmManager.class));
		activity.ScheduleLocalNotification("one", 10);
		activity.ScheduleLocalNotification("two", 20);
		// Firing the first alarm leaves one posted notification and one pending alarm, so clearing
		// has to remove both kinds.
		alarmManager.getScheduledAlarms().get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		activity.ClearAllLocalNotifications();
		assertTrue(alarmManager.getScheduledAlarms().isEmpty());
		assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());

		activity.ScheduleLocalNotification("three", 30);
		// Numbering restarts after clearing, so the next alarm takes request code 1 again.
		assertEquals(1, shadowOf(alarmManager.getNextScheduledAlarm().operation).getRequestCode());
	}
}
