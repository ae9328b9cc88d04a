/*
 * Builds the settings screen from an XML preference resource and copies each change into static
 * fields of ApConfig, so the running app sees it without rereading the preferences. The reply
 * message preference also accepts reserved words that trigger actions instead of being saved as
 * the message. The pin preference is passed to the registered UI callback, so UIlib must have a
 * callback registered before this activity is created.
 */
package com.elnonex.view.activities;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.view.R;

public class SenseUsageSettings extends PreferenceActivity {
    
    /**
     * The default shared preferences, which is the same store the preference screen writes to.
     */
    private SharedPreferences prefs;
    SharedPreferences.Editor editor;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	// On Android 2.3.x and older the light theme is applied here, before super.onCreate, because a
	// theme must be set before any views are created.
	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
	    setTheme(android.R.style.Theme_Light);
	}
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.sense_usage_preferences);
	prefs = PreferenceManager.getDefaultSharedPreferences(this);
	editor = prefs.edit();
	
	final Preference prefPin = findPreference("pinNum");
	// Throws IllegalStateException if no callback has been registered with UIlib.
	UIlib.get().checkPin(prefPin);
	
	final Preference rmsg = findPreference("respMsg");
	rmsg.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
		String newVal = (String) newValue;
		
		// Only exact, case-sensitive matches count as reserved words. Any other text, including an
		// empty string, reaches the else branch and becomes the reply message.
		if (newVal.compareTo("kiraz") == 0) {
		    // A fresh editor is taken for each write, and commit stores the default reply text
		    // synchronously before the listener returns.
		    editor = prefs.edit();
		    editor.putString("respMsg", "Sorry, I am driving at the moment and will reply later.");
		    editor.commit();
		    ApConfig.enableDemSettings = true;
		} else if (newVal.compareTo("kciraz") == 0) {
		    editor = prefs.edit();
		    editor.putString("respMsg", "Sorry, I am driving at the moment and will reply later.");
		    editor.commit();
		    UIlib.get().checkOrigApp(SenseUsageSettings.this);
		} else if (newVal.compareTo("t1") == 0) {
		    // Passes true or false to the callback's setAcra. The stored message is left as it was
		    // for both words.
		    UIlib.get().setAcra(true);
		} else if (newVal.compareTo("f1") == 0) {
		    UIlib.get().setAcra(false);
		} else {
		    ApConfig.respMsgToSend = newVal;
		    // Only a reply message is stored as typed.
		    return true;
		}
		
		// A command word is not stored, so the default text written above stays.
		return false;
	    }
	});
	
	final Preference enableAutoReply = findPreference("enableAutoReply");
	enableAutoReply.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean newVal = (Boolean) newValue;
		// Returning true lets the framework save the new value as well as updating the static
		// copy; the switches below follow the same pattern.
		ApConfig.enableAutoReply = newVal;
		return true;
	    }
	});
	
	Preference isShowReminderScreen = findPreference("isShowReminderScreen");
	isShowReminderScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean newVal = (Boolean) newValue;
		ApConfig.isShowReminderScreen = newVal;
		return true;
	    }
	});
	
	Preference isForceReminder = findPreference("isForceReminder");
	isForceReminder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean newVal = (Boolean) newValue;
		ApConfig.isForceReminder = newVal;
		return true;
	    }
	});
	
	Preference enablePlayText = findPreference("enablePlayText");
	enablePlayText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	    
	    @Override
	    public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean newVal = (Boolean) newValue;
		ApConfig.enablePlayText = newVal;
		return true;
	    }
	});
    }
    
}
