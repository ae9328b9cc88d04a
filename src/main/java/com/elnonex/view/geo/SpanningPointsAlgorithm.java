package com.elnonex.view.geo;

import android.support.annotation.NonNull;

import com.elnonex.view.models.RoadEventPoint;

import java.util.List;

/**
 * Prepare points for passing to MapServices
 */
public interface SpanningPointsAlgorithm {

    /**
     * Reduce points to spanning items
     *
     * @param roadEventsPoints points enumerated by index from source
     * @return new spanning points (valid items)
     * and it is not guaranteed that order is the same
     */
    List<IndexingLatLng> getSpanningPoints(@NonNull List<RoadEventPoint> roadEventsPoints);

}
