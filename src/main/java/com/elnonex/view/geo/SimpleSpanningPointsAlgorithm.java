/*
 * Turns road event points into indexed coordinates by keeping every point whose position is valid,
 * in input order, each tagged with its position in the input list. Both spanning subclasses build
 * on this list.
 */
package com.elnonex.view.geo;

import android.support.annotation.NonNull;

import com.elnonex.view.models.RoadEventPoint;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class SimpleSpanningPointsAlgorithm implements SpanningPointsAlgorithm {

    /*
    * @see SpanningPointsAlgorithm#getSpanningPoints(List)
    */
    @Override
    public List<IndexingLatLng> getSpanningPoints(@NonNull List<RoadEventPoint> roadEventsPoints) {
        if (roadEventsPoints == null) {
            throw new InvalidParameterException("points arg is null");
        }
        int size = roadEventsPoints.size();
        // enumerate points
        List<IndexingLatLng> preparedPoints = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            final RoadEventPoint roadEventPoint = roadEventsPoints.get(i);
            if (!roadEventPoint.isPositionValid()) {
                // Skipped points leave gaps in the indices, e.g. with point 1 invalid the output
                // indices are 0, 2, 3.
                continue;
            }
            preparedPoints.add(
                    new IndexingLatLng(roadEventPoint.lat, roadEventPoint.lng, i));
        }
        return preparedPoints;
    }
}
