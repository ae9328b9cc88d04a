package com.elnonex.view.geo;

import android.util.Pair;

import com.elnonex.view.models.RoadEventPoint;

import java.util.List;

/**
 * Drops road event points that disagree with a historical direction given as coordinate pairs.
 */
public interface FilterRoadEventsAlgorithm {

    /**
     * Filter points using historical direction
     *
     * @param roadEventsPoints source points
     * @param historicalPoints historical direction points
     * @return source points without the removed ones
     */
    List<RoadEventPoint> filterPointsWithDirection(
            List<RoadEventPoint> roadEventsPoints, List<Pair<Double, Double>> historicalPoints);

}
