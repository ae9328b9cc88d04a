/*
 * Exercises the spanning-point algorithms, which pick a subset of a trip's RoadEventPoints and
 * report each by its index in the input, and the distance filter that matches points against a
 * list of positions. Points at coordinates 0, 0 play the part of missing fixes. Bad arguments must
 * raise InvalidParameterException.
 */
package com.elnonex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import com.elnonex.view.geo.DismembermentSpanningPointsAlgorithm;
import com.elnonex.view.geo.DistanceFilterRoadEventsAlgorithm;
import com.elnonex.view.geo.HighestPrioritySpanningPointsAlgorithm;
import com.elnonex.view.geo.IndexingLatLng;
import com.elnonex.view.geo.SimpleSpanningPointsAlgorithm;
import com.elnonex.view.geo.SpanningPointsAlgorithm;
import com.elnonex.view.models.RoadEventPoint;

import org.junit.Test;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeoAlgorithmsTest extends AppHarness {
    /**
     * count points along a line; the first and last are trip start and end, every third one has
     * no fix.
     */
    private static List<RoadEventPoint> track(int count) {
        // For count 7, indices 1 and 4 lack a fix, leaving 0, 2, 3, 5 and 6 with coordinates; for
        // count 60, 20 points lose their fix, leaving 40.
        List<RoadEventPoint> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int type = i == 0 || i == count - 1 ? RoadEventPoint.START_OR_END_POINT : RoadEventPoint.TRIP_POINT;
            // Start and end points always keep their fix, whatever their index.
            boolean fix = type == RoadEventPoint.START_OR_END_POINT || i % 3 != 1;
            points.add(new RoadEventPoint(fix ? 37.0 + i / 1000.0 : 0, fix ? -122.0 : 0, i * 1000L, 10, type));
        }
        return points;
    }

    private static List<Integer> indices(List<IndexingLatLng> points) {
        List<Integer> result = new ArrayList<>();
        for (IndexingLatLng point : points) {
            result.add(point.getIndex());
        }
        return result;
    }

    private static void refused(SpanningPointsAlgorithm algorithm, List<RoadEventPoint> points) {
        try {
            // An exception of any other type escapes and errors the test; no exception at all
            // fails it.
            algorithm.getSpanningPoints(points);
            fail("accepted");
        } catch (InvalidParameterException expected) {
            // refused
        }
    }

    @Test
    public void spanningPointsKeepValidFixesWithinTheLimits() {
        // Expected: every point with a fix and neither of the two without, as traced in track.
        assertEquals(Arrays.asList(0, 2, 3, 5, 6), indices(new SimpleSpanningPointsAlgorithm().getSpanningPoints(track(7))));

        List<RoadEventPoint> ten = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            ten.add(new RoadEventPoint(37 + i / 100.0, -122, i, 0, RoadEventPoint.TRIP_POINT));
        }
        // With a limit of 4, four of the ten points come back, beginning at index 0 and leaving
        // out index 9; a limit of 10 returns all ten.
        assertEquals(Arrays.asList(0, 3, 5, 8), indices(new DismembermentSpanningPointsAlgorithm(4).getSpanningPoints(ten)));
        assertEquals(10, new DismembermentSpanningPointsAlgorithm(10).getSpanningPoints(ten).size());

        HighestPrioritySpanningPointsAlgorithm highest = new HighestPrioritySpanningPointsAlgorithm(10, 3);
        // For these constructor values the expected maxima are 28 for 50 and 0 for 0.
        assertEquals(28, highest.getLocalMaximum(50));
        assertEquals(0, highest.getLocalMaximum(0));
        List<Integer> kept = indices(highest.getSpanningPoints(track(60)));
        // track(60) has 40 points with a fix, so the kept count must equal getLocalMaximum(40),
        // with the start and end among them.
        assertEquals(highest.getLocalMaximum(40), kept.size());
        assertTrue(kept.contains(0) && kept.contains(59));

        // A cornering point without a fix just before the end does not push the end out.
        List<RoadEventPoint> lostCorner = track(60);
        // Index 58 already lacked a fix; it now becomes a CORNER_POINT without one, right next to
        // the end at 59.
        lostCorner.set(58, new RoadEventPoint(0, 0, 58000L, 10, RoadEventPoint.CORNER_POINT));
        assertTrue(indices(highest.getSpanningPoints(lostCorner)).contains(59));
    }

    @Test
    public void spanningPointsRefuseBadInput() {
        // Refused inputs: a null list, a limit of 1 for either limiting algorithm, a second
        // argument of 0, and a list whose twelve points all lack a fix.
        refused(new SimpleSpanningPointsAlgorithm(), null);
        refused(new DismembermentSpanningPointsAlgorithm(1), track(5));
        refused(new HighestPrioritySpanningPointsAlgorithm(1, 3), track(5));
        refused(new HighestPrioritySpanningPointsAlgorithm(10, 0), track(5));
        List<RoadEventPoint> noFixes = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            noFixes.add(new RoadEventPoint(0, 0, i, 0, RoadEventPoint.TRIP_POINT));
        }
        refused(new HighestPrioritySpanningPointsAlgorithm(10, 3), noFixes);
    }

    @Test
    public void distanceFilterDropsPointsBeforeADetour() {
        RoadEventPoint a = new RoadEventPoint(37.000, -122.000, 0, 10, RoadEventPoint.START_OR_END_POINT);
        RoadEventPoint b = new RoadEventPoint(37.001, -122.000, 1, 10, RoadEventPoint.TRIP_POINT);
        RoadEventPoint c = new RoadEventPoint(37.002, -122.000, 2, 10, RoadEventPoint.START_OR_END_POINT);
        // The history runs from a, through a point east of the line, to b and c; only b and c are
        // expected back.
        List<Pair<Double, Double>> history = Arrays.asList(new Pair<>(37.000, -122.000), new Pair<>(37.0005, -121.990),
                new Pair<>(37.001, -122.000), new Pair<>(37.002, -122.000));
        List<RoadEventPoint> kept = new DistanceFilterRoadEventsAlgorithm().filterPointsWithDirection(Arrays.asList(a, b, c), history);
        assertEquals(Arrays.asList(b, c), kept);

        // With a history holding only a's position, b cannot be matched, and the filter must throw
        // with the message Point not found.
        try {
            new DistanceFilterRoadEventsAlgorithm().filterPointsWithDirection(Arrays.asList(a, b),
                    Arrays.asList(new Pair<>(37.000, -122.000)));
            fail("point off the track accepted");
        } catch (RuntimeException expected) {
            assertEquals("Point not found", expected.getMessage());
        }
    }
}
