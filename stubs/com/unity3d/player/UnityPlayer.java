/*
 * Stand-in for the Unity engine's UnityPlayer, the host that loads this plug-in. It is not the
 * engine: it holds the game's activity and prints each message the plug-in sends to the game as
 * one line "gameObject method message". A Unity project supplies the real class, so the jar
 * leaves this one out.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + " " + method + " " + message);
    }
}
