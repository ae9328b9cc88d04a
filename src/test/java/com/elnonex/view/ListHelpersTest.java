/*
 * Checks the list helpers without a running screen: TripsAdapter binding of trip rows,
 * Trip.formatTitle address shortening, EndlessScrollListener paging, the static map URL from
 * StaticMapBuilder and the eviction order of MaxSizeHashMap. Trips come from a local factory with
 * one fixed ten-minute span and a 10000 m distance, so only status, addresses and timezone vary
 * between cases. Rows are read back through their TextViews.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elnonex.view.adapters.EndlessScrollListener;
import com.elnonex.view.adapters.TripsAdapter;
import com.elnonex.view.models.Event;
import com.elnonex.view.models.Trip;
import com.elnonex.view.utils.MaxSizeHashMap;
import com.elnonex.view.utils.StaticMapBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ListHelpersTest extends AppHarness {
    /**
     * Times are fixed at 1700000000000 and 1700000600000 ms, which are 600000 ms apart, and the
     * distance is fixed at 10000 m. Only the id, the status and the two addresses come from the
     * caller, and null addresses are passed through unchanged.
     */
    private static Trip trip(String id, int status, String start, String end) {
        Trip trip = new Trip();
        trip.setTripId(id);
        trip.setStatus(status);
        trip.setStartTime(1700000000000L);
        trip.setEndTime(1700000600000L);
        trip.setDistanceTravelled(10000);
        trip.setStrtAddr(start);
        trip.setEndAddr(end);
        return trip;
    }

    /**
     * Casts without a check, so the id must name a TextView in the row layout.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void tripRowsAreBoundFromTrips() {
        List<Trip> trips = new ArrayList<>(Arrays.asList(
                trip("ongoing", Trip.Status.ONGOING.ordinal(), "500 Castro St", null),
                trip("done", Trip.Status.COMPLETED.ordinal(), "500 Castro St, Mountain View, CA 94041, USA",
                        "1 Infinite Loop, Cupertino, CA 95014, USA")));
        TripsAdapter adapter = new TripsAdapter(RuntimeEnvironment.getApplication(), trips);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // An ONGOING trip shows its raw start address after the status prefix, N/A as its distance
        // and no start-end time range, and its row is disabled.
        View pending = adapter.getView(0, null, parent);
        assertEquals("Ongoing: 500 Castro St", text(pending, R.id.text_title));
        assertEquals("N/A", text(pending, R.id.text_distance));
        assertFalse(text(pending, R.id.text_date2).contains("-"));
        assertFalse(adapter.isEnabled(0));

        // The timezone is set after the adapter was built and before the row is bound, so the
        // asserts show it is read at bind time. A zone at UTC+14 makes a time formatted in another
        // zone show different clock times.
        trips.get(1).setTimezone("Pacific/Kiritimati");
        // Passes the first row as convertView, so the expected texts also prove that every field
        // is rebound rather than left over from the ongoing trip.
        View done = adapter.getView(1, pending, parent);
        assertEquals("Mountain View - Cupertino, CA", text(done, R.id.text_title));
        // 10000 m / 1609.34 m per mile = 6.2137, shown with two decimals.
        assertEquals("6.21", text(done, R.id.text_distance));
        DateFormat tripTime = android.text.format.DateFormat.getTimeFormat(RuntimeEnvironment.getApplication());
        tripTime.setTimeZone(TimeZone.getTimeZone("Pacific/Kiritimati"));
        // Builds the expected range with the device time format in the trip's zone, with the two
        // times joined by a dash.
        assertEquals(tripTime.format(new Date(1700000000000L)) + "-" + tripTime.format(new Date(1700000600000L)),
                text(done, R.id.text_date2));
        assertTrue(adapter.isEnabled(1));

        // addItems appends, so the new trip is at position 2, and an INVALID trip's title ignores
        // its null addresses.
        adapter.addItems(Arrays.asList(trip("x", Trip.Status.INVALID.ordinal(), null, null)));
        assertEquals("Invalid trip", text(adapter.getView(2, null, parent), R.id.text_title));
        adapter.clearItems();
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void tripTitlesShortenAddresses() {
        // Both ends in one city and state collapse to a single "City, ST". When only the states
        // match, as in the row test, just the end keeps the state.
        assertEquals("Mountain View, CA", trip("a", 0, "500 Castro St, Mountain View, CA 94041, USA",
                "800 California St, Mountain View, CA 94041, USA").formatTitle());
        // Different states are both kept, and the PARTIAL status adds its prefix.
        assertEquals("Partial Springfield, IL - Cupertino, CA", trip("b", Trip.Status.PARTIAL.ordinal(),
                "1 Main St, Springfield, IL 62701, USA", "1 Infinite Loop, Cupertino, CA 95014, USA").formatTitle());
        // Addresses without commas are used whole, and a null start yields an empty title.
        assertEquals("Home - Work", trip("c", 0, "Home", "Work").formatTitle());
        assertEquals("", trip("d", 0, null, "Work").formatTitle());
    }

    @Test
    public void endlessScrollAsksForTheNextPageAtTheThreshold() {
        final List<Integer> pages = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener(5) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                pages.add(page);
            }
        };
        // onScroll takes the first visible row, the visible count and the total. With 20 items and
        // 8 visible, 20 - 8 = 12, so the threshold 5 is reached once first + 5 >= 12: first 6 asks
        // for nothing and first 7 asks for page 2.
        listener.onScroll(null, 0, 8, 20);
        listener.onScroll(null, 6, 8, 20);
        assertTrue(pages.isEmpty());
        listener.onScroll(null, 7, 8, 20);
        // While a load is pending and the total has not grown, further scrolls ask for nothing.
        listener.onScroll(null, 8, 8, 20);
        assertEquals(Arrays.asList(2), pages);
        // The total growing to 40 counts as the page arriving, and 40 - 8 = 32 = 27 + 5 asks for
        // page 3.
        listener.onScroll(null, 27, 8, 40);
        assertEquals(Arrays.asList(2, 3), pages);
        // A total of 0 resets the paging, so the same scrolls as at the start ask for page 2
        // again.
        listener.onScroll(null, 0, 0, 0);
        listener.onScroll(null, 0, 8, 20);
        listener.onScroll(null, 7, 8, 20);
        assertEquals(Arrays.asList(2, 3, 2), pages);
    }

    @Test
    public void staticMapUrlAndBoundedMap() {
        StaticMapBuilder builder = new StaticMapBuilder().setEvents(Arrays.asList(
                new Event("TRIP_START", 1, 37.3894, -122.0819, 0, 0), new Event("CORNERING", 2, 0, 0, 0, 0),
                new Event("TRIP_END", 3, 37.3318, -122.0312, 0, 0)));
        // Only the two fixes with coordinates appear in the path, each with six decimals. The
        // CORNERING event at 0,0 is left out.
        assertEquals("http://maps.googleapis.com/maps/api/staticmap?size=100x100&scale=1"
                + "&path=color:0x0000FF|weight:3.0|37.389400,-122.081900|37.331800,-122.031200", builder.buildUrl());
        // The width replaces the default 100 while the height stays 100, and the key is appended
        // last.
        assertTrue(builder.setKey("k").setWidth(320).buildUrl().matches(".*size=320x100.*&key=k$"));

        MaxSizeHashMap<String, Integer> map = new MaxSizeHashMap<>(2);
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        // With capacity 2, putting c evicts the oldest key a, and keySet keeps insertion order.
        assertEquals(Arrays.asList("b", "c"), new ArrayList<>(map.keySet()));
    }
}
