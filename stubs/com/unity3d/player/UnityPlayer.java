// Stand-in for the Unity engine's UnityPlayer: Unity is not rebuilt here. It holds the activity
// the game runs in and keeps each message it would deliver to the game's scripts, in order.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;
	// {gameObject, method, message}
	public static final List<String[]> messages = new ArrayList<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		messages.add(new String[] {gameObject, method, message});
	}
}
