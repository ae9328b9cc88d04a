/*
 * Drops road event points whose stretch of the historical track to the next valid point is much
 * longer than the straight line between them. Each valid point is located in historicalPoints by
 * exact coordinate match, searching forward from the previous match, so both lists must follow the
 * same travel order. The track length between two matches is compared with twice their direct
 * distance, and the earlier point of a failing pair is removed. A final pass copies the source
 * list without the removed points.
 */
package com.elnonex.view.geo;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.elnonex.view.models.RoadEventPoint;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DistanceFilterRoadEventsAlgorithm implements FilterRoadEventsAlgorithm {

    /**
     * Filter points using historical data about direction
     *
     * @param roadEventsPoints source event points
     * @param historicalPoints short direction including active point
     * @return source points without the dropped ones
     */
    @Override
    public List<RoadEventPoint> filterPointsWithDirection(List<RoadEventPoint> roadEventsPoints,
            List<Pair<Double, Double>> historicalPoints) {
        // setup
        final int size = roadEventsPoints.size();
        final List<RoadEventPoint> pointsToRemove = new LinkedList<>();
        RoadEventPoint pointPrev = null;
        int pointIndex = -1;
        int currentIndex = 0;
        // first valid
        for (; currentIndex < size; currentIndex++) {
            final RoadEventPoint currentPoint = roadEventsPoints.get(currentIndex);
            if (currentPoint.isPositionValid()) {
                pointPrev = currentPoint;
                pointIndex = findPointIndex(pointPrev, historicalPoints, -1);
                // The break skips the loop's own increment, so this step makes the next loop start
                // after the first valid point; with no valid point both loops end and the whole
                // list is copied unchanged.
                currentIndex++;
                break;
            }
        }
        for (; currentIndex < size; currentIndex++) {
            // find current point index
            final RoadEventPoint pointCurrent = roadEventsPoints.get(currentIndex);
            if (!pointCurrent.isPositionValid()) {
                continue;
            }
            final int newPointIndex = findPointIndex(pointCurrent, historicalPoints, pointIndex);
            // Example: points 100 m apart in a straight line but 250 m apart along the track give
            // 250 > 200, so the earlier point is removed.
            if (computePathLength(historicalPoints, pointIndex, newPointIndex) >
                    SphericalUtil.computeDistanceBetween(
                            new LatLng(pointPrev.lat, pointPrev.lng),
                            new LatLng(pointCurrent.lat, pointCurrent.lng)) * 2.0) {
                pointsToRemove.add(pointPrev);
            }
            pointIndex = newPointIndex;
            pointPrev = pointCurrent;
        }
        final List<RoadEventPoint> result = new ArrayList<>(size);
        currentIndex = 0;
        for (int i = 0; i < size; i++) {
            final RoadEventPoint point = roadEventsPoints.get(i);
            // pointsToRemove was filled in source order, so a single cursor can walk it alongside
            // the source list.
            if (currentIndex < pointsToRemove.size() && point.equals(pointsToRemove.get(currentIndex))) {
                currentIndex++;
            } else {
                result.add(point);
            }
        }
        return result;
    }

    private static double computePathLength(List<Pair<Double, Double>> historicalPoints,
            int startIndex, int endIndex) {
        // Both indices are inclusive; equal indices give a single point and a length of 0.
        List<LatLng> points = new ArrayList<>(endIndex - startIndex + 1);
        for (int i = 0; i < (endIndex - startIndex + 1); i++) {
            Pair<Double, Double> point = historicalPoints.get(i + startIndex);
            points.add(new LatLng(point.first, point.second));
        }
        return SphericalUtil.computeLength(points);
    }

    private static int findPointIndex(RoadEventPoint pointPrev, List<Pair<Double, Double>> points,
            int pointIndex) {
        for (int i = pointIndex + 1; i < points.size(); i++) {
            final Pair<Double, Double> point = points.get(i);
            if (pointPrev.lat == point.first && pointPrev.lng == point.second) {
                return i;
            }
        }
        // A point missing from historicalPoints after the previous match aborts the whole filter
        // with this exception.
        throw new RuntimeException("Point not found");
    }

}
