/*
 * Static holder for a single MainCallback: register stores it, replacing any earlier one, and get
 * returns it or throws IllegalStateException if none was registered.
 */
package com.elnonex.view.activities;

/*
 * Holds the registered MainCallback for the UI.
 */

public class UIlib {
    static MainCallback callback;
    
    public static void register(MainCallback cb) {
	callback = cb;
    }
    
    public static MainCallback get() {
	if (callback == null) {
	    throw new IllegalStateException("MainCallback is not registered");
	}
	
	return callback;
    }
}
