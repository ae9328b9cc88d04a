/*
 * Holds a direction together with per-leg distances and per-leg turn values, storing and returning
 * the same list objects it was given without copying. The two-argument constructor supplies a new
 * empty turns list, so that path never leaves getLegsTurns returning null.
 */
package com.elnonex.view.geo;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for results
 */

public class DirectionRequestResult {
    private final GoogleMapServices.Direction direction;
    private final List<Long> legsDistance;
    private final List<Double> legsTurns;

    public DirectionRequestResult(GoogleMapServices.Direction direction, List<Long> legsDistance) {
        this(direction, legsDistance, new ArrayList<>());
    }

    public DirectionRequestResult(GoogleMapServices.Direction direction, List<Long> legsDistance, List<Double> legsTurns) {
        this.direction = direction;
        this.legsDistance = legsDistance;
        this.legsTurns = legsTurns;
    }

    public final GoogleMapServices.Direction getDirection() {
        return direction;
    }

    public final List<Long> getLegsDistance() {
        return legsDistance;
    }

    public final List<Double> getLegsTurns() {
        return legsTurns;
    }
}
