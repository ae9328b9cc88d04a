/*
 * Caps the simple list of valid points at maxPointsCount by taking evenly spaced entries from it;
 * a list already within the cap is returned unchanged.
 */
package com.elnonex.view.geo;

import android.support.annotation.NonNull;

import com.elnonex.view.models.RoadEventPoint;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class DismembermentSpanningPointsAlgorithm extends SimpleSpanningPointsAlgorithm {

    private final int maxPointsCount;

    public DismembermentSpanningPointsAlgorithm(int maxPointsCount) {
        this.maxPointsCount = maxPointsCount;
    }

    @Override
    public List<IndexingLatLng> getSpanningPoints(@NonNull List<RoadEventPoint> points) {
        if (points == null) {
            throw new InvalidParameterException("points arg is null");
        }
        // A cap below two would leave no start and end point to route between.
        if (maxPointsCount < 2) {
            throw new InvalidParameterException("maxPointsCount too small");
        }
        final List<IndexingLatLng> simplePoints = super.getSpanningPoints(points);
        if (simplePoints.size() <= maxPointsCount) {
            return simplePoints;
        }
        List<IndexingLatLng> result = new ArrayList<>(maxPointsCount);
        // With 10 points and a cap of 4 the step is 2.5, and Math.round picks indices 0, 3, 5 and
        // 8, so the last point is not guaranteed to be kept.
        float step = (float) simplePoints.size() / maxPointsCount;
        for (int i = 0; i < maxPointsCount; i++) {
            result.add(simplePoints.get(Math.round(i * step)));
        }
        return result;
    }
}
