/*
 * Loads a range of trips for an application, syncs them into the local trip store and posts
 * TripDatasetUpdatedEvent. A static counter gives each new job an id, and a run does nothing
 * unless its id is still the latest one issued. The jobs need network, run at high priority and
 * are not persisted. They are retried on any throwable, at most three times.
 */
package com.elnonex.view.jobs;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.elnonex.commonlib.utils.L;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.events.TripDatasetUpdatedEvent;
import com.elnonex.view.models.Trip;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LoadTripsJob extends Job {

    /**
     * Starts at 1 and is incremented before use, so the first job gets id 2; for jobs created with
     * ids 2 and 3, job 2 finds the counter at 3 when it runs and returns.
     */
    private static final AtomicInteger counter = new AtomicInteger(1);

    private final int id;
    private final Long appId;
    private final int from;
    private final int to;

    private static final String TAG = L.getClassLogTag(LoadTripsJob.class);

    public LoadTripsJob(Long appId, int from, int to) {
        super(new Params(Priority.HIGH).requireNetwork());
        id = counter.incrementAndGet();
        this.appId = appId;
        this.from = from;
        this.to = to;
    }

    @Override
    public void onAdded() {
        L.d(TAG, "Added task: " + toString());
    }

    @Override
    public void onRun() throws Throwable {
        L.d(TAG, "Run task: " + toString());
        // only the most recently created job loads trips
        if (this.id != counter.get()) {
            return;
        }

        final List<Trip> trips = UIlib.get().getTrips(appId, from, to);
        L.d(TAG, "Result task: size = " + trips.size());
        TripManager.get().sync(trips);
        EventBus.getDefault().post(new TripDatasetUpdatedEvent());
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected int getRetryLimit() {
        return 3;
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return true;
    }

    @Override
    public String toString() {
        return "LoadTripsJob{" +
                "id=" + id +
                ", appId=" + appId +
                ", from=" + from +
                ", to=" + to +
                '}';
    }
}
