// Stand-in for Google Play services' ConnectionResult (a sign-in service, not served here): the
// members TalterelMainActivity calls, with which a failed connection is reported.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult
{
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

	private final int mStatusCode;
	private final PendingIntent mResolution;

	public ConnectionResult(int statusCode, PendingIntent resolution)
	{
		mStatusCode = statusCode;
		mResolution = resolution;
	}

	public boolean hasResolution()
	{
		return mResolution != null;
	}

	public int getErrorCode()
	{
		return mStatusCode;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}
}
