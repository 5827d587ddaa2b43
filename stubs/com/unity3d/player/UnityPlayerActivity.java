// Stand-in for Unity's player activity: the engine is not rebuilt here. It is the plain Activity that
// TalterelMainActivity extends; the game's scripts call that activity's public methods by name.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
