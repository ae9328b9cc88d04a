/* Stand-in for the native post-processing library (JNI, not available here): plain Java with the members the app calls. */
package com.elnonex.postprocess.gen;

import java.util.ArrayList;
import java.util.List;

/**
 * Important points are the first and last valid points and evenly spaced valid points between
 * them, at most MAX_POINTS, sent as requests of at most POINTS_PER_REQUEST that share their end
 * points. No span is ever suspect, so the refine calls change nothing.
 */
public class ListImportantPointsInterface {
    private static final int POINTS_PER_REQUEST = 10;
    private static final int MAX_POINTS = 46;
    private static final ListImportantPointsInterface INSTANCE = new ListImportantPointsInterface();

    private final ArrayList<Long> indices = new ArrayList<Long>();
    private List<RoadEventPoint> points = new ArrayList<RoadEventPoint>();
    private String errorMessage;

    public static ListImportantPointsInterface get() {
        return INSTANCE;
    }

    public void setRoadEventPoints(ArrayList<RoadEventPoint> roadEventPoints) {
        points = roadEventPoints;
        indices.clear();
        List<Integer> valid = new ArrayList<Integer>();
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).isValid()) {
                valid.add(i);
            }
        }
        if (valid.size() < 2) {
            errorMessage = "fewer than two valid points";
            return;
        }
        errorMessage = null;
        int count = Math.min(valid.size(), MAX_POINTS);
        for (int k = 0; k < count; k++) {
            indices.add((long) valid.get(Math.round((float) k * (valid.size() - 1) / (count - 1))));
        }
    }

    public ArrayList<ArrayList<LatLng>> getImportantPoints() {
        ArrayList<ArrayList<LatLng>> requests = new ArrayList<ArrayList<LatLng>>();
        for (int from = 0; from < indices.size() - 1; from += POINTS_PER_REQUEST - 1) {
            ArrayList<LatLng> request = new ArrayList<LatLng>();
            for (int i = from; i < Math.min(from + POINTS_PER_REQUEST, indices.size()); i++) {
                RoadEventPoint point = points.get(indices.get(i).intValue());
                request.add(new LatLng(point.getLat(), point.getLng()));
            }
            requests.add(request);
        }
        return requests;
    }

    public void refinePointsWithTurnFilter(ArrayList<Long> legsDistances, ArrayList<Double> legsTurns) {
    }

    public ArrayList<ArrayList<LatLng>> getPointsOfSuspectedDistances(ArrayList<Long> legsDistances) {
        return new ArrayList<ArrayList<LatLng>>();
    }

    public void refineRoadEventPoints(ArrayList<Long> legsDistances) {
    }

    public ArrayList<Long> getImportantPointIndices() {
        return new ArrayList<Long>(indices);
    }

    public boolean hasError() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
