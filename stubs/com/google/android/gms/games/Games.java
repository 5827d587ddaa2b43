// Stand-in for Google Play Games (a sign-in service, not served here): it records each player's
// unlocked achievements per client and lists them on the achievements screen's intent.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public final class Games
{
	public static final Object API = new Object();
	public static final String SCOPE_GAMES = "games";

	private static final Map<GoogleApiClient, ArrayList<String>> sUnlocked = new WeakHashMap<GoogleApiClient, ArrayList<String>>();

	public static void signOut(GoogleApiClient client)
	{
		client.disconnect();
	}

	public static final class Achievements
	{
		public static void unlock(GoogleApiClient client, String id)
		{
			ArrayList<String> unlocked = sUnlocked.computeIfAbsent(client, c -> new ArrayList<String>());
			if (!unlocked.contains(id))
				unlocked.add(id);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client)
		{
			ArrayList<String> unlocked = sUnlocked.getOrDefault(client, new ArrayList<String>());
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS").putStringArrayListExtra("unlocked", new ArrayList<String>(unlocked));
		}
	}
}
