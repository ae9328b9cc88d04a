/*
 * Feeds trip events to a Client that runs on its own looper thread. The constructor starts that
 * thread and binds the Client handler to it. sendUpdateAdv fills a slot from the client's event
 * queue and posts a message code that tells the handler to process it. A trip end is remembered so
 * that the following end confirmation can compute the trip score and post code 32.
 */
package com.elnonex.client;

import android.content.Context;
import android.os.Handler;

import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.commonlib.utils.L;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.commonlib.utils.ThreadLocked;
import com.elnonex.motionandroid.states.TripInfo;
import com.elnonex.view.tripcom.TripScore;

public class ClientOper {

    private Client client;

    private ThreadLocked threadLocked;
    /**
     * Static, so numbering continues across instances. Pre-increment makes the first event number
     * 1.
     */
    private static int eventCounter = 0;

    /**
     * Set on TRIP_END and read on the later CONFIRM_TRIP_ENDED to compute the score.
     */
    private long tripEndTime;
    private double tripEndLat;
    private double tripEndLon;


    public ClientOper(Context context) {
        this.threadLocked = new ThreadLocked(10, Client.class.getName());
        threadLocked.startLocked();
        this.client = new Client(context, threadLocked.myLooper);
    }

    public void sendEmptyMessage(int msg) {
        this.client.sendEmptyMessage(msg);
    }

    public Handler getClientHandler() {
        return this.client;
    }

    public void sendUpdate(ClientEvent eventId, long eventTime, double latitude,
                           double longitude, double magnitude, long duration) {
        sendUpdateAdv(eventId, eventTime, latitude, longitude, magnitude,
                duration, false);

    }

    public void sendUpdateAdv(ClientEvent eventId, long eventTime, double latitude,
                              double longitude, double magnitude, long duration, boolean isSelectedCall) {


        if (LogMsg.Mask.Client.log)
            L.d("sendUpdate(%s, %d, %f, %f, %f, %d)",
                    eventId.eventType, eventTime, latitude, longitude, magnitude,
                    duration);

        // Events are dropped until signup is confirmed, and also whenever the queue returns no
        // free slot.
        Event qItem = (!this.client.mainCallback.isSignupConfirmed() ? null : this.client.eventQueue.getNextObj());
        if (qItem == null)
            return;

        // A zero or negative time means now, in milliseconds.
        if (eventTime <= 0)
            eventTime = System.currentTimeMillis();
        qItem.eventTime = Long.toString(eventTime);
        qItem.eventNumber = (++eventCounter);
        // Filled before posting because the handler dequeues and serializes the event as soon as
        // it runs.
        qItem.eventId = eventId;
        qItem.eventType = eventId.getEventType();
        qItem.latitude = latitude;
        qItem.longitude = longitude;
        qItem.magnitude = magnitude;
        qItem.duration = duration;

        // 128 only queues the event, 4 also sends the cache to the server
        if (!this.client.sendEmptyMessage((isSelectedCall ?
                128 : 4)))
            L.e("sendEmptyMessage to client Server failed");

        if (eventId == ClientEvent.TRIP_END) {
            this.tripEndTime = eventTime;
            this.tripEndLat = qItem.latitude;
            this.tripEndLon = qItem.longitude;

        } else if (eventId == ClientEvent.CONFIRM_TRIP_ENDED) {
            // The score spans from the stored trip end to this confirmation time, at the trip end
            // position.
            TripScore.calcScore(this.tripEndTime, eventTime, this.tripEndLat,
                    this.tripEndLon);
            TripInfo.setLatestParams();
            if (!this.client.sendEmptyMessage(32))
                L.e("sendEmptyMessage to client Server failed");

        }

        if (LogMsg.Mask.Client.log)
            L.d("sendUpdate entry eventId = "
                    + qItem.eventId);

    }


    public void close() {
        // Client.close writes the buffered events to the cache file before the references are
        // dropped.
        this.client.close();
        this.threadLocked = null;
        this.client = null;
    }

}
