/*
 * Runs a persistent, network-requiring job that sends a prepared data string for an application
 * number through Client.sendToServer. A false result becomes a RuntimeException, and
 * shouldReRunOnThrowable returns true for every throwable, so the queue keeps rerunning the job
 * until it succeeds or hits its retry limit.
 */
package com.elnonex.view.jobs;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.elnonex.client.Client;
import com.elnonex.commonlib.utils.L;

public class SendTripJob extends Job {

    private final static String TAG = L.getClassLogTag(SendTripJob.class);

    public SendTripJob(@NonNull String datatoSend, @NonNull String appNumber) {
        super(new Params(Priority.HIGH)
                .requireNetwork()
                .groupBy("sendData")
                .persist());
        mData = datatoSend;
        mAppNumber = appNumber;
    }

    /**
     * Both values are stored with the persisted job, so a pending send survives an app restart.
     */
    private final String mData;
    private final String mAppNumber;

    @Override
    public void onAdded() {
        L.d(TAG, "Added task: " + this.toString());
    }

    @Override
    public void onRun() throws Throwable {
        L.d(TAG, "Run task: " + this.toString());
        boolean result = Client.sendToServer(mData, mAppNumber, new Gson());
        if(!result) {
            throw new RuntimeException("RetryLater");
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return true;
    }

    @Override
    public String toString() {
        // The full payload ends up in the debug logs written by onAdded and onRun.
        return "SendTripJob{" +
                "mData='" + mData + '\'' +
                ", mAppNumber='" + mAppNumber + '\'' +
                '}';
    }
}
