package com.elnonex.view.utils;

public class TripStatus {

    public static final int DISTANCE_THRESHOLD = 30;

    /**
     * Determines if the Trip should be completely deleted or not.
     * <p/>
     * This decision is based on the API google directions data and
     * the duration and distances calculated of the Trip.
     *
     * @return an integer numbering indicating if the trip should be deleted or not.
     */
    public static int isDeleteTrip(final double directionDistance,
            final long directionDuration,
            final double tripDistance,
            final long ticks) {
        // Direction distance per unit of direction duration. It is 0 when the duration is 0, which
        // then forces considerDeleting.
        double _travelIndex =
                directionDuration == 0
                        ? 0
                        : directionDistance / directionDuration;
        boolean considerDeleting =
                directionDistance < DISTANCE_THRESHOLD || _travelIndex < 1;
        if (considerDeleting) {
            double tripIndex = ticks == 0 ? 0 : tripDistance / ticks;
            // Returns -1 when trip distance per tick is below 1 and 1 otherwise. For example, 50
            // over 100 ticks gives 0.5, so -1.
            return tripIndex < 1 ? -1 : 1;
        }
        return 0; // don't delete at this moment
    }
}
