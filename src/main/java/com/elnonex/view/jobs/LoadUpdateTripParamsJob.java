/*
 * Runs a persistent, network-requiring job that sends a trip's route parameters for an application
 * number and trip start time through UIlib.updateTripParams. If that call returns false, onRun
 * throws NoUpdateTripException. shouldReRunOnThrowable then adds a new instance with attemptCount
 * plus one, and so a doubled delay, while attemptCount is below the retry limit; it never reruns
 * the failed instance. A Retrofit error with a 404 status stops retrying, while other Retrofit
 * errors and other throwables let the queue rerun the same job.
 */
package com.elnonex.view.jobs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.elnonex.commonlib.utils.L;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.geo.GoogleMapServices;

import org.apache.http.HttpStatus;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoadUpdateTripParamsJob extends Job {
    private final static String TAG = L.getClassLogTag(LoadUpdateTripParamsJob.class);
    private final Long applicationNumber;
    private final Long tripStartTime;
    private final GoogleMapServices.Direction tripParams;
    private final int attemptCount;
    /**
     * Marker thrown by onRun when the update call returns false, so shouldReRunOnThrowable can
     * tell a rejected update apart from transport errors.
     */
    static class NoUpdateTripException extends Exception {}

    /**
     * attemptCount sets the start delay, e.g. 3 gives 2^3 = 8, so 8000 ms before the job may run.
     */
    public LoadUpdateTripParamsJob(@NonNull Long applicationNumber, @NonNull Long tripStartTime,
                                   @Nullable GoogleMapServices.Direction tripParams, final int attemptCount) {
        // Exponential backoff: 1s, 2s, 4s, ... depending on the attempt number
        super(new Params(Priority.HIGH)
                        .requireNetwork()
                        .setDelayMs(1000L * (int)Math.pow(2, attemptCount))
                        .persist());
        this.applicationNumber = applicationNumber;
        this.tripParams = tripParams;
        this.tripStartTime = tripStartTime;
        this.attemptCount = attemptCount;
    }

    @Override
    public void onAdded() {
        L.d(TAG, "Added task: " + this.toString());
    }

    @Override
    public void onRun() throws Throwable {
        L.d(TAG, "Run task: " + this.toString());
        Boolean result = UIlib.get().updateTripParams(applicationNumber, tripStartTime, tripParams);
        L.d(TAG, "Result task: " + result);
        // A false result is turned into NoUpdateTripException so the retry path below schedules a
        // delayed follow-up job.
        if(!result) {
            throw new NoUpdateTripException();
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Only a Retrofit error carrying an HTTP response is judged by its status; a RetrofitError
        // with no response falls through to the final true.
        if(throwable instanceof RetrofitError) {
            Response response = ((RetrofitError)throwable).getResponse();
            if(response != null) {
                switch (response.getStatus()) {
                    // A 404 status ends retrying; any other status lets the queue rerun this same
                    // job.
                    case HttpStatus.SC_NOT_FOUND:
                    {
                        return false;
                    }
                    default:
                    return true;
                }
            }
        } else if(throwable instanceof NoUpdateTripException) {
            // Schedule a fresh job with a longer delay instead of rerunning this one
            if(attemptCount < this.getRetryLimit()) {
                // The follow-up keeps the same trip data and raises the count, e.g. attempt 2
                // becomes 3 with an 8000 ms delay; once attemptCount reaches getRetryLimit() no
                // job is added.
                LoadUpdateTripParamsJob job = new LoadUpdateTripParamsJob(applicationNumber, tripStartTime, tripParams, attemptCount + 1);
                UIlib.get().getJobManager().addJob(job);
            }
            // Returns false in both cases, so the queue never reruns the failed instance itself.
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "LoadUpdateTripParamsJob{" +
                "applicationNumber=" + applicationNumber +
                ", tripParams=" + tripParams +
                ", tripStartTime=" + tripStartTime +
                '}';
    }
}
