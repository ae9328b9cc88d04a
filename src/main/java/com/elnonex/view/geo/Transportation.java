/*
 * Decides how a trip was travelled. Any non-null household car value short-circuits to CAR.
 * Otherwise the classifier's results are combined with one public transport estimate, built by
 * requesting transit routes between the first and last valid points and scoring each route against
 * the recorded direction distance. The most confident non-NONE result wins, and CAR with
 * confidence 1.0 is returned whenever nothing reaches MIN_CONFIDENCE_THRESHOLD.
 */
package com.elnonex.view.geo;

import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.DirectionsStep;
import com.google.maps.model.LatLng;
import com.google.maps.model.TravelMode;
import com.elnonex.commonlib.utils.L;
import com.elnonex.postprocess.gen.LocateSmartSettings;
import com.elnonex.postprocess.gen.RoadEventPoint;
import com.elnonex.postprocess.gen.TransportationClassifierInterface;
import com.elnonex.postprocess.gen.TransportationParams;
import com.elnonex.postprocess.gen.TransportationResult;
import com.elnonex.postprocess.gen.TransportationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Transportation {

    /**
     * Also pushed to LocateSmartSettings before each classification, so the classifier and the
     * final check here use the same threshold.
     */
    public static final double MIN_CONFIDENCE_THRESHOLD = 0.8;
    public static final double FACTOR_BUS_DISTANCE_RATIO = 0.48;
    /**
     * Added when a route's last step is transit or a walk under 50 m, and subtracted for a longer
     * final walk.
     */
    public static final double FACTOR_LAST_STEP = 0.32000000000000006;
    public static final double FACTOR_DIRECTION_DISTANCE_RATIO = 0.48;

    private final GoogleMapServices mapServices;
    private final TransportationParams transportationParams;
    /**
     * Any non-null value makes every call return CAR at 1.0 without classifying.
     */
    private final String householdCarMacAddr;

    public Transportation(
            GoogleMapServices mapServices,
            TransportationParams transportationParams,
            String householdCarMacAddr) {
        this.mapServices = mapServices;
        this.transportationParams = transportationParams;
        this.householdCarMacAddr = householdCarMacAddr;
    }

    /**
     * Calculate type of transport
     *
     * @param points    events
     * @param direction result from map services
     * @return result with transportation mode
     */
    public TransportationResult getTransportationType(
            ArrayList<RoadEventPoint> points, GoogleMapServices.Direction direction) throws Exception {
        if (householdCarMacAddr != null) {
            return new TransportationResult(TransportationType.CAR, 1.0);
        }
        LocateSmartSettings.setMinConfidenceThreshold(MIN_CONFIDENCE_THRESHOLD);
        final ArrayList<TransportationResult> listResults;
        listResults = TransportationClassifierInterface.get().classify(
                points, transportationParams);
        // public transport points
        RoadEventPoint firstRide = findFirstValidPoint(points);
        // Reversing a copy lets the same helper find the last valid point while the caller's list
        // keeps its order.
        ArrayList<RoadEventPoint> reversed = new ArrayList<>(points);
        Collections.reverse(reversed);
        RoadEventPoint lastRide = findFirstValidPoint(reversed);
        // The estimate may be NONE with confidence 0 when no route qualifies; the selection loop
        // below ignores such entries.
        listResults.add(getPublicTransportResult(firstRide, lastRide, direction));
        // find the most confident result
        TransportationResult result = new TransportationResult(TransportationType.NONE, 0);
        for (TransportationResult r : listResults) {
            // Strictly greater keeps the earliest of equally confident results, and a result with
            // confidence 0 or less is never chosen because the starting confidence is 0.
            if (r.getType() != TransportationType.NONE && r.getConfidence() > result.getConfidence()) {
                result = r;
            }
        }
        if (result.getType() == TransportationType.NONE ||
                result.getConfidence() < MIN_CONFIDENCE_THRESHOLD) {
            return new TransportationResult(TransportationType.CAR, 1.0);
        }
        return result;
    }

    private TransportationResult getPublicTransportResult(
            RoadEventPoint firstRide, RoadEventPoint lastRide, GoogleMapServices.Direction direction)
            throws Exception {
        // Without a valid point there is nothing to route, and CAR stays the fallback.
        if (firstRide == null || lastRide == null) {
            return new TransportationResult(TransportationType.NONE, 0);
        }
        final LatLng start = new LatLng(firstRide.getLat(), firstRide.getLng());
        final LatLng end = new LatLng(lastRide.getLat(), lastRide.getLng());
        // Transit routes are requested before direction is checked; a null direction still yields
        // NONE at 0.
        final DirectionsRoute[] transitRoutes = mapServices.getPublicTransportionRoutes(start, end);
        TransportationResult result = new TransportationResult(TransportationType.NONE, 0);
        if (direction == null) {
            return result;
        }
        for (DirectionsRoute route : transitRoutes) {
            final TransportationResult transportationResult =
                    Transportation.evaluateRoute(route, direction.distance);
            // evaluateRoute returns null for routes without exactly one transit step, and those
            // routes are skipped.
            if (transportationResult != null &&
                    transportationResult.getConfidence() > result.getConfidence()) {
                result = transportationResult;
            }
        }
        return result;
    }

    /**
     * Calculate transportation probability
     */
    private static TransportationResult evaluateRoute(DirectionsRoute route, double routeDistance) {
        // Confidence is built from the share of transit distance in the route,
        // the difference between the route distance and the traveled distance,
        // and the kind and length of the last step.
        double busDistance = 0;
        double totalDistance = 0;
        int busSteps = 0;
        List<DirectionsStep> steps = new ArrayList<DirectionsStep>();
        for (DirectionsLeg leg : route.legs) {
            for (DirectionsStep step : leg.steps) {
                if (step.travelMode == TravelMode.TRANSIT) {
                    busDistance += step.distance.inMeters;
                    busSteps++;
                }
                // Every step counts toward totalDistance, transit or not, and is kept in order so
                // that the last steps can be inspected later.
                totalDistance += step.distance.inMeters;
                steps.add(step);
            }
        }
        L.w("Distance bus: %f, total: %f, transit count: %d",
                busDistance, totalDistance, busSteps);

        // We only support routes with exactly one bus step
        if (busSteps != 1) {
            // Exactly one transit step also means steps is not empty below, so reading its last
            // element stays in range.
            return null;
        }
        double confidence = 0;

        if (totalDistance > 0) {
            double busRatio = busDistance / totalDistance;
            L.w("Bus distance ratio: %.2f", busRatio);
            confidence += FACTOR_BUS_DISTANCE_RATIO * busRatio;
        }

        // Example: a direction of 3400 and a route of 3230 give an error of 0.05, adding the full
        // 0.48; an error of 0.5 adds 0.48 × (0.2 − 0.5) = −0.144.
        double distanceError = Math.abs(routeDistance - totalDistance) / routeDistance;
        if (distanceError < 0.2) {
            confidence += FACTOR_BUS_DISTANCE_RATIO;
        } else {
            confidence += FACTOR_BUS_DISTANCE_RATIO * (0.2 - distanceError);
        }
        // The route may end with a transit step or with a walking step.
        DirectionsStep finalStep = steps.get(steps.size() - 1);
        if (finalStep.travelMode == TravelMode.TRANSIT) {
            confidence += FACTOR_LAST_STEP;
            L.w("No walking distance");
        } else if (finalStep.travelMode == TravelMode.WALKING) {
            double walkingDistance = finalStep.distance.inMeters;
            L.w("Distance walking: %.2f", walkingDistance);
            if (walkingDistance < 50) {
                confidence += FACTOR_LAST_STEP;
            } else {
                confidence -= FACTOR_LAST_STEP;
            }
            if (steps.size() > 1) {
                // After a final walk the type is read from the step before it; if that step has no
                // transit details, getTransportType falls back to BUS.
                finalStep = steps.get(steps.size() - 2);
            }
        }

        // Get the transportation type from the last bus route
        TransportationType type = getTransportType(finalStep);
        // Example: walk 200 m, transit 3000 m, walk 30 m against a direction of 3400 gives 0.48 ×
        // 0.93 + 0.48 + 0.32 ≈ 1.25, well above the threshold.
        return new TransportationResult(type, confidence);
    }

    private static TransportationType getTransportType(DirectionsStep step) {
        // The default transport type for public transport is BUS
        TransportationType type = TransportationType.BUS;

        // Without line and vehicle details, the default BUS stands.
        if (step.transitDetails != null &&
                step.transitDetails.line != null &&
                step.transitDetails.line.vehicle != null) {
            switch (step.transitDetails.line.vehicle.type) {
                case BUS:
                    type = TransportationType.BUS;
                    break;

                case SUBWAY:
                    type = TransportationType.SUBWAY;
                    break;

                case RAIL:
                case MONORAIL:
                case HEAVY_RAIL:
                    type = TransportationType.RAILWAY;
                    break;

                // Other vehicle types give NONE, which getTransportationType never selects.
                default:
                    type = TransportationType.NONE;
            }
        }
        return type;
    }

    private static RoadEventPoint findFirstValidPoint(List<RoadEventPoint> events) {
        for (RoadEventPoint p : events) {
            // A point is rejected if either coordinate is exactly 0 or -1; null is returned when
            // none qualifies, which getPublicTransportResult turns into NONE.
            if (p.getLat() != 0d && p.getLng() != 0d &&
                    p.getLat() != -1d && p.getLng() != -1d) {
                return p;
            }
        }
        return null;
    }
}
