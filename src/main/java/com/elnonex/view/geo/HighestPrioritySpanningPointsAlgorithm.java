/*
 * Chooses which valid points to keep when they have to be spread over a limited number of server
 * requests. Each valid point gets a priority from its kind, plus a bonus for invalid corner or
 * start/end points just before it. getLocalMaximum derives how many points the request budget
 * allows, and reducePoints keeps that many of the highest priority and returns them in input
 * order. Inputs no longer than one request skip all this and return every valid point.
 */
package com.elnonex.view.geo;

import android.support.annotation.NonNull;

import com.elnonex.view.models.RoadEventPoint;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Размещает приоритетные точки на карте с использованием ограниченного числа запросов к серверу.
 */
public class HighestPrioritySpanningPointsAlgorithm extends SimpleSpanningPointsAlgorithm {

    /**
     * Must be at least 2, or getSpanningPoints throws.
     */
    private final int pointsInRequest;
    /**
     * Must be positive, or getSpanningPoints throws.
     */
    private final int requestMaxCount;

    /**
     * Create instance
     *
     * @param pointsInRequest max point count in one request to server
     * @param requestMaxCount max request count to server
     */
    public HighestPrioritySpanningPointsAlgorithm(int pointsInRequest, int requestMaxCount) {
        this.pointsInRequest = pointsInRequest;
        this.requestMaxCount = requestMaxCount;
    }

    /**
     * @see SimpleSpanningPointsAlgorithm#getSpanningPoints(List)
     */
    @Override
    public List<IndexingLatLng> getSpanningPoints(@NonNull List<RoadEventPoint> roadEventsPoints) {
        if (roadEventsPoints == null) {
            throw new InvalidParameterException("points arg is null");
        }
        if (pointsInRequest < 2) {
            throw new InvalidParameterException("points in request too small");
        }
        if (requestMaxCount <= 0) {
            throw new InvalidParameterException("max request count too small");
        }
        // The size here counts invalid points too, so a list with pointsInRequest entries or fewer
        // returns all of its valid points without any prioritizing.
        if (roadEventsPoints.size() <= pointsInRequest) {
            return super.getSpanningPoints(roadEventsPoints);
        }
        // enumerate points
        final List<PriorityLatLng> priorityPoints = buildPriorityPoints(roadEventsPoints);
        // reduce points
        if (priorityPoints.size() < 2) {
            // Fewer than two valid points cannot form a route; this is only reached for lists
            // longer than pointsInRequest.
            throw new InvalidParameterException("There are not enough points with coordinate");
        }
        return reducePoints(priorityPoints);
    }

    /**
     * Prioritize points
     */
    private static List<PriorityLatLng> buildPriorityPoints(List<RoadEventPoint> roadEventsPoints) {
        final int size = roadEventsPoints.size();
        final List<PriorityLatLng> priorityPoints = new ArrayList<>(size);
        // Counts invalid corner or start/end points since the last valid point; the count is added
        // to the next valid point's priority and then reset, e.g. two such points before a trip
        // point raise it from 0 to 2.
        int nullPoints = 0;
        for (int i = 0; i < size; i++) {
            final RoadEventPoint roadEventPoint = roadEventsPoints.get(i);
            if (roadEventPoint.isPositionValid()) {
                int priority = 0;
                if (roadEventPoint.isStartOrEndPoint()) {
                    // Start and end points get the top rank so they survive any reduction that
                    // keeps at least as many points as there are of them.
                    priority = Integer.MAX_VALUE;
                } else if (roadEventPoint.isCornerPoint()) {
                    priority = 1;
                } else if (roadEventPoint.isTripPoint()) {
                    priority = 0;
                }
                // Saturates, so start and end points stay at the top rank.
                priority = (int) Math.min(Integer.MAX_VALUE, (long) priority + nullPoints);
                nullPoints = 0;
                priorityPoints.add(
                        new PriorityLatLng(
                                roadEventPoint.lat, roadEventPoint.lng, i,
                        priority));
            } else {
                // null corner or start/end point
                if ((roadEventPoint.isCornerPoint() || roadEventPoint.isStartOrEndPoint()) &&
                        nullPoints < Integer.MAX_VALUE / 2) {
                    // Capping the count keeps it from growing without bound over long runs of
                    // invalid points.
                    nullPoints++;
                }
            }
        }
        return priorityPoints;
    }

    /**
     * Every point starts marked for removal and only the kept ones are cleared; the output follows
     * the order of priorityPoints, not the queue, so input order and source indices are preserved.
     */
    private List<IndexingLatLng> reducePoints(List<PriorityLatLng> priorityPoints) {
        final int size = priorityPoints.size();
        final int localMaximum = getLocalMaximum(size);
        if (size > localMaximum) {
            // points are too much, compute less important ones to be deleted
            final PriorityQueue<PriorityLatLng> queue = new PriorityQueue<>(
                    Math.round(size * 1.1f),
                    new PriorityComparator()
            );
            queue.addAll(priorityPoints);
            // Polling yields the highest priority first because PriorityComparator orders
            // descending; among equal priorities, which ones are kept is decided by the queue's
            // internal order, not by position.
            for (int i = 0; i < localMaximum; i++) {
                queue.poll().isRemoveMark = false;
            }
        } else {
            // all points fit in request count
            for (PriorityLatLng point : priorityPoints) {
                point.isRemoveMark = false;
            }
        }
        // add result
        final List<IndexingLatLng> preparedPoints = new ArrayList<>(localMaximum);
        for (PriorityLatLng point : priorityPoints) {
            if (!point.isRemoveMark) {
                preparedPoints.add(new IndexingLatLng(point.lat, point.lng, point.getIndex()));
            }
        }
        return preparedPoints;
    }

    /**
     * Estimates how many requests fullCount points need, clamps that to between 1 and
     * requestMaxCount - 1, then returns the capacity of that many or one more requests, so any
     * positive fullCount gives a result between pointsInRequest and
     * pointsAtLevel(requestMaxCount).
     */
    public final int getLocalMaximum(int fullCount) {
        if (fullCount <= 0) {
            return 0;
        }
        /*
        So, ReducedMax(1) = pointsInRequest
        ReducedMax(2) = TotalMax(1) - 1 + pointsInRequest
        ReducedMax(3) = TotalMax(2) - 1 + pointsInRequest
        ReducedMax(4) = TotalMax(3) - 1 + pointsInRequest
        TotalMax(n) = pointsInRequest * n - (n - 1)
         */
        int estimateReqCount = (fullCount - Math.min(0, pointsInRequest - requestMaxCount)) / pointsInRequest;
        if (estimateReqCount <= 0) {
            estimateReqCount = 1;
        } else if (estimateReqCount >= requestMaxCount) {
            estimateReqCount = requestMaxCount - 1;
        }
        if (fullCount < estimateReqCount * pointsInRequest + Math.max(0, pointsInRequest - requestMaxCount)) {
            return pointsAtLevel(estimateReqCount);
        }
        return pointsAtLevel(estimateReqCount + 1);
    }

    /**
     * Neighbouring requests share one point, e.g. level 3 with 10 points per request holds 28.
     */
    private final int pointsAtLevel(int level) {
        return pointsInRequest * level - (level - 1);
    }

    /**
     * Priority indexed point
     */
    static final class PriorityLatLng extends IndexingLatLng {

        /* package */final int priority;
        /// marked for removal unless selected among the highest priorities
        /* package */boolean isRemoveMark;

        public PriorityLatLng(double lat, double lng, int index, int priority) {
            super(lat, lng, index);
            this.priority = priority;
            this.isRemoveMark = true;
        }

        @Override
        public final String toString() {
            return "PriorityLatLng{" +
                    "mPriority=" + priority +
                    ", mIsRemoveMark=" + isRemoveMark +
                    '}';
        }
    }

    /**
     * Sorts events from high priority to small.
     */
    static final class PriorityComparator implements Comparator<PriorityLatLng> {
        @Override
        public final int compare(PriorityLatLng lhs, PriorityLatLng rhs) {
            // Comparing the ints directly instead of subtracting them avoids overflow with
            // Integer.MAX_VALUE priorities.
            if (lhs.priority == rhs.priority) {
                return 0;
            } else if (lhs.priority < rhs.priority) {
                return 1;
            } else if (lhs.priority > rhs.priority) {
                return -1;
            }
            return 0;
        }
    }
}
