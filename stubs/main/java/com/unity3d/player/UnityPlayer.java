package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player, which is not to be had outside a Unity build: each message that
 * would reach a game object is printed and logged under the tag UnityPlayer.
 */
public class UnityPlayer {
    /**
     * Only logs; Unity's player calls the method on the game object.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + "(\"" + message + "\")";
        System.out.println("UnitySendMessage " + line);
        Log.i("UnityPlayer", line);
    }
}
