/*
 * Declares an IntentService, named by its simple class name, whose intent handler does nothing.
 */
package com.elnonex.view.services;

import android.app.IntentService;
import android.content.Intent;

public class TripService extends IntentService {

    public TripService() {
        super(TripService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
