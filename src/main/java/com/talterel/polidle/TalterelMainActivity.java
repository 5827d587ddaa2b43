/*
 * Unity player activity that adds Android services to the game: it registers a notification
 * channel at creation, schedules and cancels local notification alarms delivered to
 * NotificationReceiver, runs a Google Play Games client, and reports free storage. Connection
 * state moves through the client callbacks, which set or clear mSuccessfullyConnectedToGPS, and a
 * persisted opt-out preference decides whether automatic connects happen. Scheduling and clearing
 * share m_requestCode, so cleared alarms start numbering from 1 again.
 */
package com.talterel.polidle;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class TalterelMainActivity extends UnityPlayerActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private GoogleApiClient mGoogleApiClient;
	
	/**
	 * Set true only in onConnected and cleared on failure, suspension, cancel or sign-out; because
	 * it starts false, onStart never connects a fresh activity, so the first connection must come
	 * from AuthenticateGCUser or PresentGameCenterLogin.
	 */
	private boolean mSuccessfullyConnectedToGPS = false;
	/**
	 * Last request code handed out; pre-incremented per schedule, so the first alarm uses 1, and
	 * reset to 0 when everything is cleared.
	 */
	private int m_requestCode = 0;
	
	public static final int REQUEST_ACHIEVEMENTS = 16001;
	/**
	 * Key in this activity's private preferences; true suppresses the automatic connects in
	 * onStart and AuthenticateGCUser.
	 */
	public static final String OPT_OUT_AUTO_LOGIN = "com.talterel.polidle.OPT_OUT_AUTO_LOGIN_GPG";
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		Log.d("TalterelMainActivity", "onCreate");
		
		Log.d("TalterelMainActivity", "creating notification channel");
		createNotificationChannel();

		// GOOGLE PLAY SERVICES
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// onStop disconnects without clearing the flag, so a session that had connected reconnects
		// here when the activity returns to the foreground.
		if (mGoogleApiClient != null && mSuccessfullyConnectedToGPS)
		{
			if (!getPreferences(MODE_PRIVATE).getBoolean(OPT_OUT_AUTO_LOGIN, false))
				mGoogleApiClient.connect();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (mGoogleApiClient != null)
        {
			mGoogleApiClient.disconnect();
        }
	}
	
	@Override
	public void onPause ()
	{
		super.onPause ();
	}
	

	@Override
	public void onResume ()
	{
		super.onResume ();
	}
	
	 private void createNotificationChannel() {
	        // Create the NotificationChannel, but only on API 26+
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            // The id passed to NotificationChannel is what notifications must name to land
	            // here; name and description are what the user sees in system settings.
	            CharSequence name = "Pocket Politics";
	            String description = "Pocket Politics Alerts";
	            NotificationChannel channel = new NotificationChannel("pocket_politics", name, NotificationManager.IMPORTANCE_DEFAULT);
	            channel.setDescription(description);
	            // Register the channel with the system
	            NotificationManager notificationManager = getSystemService(NotificationManager.class);
	            notificationManager.createNotificationChannel(channel);
	        }
	    }
	 
	 /*
		* Local notifications
		* This section contains functions to schedule and clear local notifications
		*
		 */
	 
	 public void ScheduleLocalNotification(String message, int seconds)
		{
			// calculate when the notification should be triggered
			long eventTime = System.currentTimeMillis() + (seconds * 1000L);
			
			// eventTime adds seconds converted with a long multiply, e.g. 90 seconds adds 90000
			// ms; the 1000L keeps counts above 2147483 seconds from overflowing int.
			Log.d("TalterelMainActivity", "Scheduling a notification with message " + message + " at time " + eventTime);
			
			Intent notificationIntent = new Intent(this, NotificationReceiver.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.setAction(Intent.ACTION_SEND);
			notificationIntent.putExtra("message", message);
			notificationIntent.putExtra("messageId", ++m_requestCode);   // each alarm gets its own request code so that the pending intents don't replace each other
			// Pending intents are matched by request code plus intent component, action and flags,
			// not extras, so the distinct code keeps each alarm from replacing another while the
			// extras carry message and id to the receiver.
			PendingIntent broadcast = PendingIntent.getBroadcast(this, m_requestCode, notificationIntent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			
			// From API 19 plain set may be batched and delayed, so setExact is used to fire at
			// eventTime.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
			{
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, eventTime, broadcast);
			}
			else
			{
				alarmManager.set(AlarmManager.RTC_WAKEUP, eventTime, broadcast);
			}
		}
		
		public void ClearAllLocalNotifications ()
		{
			Log.d("TalterelMainActivity", "Cancelling pending alarms and clearing notifs");
			
			// Restarting the counter keeps newly scheduled alarms inside the 1 to 63 range this
			// loop cancels.
			m_requestCode = 0;
			
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			
			// kill any lingering alarms
			for (int i=1; i<64; i++)
			{
				// kill any existing notifications
				nm.cancel(i);
				
				// Rebuilds the intent with the same component, flags and action as
				// ScheduleLocalNotification; extras are left out because matching ignores them.
				// Alarms numbered 64 or higher are not reached by this loop.
				Intent notificationIntent = new Intent(this, NotificationReceiver.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.setAction(Intent.ACTION_SEND);
				PendingIntent broadcast = PendingIntent.getBroadcast(this, i, notificationIntent, 0);  // request code must match what was used when the intent was initially created! no match == no cancel
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(broadcast);
				// Cancelling the PendingIntent itself as well means a later getBroadcast with the
				// same code creates a new one.
				broadcast.cancel();
			}
		}
	
	// Google Play Services
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 2000 is the code passed to startResolutionForResult in onConnectionFailed.
		if (requestCode == 2000) 
		{
			if (resultCode == RESULT_OK) // Result code is RESULT_OK if the user selected an account.
			{
				// onConnected will set the flag once this connect succeeds. Result codes other
				// than OK and CANCELED leave the preference untouched.
				mGoogleApiClient.connect();
				
				// change the auto-login preference so they stay logged in next time
				SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
				editor.putBoolean(OPT_OUT_AUTO_LOGIN, false);
				editor.commit();
			}
			else if (resultCode == RESULT_CANCELED) // RESULT_CANCELED if the user clicked the Cancel button.
			{
				// change the auto-login preference so they stay logged out next time
				SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
				editor.putBoolean(OPT_OUT_AUTO_LOGIN, true);
				editor.commit();

				mSuccessfullyConnectedToGPS = false;
			}
		}
	}
	
	@Override
	public void onConnected (Bundle connectionHint) 
	{
		mSuccessfullyConnectedToGPS = true;
		Log.d("TalterelMainActivity", "onConnected");
	}

	@Override
	public void onConnectionFailed (ConnectionResult result) 
	{
		mSuccessfullyConnectedToGPS = false;
		
		// The resolution shows system UI, and its outcome returns through onActivityResult with
		// code 2000.
		if (result.hasResolution())
		{  
			try 
			{
				result.startResolutionForResult(this, 2000);
			} 
			catch (IntentSender.SendIntentException e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Without a resolution only a toast is shown; the flag stays false, so onStart will
			// not retry.
			if ((result.getErrorCode() == ConnectionResult.SERVICE_MISSING) || (result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED))
				 Toast.makeText(getApplicationContext(), "Please update Google Play to login.", Toast.LENGTH_LONG).show();
			 else
				 Toast.makeText(getApplicationContext(), "There was a problem logging into Google Play Services.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onConnectionSuspended (int cause) 
	{
		mSuccessfullyConnectedToGPS = false;
		// The flag stays false until onConnected fires for this retry.
		mGoogleApiClient.connect(); // try reconnecting
	}

	/**
	 * The opt-out-respecting entry point; only onActivityResult with RESULT_OK clears the opt-out.
	 */
	public void AuthenticateGCUser()
	{
		// see if they've opted out of auto-login
		boolean optOut = getPreferences(MODE_PRIVATE).getBoolean(OPT_OUT_AUTO_LOGIN, false);
		
		// check if we've created our GPS instance earlier
		if (mGoogleApiClient != null && !optOut) 
        {
			mGoogleApiClient.connect();
        }
	}
	
	/**
	 * Connects even when the user has opted out, for an explicit login request.
	 */
	public void PresentGameCenterLogin()
	{
		if (mGoogleApiClient != null)
        {
			mGoogleApiClient.connect();
        }
	}

	/**
	 * Reads the client's live state rather than mSuccessfullyConnectedToGPS, which can lag behind
	 * it.
	 */
	public boolean IsUserGCConnected()
	{
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
		{
			return true;
		}
		
		return false;
	}
	
	public void ShowAchievements()
	{
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
		{
			Intent achievementsIntent = Games.Achievements.getAchievementsIntent(mGoogleApiClient);
			startActivityForResult(achievementsIntent, REQUEST_ACHIEVEMENTS);
		}
	}
	
	public void UnlockAchievement(String id)
	{
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
		{
			// Does nothing while disconnected; the unlock is not queued for later.
			Games.Achievements.unlock(mGoogleApiClient, id);
		}
	}
	
	/**
	 * When not connected nothing happens, and the opt-out preference is left as it was.
	 */
	public void SignOutOfGameCenter() 
	{
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) 
		{
			Games.signOut(mGoogleApiClient);
			mGoogleApiClient.disconnect();
			
			// change the auto-login preference so they stay logged out next time
			SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
			editor.putBoolean(OPT_OUT_AUTO_LOGIN, true);
			editor.commit();
			
			mSuccessfullyConnectedToGPS = false;
		}
	}
	
	/*
	 * Device-related functions
	 */
	
	public long GetTotalBytesAvailable() {
		long _size;
		
		// With write permission the result is external storage's free space; otherwise the
		// internal data directory is measured.
		boolean permissionGranted = (checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
		if (permissionGranted ) {
			_size = GetExternalBytesAvailable();
		}
		else
		{
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());

			if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN_MR2) {
				_size = stat.getAvailableBytes();
			}
			else
			{
				// Before API 18, blocks times block size is computed in long: 1,000,000 blocks of
				// 4096 bytes give 4,096,000,000, beyond int range.
				_size = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
			}

		}

		return  _size;

	}
	
	public long GetExternalBytesAvailable() {
		// Same calculation as GetTotalBytesAvailable, but on the external storage root and with no
		// permission check.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return stat.getAvailableBytes();
		} else {
			return (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
		}
	}

}
