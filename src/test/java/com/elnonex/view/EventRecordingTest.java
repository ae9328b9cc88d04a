/*
 * Drives events into the client through AppIf's ClientOper and follows them to local storage, the
 * default EventBus and the trip server, queried through UIlib.getTrips. Each test signs up under
 * its own application number, so trips on the server from one test are not counted in another.
 * Events sent with sendUpdate go out on their own; those sent with sendUpdateAdv and true wait in
 * a buffer until a numbered message to AppIf or the client leads to a send.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elnonex.client.Client;
import com.elnonex.client.ClientOper;
import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.motioncommon.AppIf;
import com.elnonex.view.activities.MainCallback;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.db.EventManager;
import com.elnonex.view.events.NetworkConnectedEvent;
import com.elnonex.view.events.NetworkDisconnectedEvent;
import com.elnonex.view.events.TripEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class EventRecordingTest extends AppHarness {
    private static final long START = 1700000000000L;

    private static int serverTrips(long app) {
        return UIlib.get().getTrips(app, 0, 10).size();
    }

    @Test
    public void eventsAreStoredPostedAndSentToTheServer() throws Exception {
        signedUp("9001");
        Recorder recorder = new Recorder();
        ClientOper oper = AppIf.get().getClientOper();
        oper.sendUpdate(ClientEvent.TRIP_START, START, 37.3894, -122.0819, 1, 0);
        oper.sendUpdate(ClientEvent.TRIP_END, START + 60000, 37.3318, -122.0312, 1, 0);
        // The server trip appears asynchronously, so the local checks follow the wait.
        waitFor(() -> serverTrips(9001) == 1);
        assertEquals(2, EventManager.get().select().count());
        assertNotNull(EventManager.get().getEventByTimestamp(START));
        // The Recorder was registered before the sends, so the TripEvent posted for TRIP_START is
        // in its list.
        assertTrue(recorder.find(TripEvent.class).getJson().contains("TRIP_START"));
    }

    @Test
    public void selectedEventsWaitInTheBufferForASendCode() throws Exception {
        signedUp("9002");
        Recorder recorder = new Recorder();
        ClientOper oper = AppIf.get().getClientOper();
        oper.sendUpdateAdv(ClientEvent.TRIP_START, START, 37.3894, -122.0819, 1, 0, true);
        oper.sendUpdateAdv(ClientEvent.TRIP_END, START + 60000, 37.3318, -122.0312, 1, 0, true);
        // After settling both events are handled; they are stored while the server stays empty, so
        // they sit in the buffer.
        settle(oper);
        assertEquals(2, EventManager.get().select().count());
        assertEquals(0, serverTrips(9002));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active NetworkInfo is kept so it can be put back after the offline step.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, message 16 must leave the server untouched; after the network is
        // restored the same message must deliver the one trip and post NetworkConnectedEvent.
        AppIf.get().sendEmptyMessage(16);
        settle(oper);
        assertEquals(0, serverTrips(9002));
        shadowOf(cm).setActiveNetworkInfo(online);
        AppIf.get().sendEmptyMessage(16);
        waitFor(() -> serverTrips(9002) == 1);
        assertNotNull(recorder.find(NetworkConnectedEvent.class));

        // Message 64 is expected to lead to a NetworkDisconnectedEvent on the bus.
        AppIf.get().sendEmptyMessage(64);
        waitFor(() -> recorder.find(NetworkDisconnectedEvent.class) != null);
    }

    @Test
    public void bufferIsKeptAcrossARestartOfTheClient() throws Exception {
        signedUp("9003");
        ClientOper oper = AppIf.get().getClientOper();
        oper.sendUpdateAdv(ClientEvent.TRIP_START, START, 37.3894, -122.0819, 1, 0, true);
        oper.sendUpdateAdv(ClientEvent.TRIP_END, START + 60000, 37.3318, -122.0312, 1, 0, true);
        settle(oper);
        // The first client is closed once the events are buffered, so only what it kept can reach
        // the new one.
        oper.close();

        ClientOper restarted = new ClientOper(RuntimeEnvironment.getApplication());
        // The new ClientOper is built on the same application, and message 256 must send the
        // buffer the closed client left behind.
        restarted.sendEmptyMessage(256);
        waitFor(() -> serverTrips(9003) == 1);
    }

    @Test
    public void emptyReplyKeepsTheEventsForTheNextSend() throws Exception {
        signedUp("9006");
        ClientOper oper = AppIf.get().getClientOper();
        // Installed before the events are sent, so their send meets an empty body; the real
        // callback is registered again before the retry.
        MainCallback app = serverRepliesEmpty();
        oper.sendUpdate(ClientEvent.TRIP_START, START, 37.3894, -122.0819, 1, 0);
        oper.sendUpdate(ClientEvent.TRIP_END, START + 60000, 37.3318, -122.0312, 1, 0);
        settle(oper);
        UIlib.register(app);
        // Message 256 must then deliver the kept events as one trip.
        AppIf.get().sendEmptyMessage(256);
        waitFor(() -> serverTrips(9006) == 1);
    }

    @Test
    public void eventsAreDroppedUntilSignUpIsConfirmed() throws Exception {
        // No signedUp call here, so nothing may be stored.
        AppIf.get().getClientOper().sendUpdate(ClientEvent.TRIP_START, START, 37.3894, -122.0819, 1, 0);
        settle(AppIf.get().getClientOper());
        assertEquals(0, EventManager.get().select().count());
    }

    @Test
    public void onlyASuccessfulReplyCountsAsSent() {
        String events = "[" + HistoryTest.event("TRIP_START", START, 37.3894, -122.0819) + "]";
        // Only this call, with events and an application number, is expected to succeed; a null
        // number, an empty string or null events all give false.
        assertTrue(Client.sendToServer(events, "9005", null));
        assertFalse(Client.sendToServer(events, null, null));
        assertFalse(Client.sendToServer("", "9005", null));
        assertFalse(Client.sendToServer(null, "9005", null));
    }
}
