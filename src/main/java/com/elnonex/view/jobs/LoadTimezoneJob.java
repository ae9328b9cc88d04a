/*
 * Declares a low-priority job in the "maps" group that needs network and is not persisted; a
 * failure is retried only when it is an IOException.
 */
package com.elnonex.view.jobs;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.IOException;

public class LoadTimezoneJob extends Job {

    protected LoadTimezoneJob() {
        super(new Params(Priority.LOW).requireNetwork().groupBy("maps"));
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return throwable instanceof IOException;
    }
}
