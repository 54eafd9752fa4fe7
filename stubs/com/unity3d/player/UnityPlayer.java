/*
 * Stand-in for the Unity engine's player. UnitySendMessage would call a method of a game object's
 * script; here it only logs what Unity would receive, under the tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
