// Stand-in for the Unity engine's player: logs each message that would reach the game's scripts.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
