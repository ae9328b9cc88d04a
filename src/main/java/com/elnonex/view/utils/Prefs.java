/*
 * Stores the playback-mode flag in the app's default shared preferences, reached through a lazily
 * created process-wide instance bound to the application context.
 */
package com.elnonex.view.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnonex.view.activities.UIlib;
import com.elnonex.view.db.EventManager;

public class Prefs {
	public static final String KEY_PLAYBACK_MODE = "KEY_PLAYBACK_MODE";
	private static Prefs instance;
	private final SharedPreferences preferences;

	public Prefs(final Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean isPlaybackModeIsOn() {
		return preferences.getBoolean(KEY_PLAYBACK_MODE, false);
	}

	public void setPlaybackMode(final boolean on) {
		// apply writes to disk in the background, but the new value is visible to
		// isPlaybackModeIsOn at once.
		preferences.edit().putBoolean(KEY_PLAYBACK_MODE, on).apply();
	}

	public static Prefs get() {
		if (instance == null) {
			// The double-checked creation locks on EventManager's class object, not on Prefs.
			synchronized (EventManager.class) {
				if (instance == null) {
					instance = new Prefs(UIlib.get().getApplicationContext());
				}
			}
		}
		return instance;
	}
}
