/*
 * TripManager stores Trip rows through the droidparts EntityManager and is reached as a lazily
 * created singleton bound to the application context. sync merges trips from the server. It drops
 * trips whose tripId is already stored, links trips to local ones by the TRIP_START timestamp, and
 * turns raw point lists into Direction JSON. It then stores the remaining trips with their events
 * and score and starts direction jobs for every PROCESSING trip. Deletion is soft, and the list
 * queries hide deleted rows through notDeletedFilter. The other helpers parse stored direction
 * JSON in two formats and build location or road-point lists from a trip's events, where
 * coordinates of 0 or -1 count as missing.
 */
package com.elnonex.view.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.commonlib.utils.L;
import com.elnonex.postprocess.gen.TransportationParams;
import com.elnonex.postprocess.gen.TransportationType;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.geo.ObfuscatedDirectionV1;
import com.elnonex.view.jobs.SelectJob;
import com.elnonex.view.models.Event;
import com.elnonex.view.models.Point;
import com.elnonex.view.models.RoadEventPoint;
import com.elnonex.view.models.Trip;
import com.elnonex.view.tripcom.ScoreRec;
import com.elnonex.view.utils.Features;
import com.elnonex.view.utils.Network;
import com.elnonex.view.utils.TripStatus;
import com.elnonex.view.utils.UUIDGenerator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Where;

/**
 * Status is stored as the ordinal of Trip.Status, so reordering that enum would change the meaning
 * of rows already stored.
 */
public class TripManager extends EntityManager<Trip> {

    /**
     * When set, sync skips rewriting direction JSON and stores every new trip as PROCESSING, so
     * each one gets a direction job.
     */
    private static boolean debug = false;
    private static TripManager instance;
    private Gson gson;
    /**
     * When true, deleted rows are recognised by comparing status with the string "-1" instead of
     * the ordinal of DELETED.
     */
    private boolean legacyStatusFilter = false;

    /**
     * The first call builds the instance from UIlib's application context, so UIlib must be ready
     * before then; later calls skip the lock once the instance exists.
     */
    public static TripManager get() {
        if (instance == null) {
            synchronized (TripManager.class) {
                if (instance == null) {
                    final Context context = UIlib.get().getApplicationContext();
                    instance = new TripManager(context);
                }
            }
        }
        return instance;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean flag) {
        debug = flag;
    }

    public TripManager(Context context) {
        super(Trip.class, context);
        gson = new Gson();
    }

    /**
     * Works on a copy, so the caller's list is not changed. Its steps run in a fixed order: filter
     * stored trips, match local trips, wrap directions, judge status, store trips, store events
     * and scores, then queue direction jobs.
     */
    public synchronized void sync(final List<Trip> trips) {
        final List<Trip> filteredTrips = new ArrayList<>(trips);
        final List<Trip> existingTrips = new ArrayList<>();

        //Filter existing
        final List<String> tripIds = new ArrayList<>();
        for (Trip trip : filteredTrips) {
            tripIds.add(trip.getTripId());
        }

        //Exclude already stored trips
        if (!tripIds.isEmpty()) {
            // Stored trips are removed through List.remove, so this step depends on how Trip
            // defines equality between a stored row and an incoming object.
            final List<Trip> storedTrips = readAll(select().where("tripId", Is.IN, tripIds.toArray()));
            for (Trip trip : storedTrips) {
                filteredTrips.remove(trip);
            }
        }

        //Match incoming trips to local trips
        existingTrips.clear();
        for (Trip trip : filteredTrips) {
            // A trip without a score is neither matched nor wrapped here, but it still goes on to
            // be stored below.
            if (trip.getScoreRec() == null) {
                continue;
            }
            // A start time of 0 means no TRIP_START event was found, so the trip cannot be linked
            // to a local one.
            long startTime = 0;
            for (Event event : trip.getEvents()) {
                if (ClientEvent.TRIP_START.getEventType().equals(event.getEventType())) {
                    startTime = event.getEventTime();
                    break;
                }
            }

            Trip localTrip = null;
            if (startTime != 0) {
                // An existing local event with the same timestamp marks a trip that was recorded
                // on this device.
                Event localEvent = EventManager.get().getEventByTimestamp(startTime);
                if (localEvent != null) {
                    localTrip = read(localEvent.getTripId());
                }
            }

            if (localTrip != null) {
                //Update trip (TripId, timezone)
                if (!localTrip.isSynced()) {
                    localTrip.setTripId(trip.getTripId());
                    localTrip.setTimezone(trip.getTimezone());
                    localTrip.setTimezoneOffset(trip.getTimezoneOffset());
                    localTrip.setSynced(true);
                    update(localTrip);
                }
                existingTrips.add(trip);
            } else {
                //Wrap a raw point list into a Direction
                if (!isDebug() && trip.getDirections() != null && !trip.getDirections().isEmpty()) {
                    try {
                        final Type type = new TypeToken<List<Pair<Double, Double>>>() {
                        }.getType();
                        final List<Pair<Double, Double>> points = gson.fromJson(trip.getDirections(), type);
                        // The cast to int drops any fractional part of the travelled time.
                        final GoogleMapServices.Direction direction = new GoogleMapServices.Direction(trip.getStrtAddr(), trip.getEndAddr(), trip.getDistanceTravelled(), (int) trip.getTimeTravelled(), points);
                        trip.setDirections(gson.toJson(direction));
                    } catch (JsonSyntaxException error) {
                        L.e(error);
                        trip.setDirections(null);
                    }
                }
            }
        }

        //Exclude existing
        for (Trip trip : existingTrips) {
            filteredTrips.remove(trip);
        }

        //Store trips
        final List<Trip> tripsToDelete = new ArrayList<>();
        for (Trip trip : filteredTrips) {
            trip.setSynced(true);
            // A trip without directions becomes PROCESSING so a direction job can build its route.
            // Otherwise TripStatus.isDeleteTrip decides: a result of -1 drops the trip, and any
            // other result leaves the status as received.
            if (isDebug() || trip.getDirections() == null || trip.getDirections().isEmpty()) {
                trip.setStatus(Trip.Status.PROCESSING.ordinal());
            } else {
                final int status = TripStatus.isDeleteTrip(trip.getDistanceTravelled(), trip.getTimeTravelled(),
                        trip.getDistanceTravelled(), trip.getTimeTravelled());
                if (status == -1) {
                    tripsToDelete.add(trip);
                }
            }
        }
        // Dropped trips are removed in a separate loop because removing from filteredTrips while
        // iterating over it would fail.
        for (Trip trip : tripsToDelete) {
            filteredTrips.remove(trip);
        }
        // The next loop reads trip.getId() to link events and scores to their trip, so it must run
        // after this create.
        create(filteredTrips);

        //Store events and score
        for (Trip trip : filteredTrips) {
            final List<Event> events = trip.getEvents();
            for (Event event : events) {
                event.setTripId(trip.getId());
                // Events arriving without an id get a fresh UUID before they are stored.
                if (event.getEventId() == null) {
                    event.setEventId(UUIDGenerator.nextString());
                }
            }
            EventManager.get().create(events);

            final ScoreRec score = trip.getScoreRec();
            if (score != null) {
                score.setTripId(trip.getId());
                ScoreManager.get().create(score);
            }
        }

        //Check processing trips
        final List<Trip> processingTrips = getTripsByStatus(Trip.Status.PROCESSING);
        for (Trip trip : processingTrips) {
            final List<RoadEventPoint> points = get().getRoadEventPoints(trip);
            if (points.size() >= 2) {
                if (!Features.SERVER_TRANPORTATION_MODE_ASSISTANCE) {
                    SelectJob.startDirectionJob(trip, points, null);
                } else {
                    // Sends the trip's expected GPS point count with TransportationType.NONE when
                    // server transport-mode assistance is on; otherwise no parameters are passed.
                    SelectJob.startDirectionJob(trip, points, new TransportationParams(trip.getExpectedGPSPointCount(), TransportationType.NONE));
                }
            } else {
                trip.setStatus(Trip.Status.INVALID.ordinal());
                get().update(trip);
            }
        }
    }

    /**
     * Shared by all, cursor and last so that soft-deleted trips never appear in the trip lists.
     */
    private Where notDeletedFilter() {
        if (legacyStatusFilter) {
            return new Where("status", Is.NOT_EQUAL, "-1");
        } else {
            return new Where("status", Is.NOT_EQUAL, Trip.Status.DELETED.ordinal());
        }
    }

    /**
     * Returns trips newest first by startTime.
     */
    public List<Trip> all() {
        return readAll(select().where(notDeletedFilter()).orderBy("startTime", false));
    }

    /**
     * The caller owns the returned Cursor and has to close it.
     */
    public Cursor cursor() {
        return select().where(notDeletedFilter()).orderBy("startTime", false).execute();
    }

    public Trip last() {
        return readFirst(select().where(notDeletedFilter()).orderBy("startTime", false).limit(1));
    }

    public Trip load(long id) {
        return read(id);
    }

    /**
     * Create New Ongoing Trip
     *
     * @param startEvent Trip_Start_Event
     */
    public Trip createOngoingTrip(Event startEvent) {
        // The application number is set only when UIlib has one. Each new trip gets a fresh UUID
        // as tripId and starts in ONGOING.
        final Trip trip = new Trip();
        final Long appNumber = UIlib.get().getApplicationNumber();
        if (appNumber != null) {
            trip.setApplicationNumber(appNumber);
        }
        trip.setTripId(UUIDGenerator.nextString());
        trip.setStartTime(startEvent.getEventTime());
        trip.setStatus(Trip.Status.ONGOING.ordinal());
        create(trip);
        return trip;
    }

    public Trip getOngoingTrip() {
        // If several trips are ONGOING, the one with the latest startTime is returned.
        return readFirst(select().where("status", Is.EQUAL, Trip.Status.ONGOING.ordinal()).orderBy("startTime", false).limit(1));
    }

    /**
     * @param startTime TripStartTime
     */
    public Trip getTripStartedAt(long startTime) {
        // Matches startTime exactly, so the value must be the same event time used by
        // createOngoingTrip.
        return readFirst(select().where("startTime", Is.EQUAL, startTime));
    }

    /**
     * List Queued Trips
     */
    public List<Trip> getQueuedTrips(long timeout) {
        final Date date = new Date();
        // Times are in seconds, as in markAsQueued. For example, with a timeout of 600 and now at
        // 1,000,000, only PROCESSING trips queued after 999,400 match. The limit means the list
        // holds at most one trip, the newest by startTime.
        final long now = date.getTime() / 1000;
        final long startTime = now - timeout;
        return readAll(select().where("status=? AND queued > ?",
                new Object[]{Trip.Status.PROCESSING.ordinal(), startTime}).orderBy("startTime", false).limit(1));
    }

    public List<Trip> getTripsByStatus(Trip.Status status) {
        return readAll(select().where("status", Is.EQUAL, status.ordinal()));
    }

    /**
     * Mark Previous Ongoing Trip As Orphan
     *
     * @return updated Orphan record count
     */
    public int markPreviousOngoingTripAsOrphan() {
        final ContentValues values = new ContentValues();
        values.put("status", Trip.Status.INVALID.ordinal());
        // Turns every ONGOING trip into INVALID in one statement and returns how many rows
        // changed.
        return update().setValues(values).where("status", Is.EQUAL, Trip.Status.ONGOING.ordinal()).execute();
    }

    /**
     * Mark Trip As Deleted
     *
     * @param tripId Trip Id
     */
    public void markTripAsDeleted(long tripId) {
        Trip trip = read(tripId);
        // Soft delete: the row stays in the table and notDeletedFilter hides it from the list
        // queries.
        trip.setStatus(Trip.Status.DELETED.ordinal());
        update(trip);
    }

    public void delete(final Trip trip) {
        // Deleting a Trip object goes through the soft delete by its id instead of removing the
        // row.
        markTripAsDeleted(trip.id);
    }

    /**
     * Start direction jobs for processing trips
     *
     * @param params Transportation Parameters
     */
    public void checkProcessingTrips(TransportationParams params) {
        // Runs only when the network is reachable. Unlike sync, it leaves trips with fewer than
        // two points untouched instead of marking them INVALID.
        if (Network.isReachable(getContext())) {
            //Check processing trips
            final List<Trip> trips = getTripsByStatus(Trip.Status.PROCESSING);
            for (Trip trip : trips) {
                final List<RoadEventPoint> points = get().getRoadEventPoints(trip);
                if (points.size() >= 2) {
                    SelectJob.startDirectionJob(trip, points, params);
                }
            }
        }
    }

    /**
     * Set Trip Direction
     *
     * @param trip      Trip
     * @param direction Direction
     * @return Result Trip Object
     */
    public Trip setDirection(Trip trip, GoogleMapServices.Direction direction) {
        // Reloads the row so that a stale trip object cannot overwrite newer stored fields.
        // Addresses are filled in only when they are empty, and a trip already COMPLETED or
        // PARTIAL keeps its status. A null direction marks the trip INVALID.
        Trip updatedTrip = read(trip.getId());
        if (direction != null) {
            updatedTrip.setDirections(gson.toJson(direction));
            updatedTrip.setDistanceTravelled(direction.distance);
            if (updatedTrip.getStrtAddr() == null || updatedTrip.getStrtAddr().isEmpty()) {
                updatedTrip.setStrtAddr(direction.startAddress);
            }

            if (updatedTrip.getEndAddr() == null || updatedTrip.getEndAddr().isEmpty()) {
                updatedTrip.setEndAddr(direction.endAddress);
                L.d("End address set");
            }

            if (updatedTrip.getStatus() != Trip.Status.COMPLETED.ordinal() && updatedTrip.getStatus() != Trip.Status.PARTIAL.ordinal()) {
                // isPartial looks up events with the passed trip, which refers to the same row as
                // updatedTrip.
                updatedTrip.setStatus(isPartial(trip) ? Trip.Status.PARTIAL.ordinal() : Trip.Status.COMPLETED.ordinal());
            }
        } else {
            updatedTrip.setStatus(Trip.Status.INVALID.ordinal());
        }
        update(updatedTrip);
        return updatedTrip;
    }

    public Trip setStartAddress(Trip trip, String startAddress) {
        // Writes the passed object as it is, without reloading it, so any stale fields in it are
        // saved too.
        trip.setStrtAddr(startAddress);
        update(trip);
        return trip;
    }

    /**
     * Get Trip Locations
     *
     * @param trip Trip
     * @return Trip locations list
     */
    public List<LatLng> getLocations(Trip trip) {
        // Keeps only events whose coordinates are neither 0 nor -1; a trip without events gives an
        // empty, immutable list.
        final List<Event> events = EventManager.get().getEventsForTrip(trip);

        if (events == null || events.isEmpty()) {
            return Collections.emptyList();
        } else {
            final List<LatLng> locations = new ArrayList<>();
            for (Event event : events) {
                if (event.getLatitude() != -1
                        && event.getLongitude() != -1
                        && event.getLatitude() != 0
                        && event.getLongitude() != 0) {
                    locations.add(new LatLng(event.getLatitude(), event.getLongitude()));
                }
            }
            return locations;
        }
    }

    public List<Point> getPoints(Trip trip) {
        final List<Event> events = EventManager.get().getEventsForTrip(trip);

        if (events == null || events.isEmpty()) {
            return Collections.emptyList();
        } else {
            final List<Point> locations = new ArrayList<>();
            for (Event event : events) {
                if (hasValidLocation(event)) {
                    locations.add(new Point(event.getLatitude(), event.getLongitude(), event.getEventTime(), event.getMagnitude()));
                }
            }
            return locations;
        }
    }

    /**
     * Get Trip Road Points
     *
     * @param trip Trip
     * @return Road points list
     */
    public List<RoadEventPoint> getRoadEventPoints(Trip trip) {
        final List<Event> events = EventManager.get().getEventsForTrip(trip);

        if (events == null || events.isEmpty()) {
            return Collections.emptyList();
        } else {
            final List<RoadEventPoint> eventPoints = new ArrayList<>();
            for (Event event : events) {
                final String eventType = event.getEventType();

                // Cornering and hard cornering events are kept even without a location, so a point
                // may carry 0 or -1 coordinates. Such events also count toward the two-point
                // minimum used when starting direction jobs.
                final boolean validLocation = hasValidLocation(event) ||
                        eventType != null && (eventType.contentEquals(ClientEvent.CORNERING.getEventType()) || eventType.contentEquals(ClientEvent.HARD_CORNERING.getEventType()));

                //Keep events with a valid location, and cornering events regardless of location
                if (validLocation) {
                    final RoadEventPoint point = new RoadEventPoint(event.getLatitude(), event.getLongitude(), event.getEventTime(), event.getMagnitude(), eventType);
                    eventPoints.add(point);
                }
            }
            return eventPoints;
        }
    }

    /**
     * Uses exact comparisons, so either coordinate equal to 0 or -1 counts as missing; for
     * example, latitude 0.0 with longitude 12.5 is rejected.
     */
    private static boolean hasValidLocation(Event event) {
        return event.getLatitude() != -1
                && event.getLongitude() != -1
                && event.getLatitude() != 0
                && event.getLongitude() != 0;
    }

    /**
     * Get trip direction
     *
     * @param trip input trip
     * @return trip direction
     */
    public GoogleMapServices.Direction getDirection(Trip trip) {
        final String directionStr = trip.getDirections();
        if (trip == null || directionStr == null || directionStr.isEmpty()) {
            return null;
        }
        try {
            final GoogleMapServices.Direction direction = gson.fromJson(directionStr, GoogleMapServices.Direction.class);
            if (direction != null && direction.points != null) {
                return direction;
            }
        } catch (JsonSyntaxException error) {
            //Fall back to the obfuscated format below
        }
        try {
            final ObfuscatedDirectionV1 obfuscatedDirection = gson.fromJson(trip.getDirections(),
                    ObfuscatedDirectionV1.class);
            if (obfuscatedDirection != null) {
                return new GoogleMapServices.Direction(
                        obfuscatedDirection.getStartAddress(),
                        obfuscatedDirection.getEndAddress(),
                        obfuscatedDirection.getDistance(),
                        obfuscatedDirection.getDuration(),
                        obfuscatedDirection.getPoints()
                );
            }
        } catch (JsonSyntaxException error) {
            return null;
        }
        return null;
    }

    public ObfuscatedDirectionV1 getObfuscatedDirection(Trip trip) {
        if (trip != null && trip.getDirections() != null && !trip.getDirections().isEmpty()) {
            try {
                return gson.fromJson(trip.getDirections(), ObfuscatedDirectionV1.class);
            } catch (JsonSyntaxException err) {
                L.e(err);
            }
        }
        return null;
    }

    /**
     * Mark Trip As Queued
     *
     * @param tripId Trip ID
     */
    public void markAsQueued(long tripId) {
        final Trip trip = read(tripId);
        if (trip != null) {
            final Date date = new Date();
            // Stores the queue time in epoch seconds, the unit getQueuedTrips compares against. An
            // id with no row is ignored.
            final long now = date.getTime() / 1000;
            trip.setQueuedTime(now);
            update(trip);
        }
    }

    /**
     * Check If Trip Is Queued
     *
     * @param tripId Trip ID
     * @return True - In Queue, False - Not In Queue
     */
    public boolean isInQueue(long tripId) {
        final Trip trip = read(tripId);
        // Any queued time above 0 counts as queued, since markAsQueued writes the current epoch
        // seconds.
        return trip != null && trip.getQueuedTime() > 0;
    }

    /**
     * Check If Trip Is Partial
     *
     * @param trip Trip
     * @return True - If Trip Is Partial, otherwise false
     */
    public boolean isPartial(Trip trip) {
        final List<Event> events = EventManager.get().getEventsForTrip(trip);

        boolean startLocationExists = false;
        boolean endLocationExists = false;
        // If a trip has several TRIP_START or TRIP_END events, the last one of each decides. A
        // trip with only a valid start, for example, has no end location and so counts as partial.
        for (Event event : events) {
            if (ClientEvent.TRIP_START.getEventType().equals(event.getEventType())) {
                startLocationExists = event.getLatitude() != 0
                        && event.getLongitude() != 0
                        && event.getLatitude() != -1
                        && event.getLongitude() != -1;
            } else if (ClientEvent.TRIP_END.getEventType().equals(event.getEventType())) {
                endLocationExists = event.getLatitude() != 0
                        && event.getLongitude() != 0
                        && event.getLatitude() != -1
                        && event.getLongitude() != -1;
            }
        }

        return !(startLocationExists && endLocationExists);
    }
}
