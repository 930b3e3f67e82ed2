// Stand-in for the Unity engine's player: a plain View that records what the activity hands it
// and records and prints each message sent to the game's objects.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends View {

	/**
	 * Each UnitySendMessage as "object method text", oldest first.
	 */
	public static final List<String> messages = new ArrayList<String>();

	/**
	 * Each call the activity made on this player: pause, resume, quit, configurationChanged,
	 * windowFocusChanged and injectEvent.
	 */
	public final List<String> calls = new ArrayList<String>();

	public UnityPlayer(Activity activity) {
		super(activity);
		setFocusable(true);
	}

	public static synchronized void UnitySendMessage(String object, String method, String text) {
		String message = object + " " + method + " " + text;
		messages.add(message);
		System.out.println("UnitySendMessage: " + message);
	}

	public Bundle getSettings() {
		return new Bundle();
	}

	public boolean injectEvent(InputEvent event) {
		calls.add("injectEvent");
		return true;
	}

	public void pause() {
		calls.add("pause");
	}

	public void resume() {
		calls.add("resume");
	}

	public void quit() {
		calls.add("quit");
	}

	public void configurationChanged(Configuration newConfig) {
		calls.add("configurationChanged");
	}

	public void windowFocusChanged(boolean hasFocus) {
		calls.add("windowFocusChanged");
	}
}
