// Stand-in for the Unity engine's game activity: Unity is not rebuilt here, this lets SDKActivity run.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
