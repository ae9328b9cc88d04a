/*
 * Reads and writes whether the service is active, under the key UI_SERVICE in the default shared
 * preferences.
 */
package com.elnonex.view.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {
	private SharedPreferences preferences;

	public Settings(final Context context) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean isServiceActive() {
		// Returns true when the key has never been written.
		return preferences.getBoolean("UI_SERVICE", true);
	}

	public void setServiceActive(final boolean isActive) {
		// commit writes synchronously, unlike apply.
		preferences.edit().putBoolean("UI_SERVICE", isActive).commit();
	}
}
