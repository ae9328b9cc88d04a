/*
 * Tests the trip list on the first page of MainActivity's ViewPager: the order of locally stored
 * trips, what tapping one does, and how the pull-to-refresh handler behaves with a trip on the
 * server, without sign-up and without a network.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.elnonex.client.Client;
import com.elnonex.view.activities.MainActivity;
import com.elnonex.view.events.TripSelectedEvent;
import com.elnonex.view.fragments.HistoryFragment;
import com.elnonex.view.models.Trip;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends AppHarness {
    private static HistoryFragment history(MainActivity activity) {
        // Asks the pager's adapter for the fragment it serves as page 0, so tests read the list of
        // that fragment.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        return (HistoryFragment) pager.getAdapter().instantiateItem(pager, 0);
    }

    @Test
    public void listsStoredTripsNewestFirstAndTapSelectsIt() {
        storedTrip(1000000L, Trip.Status.COMPLETED.ordinal(), new double[]{37.39, -122.08}, new double[]{37.33, -122.03});
        Trip newer = storedTrip(2000000L, Trip.Status.COMPLETED.ordinal(), new double[]{37.39, -122.08}, new double[]{37.44, -122.16});
        MainActivity activity = startMain();
        // Made after the activity starts, so only events from the tap below are recorded.
        Recorder recorder = new Recorder();
        ListView list = history(activity).getListView();
        assertEquals(2, list.getAdapter().getCount());
        // It started later, at 2000000, so the second trip must be first in the list.
        assertEquals(newer, list.getAdapter().getItem(0));

        // The click must switch the action bar's navigation to index 1 and post the tapped trip in
        // a TripSelectedEvent.
        list.performItemClick(null, 0, 0);
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(newer, recorder.find(TripSelectedEvent.class).trip);
    }

    @Test
    public void pullToRefreshLoadsTripsFromTheServer() throws Exception {
        signedUp("2002");
        long start = 1700000000000L;
        // Seeds the server directly for application 2002 with a three-event trip; nothing is
        // stored locally.
        Client.sendToServer("[" + event("TRIP_START", start, 37.3894, -122.0819) + ","
                + event("CORNERING", start + 60000, 37.3600, -122.0500) + ","
                + event("TRIP_END", start + 120000, 37.3318, -122.0312) + "]", "2002", null);
        MainActivity activity = startMain();
        final HistoryFragment history = history(activity);
        // The refresh completes asynchronously, so the test waits for the adapter to show the one
        // server trip.
        history.onRefresh();
        waitFor(() -> history.getListView().getAdapter().getCount() == 1);
        Trip synced = (Trip) history.getListView().getAdapter().getItem(0);
        // The synced trip id is expected as T, the application number, a dash and the start time,
        // e.g. T2002-1700000000000.
        assertEquals("T2002-" + start, synced.getTripId());
        assertEquals(start, synced.getStartTime());
    }

    @Test
    public void pullWithoutApplicationNumberAsksForSignUp() throws Exception {
        // No signedUp call, so the refresh must end in the sign-up failure toast.
        history(startMain()).onRefresh();
        waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.signup_start_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void offlinePullShowsToastAndLocalList() {
        signedUp("2003");
        storedTrip(1000000L, Trip.Status.COMPLETED.ordinal(), new double[]{37.39, -122.08}, new double[]{37.33, -122.03});
        MainActivity activity = startMain();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed after the activity is up; the toast and the unchanged local list
        // are checked at once, with no waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        HistoryFragment history = history(activity);
        history.onRefresh();
        assertEquals(activity.getString(R.string.text_internet_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(1, history.getListView().getAdapter().getCount());
        assertNotNull(history.getListView().getAdapter().getItem(0));
    }

    static String event(String type, long time, double lat, double lng) {
        // Locale.US keeps a decimal point in %f whatever the default locale; eventTime is written
        // as a quoted string, the coordinates as numbers with six decimals.
        return String.format(java.util.Locale.US,
                "{\"eventType\":\"%s\",\"eventTime\":\"%d\",\"latitude\":%f,\"longitude\":%f,\"magnitude\":10.0,\"duration\":0}",
                type, time, lat, lng);
    }
}
