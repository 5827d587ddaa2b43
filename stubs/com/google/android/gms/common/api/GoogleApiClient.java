// Stand-in for Google Play services' GoogleApiClient (a sign-in service, not served here): connect()
// signs in at once and tells the registered callbacks; only the members TalterelMainActivity calls.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	private final List<ConnectionCallbacks> mCallbacks;
	private boolean mConnected = false;

	private GoogleApiClient(List<ConnectionCallbacks> callbacks)
	{
		mCallbacks = callbacks;
	}

	public void connect()
	{
		// Connects and calls onConnected before returning, unlike Play services, where connecting
		// is asynchronous.
		mConnected = true;
		for (ConnectionCallbacks callbacks : mCallbacks)
			callbacks.onConnected(null);
	}

	public void disconnect()
	{
		mConnected = false;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public static final class Builder
	{
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context)
		{
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			// Ignores the listener, unlike Play services, which registers it.
			return this;
		}

		public Builder addApi(Object api)
		{
			return this;
		}

		public Builder addScope(String scope)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(mCallbacks);
		}
	}
}
