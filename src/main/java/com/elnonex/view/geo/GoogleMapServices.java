/*
 * Turns recorded trip points into a driving route with addresses, distance, duration and a decoded
 * polyline, using the Google Maps web services and a native post-processing library. Raw HTTP
 * calls through OkHttp, parsed by Gson into untyped maps, serve the geocoding, time zone and
 * URL-based directions lookups. The google-maps-services client serves directions with a waypoint
 * limit, transit routes and road snapping. Both trip pipelines pick important points, route them
 * in batches of at most 10 points and merge the routes into one Direction. They then compare leg
 * lengths with estimates, drop or refine suspect points and route again, for at most 15 rounds.
 * The first constructed instance loads the native library and sets its tuning values, so every
 * instance method runs after that setup.
 */
package com.elnonex.view.geo;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.getkeepsafe.relinker.ReLinker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.RoadsApi;
import com.google.maps.android.SphericalUtil;
import com.google.maps.errors.OverDailyLimitException;
import com.google.maps.errors.OverQueryLimitException;
import com.google.maps.errors.ZeroResultsException;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.DirectionsStep;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.google.maps.model.SnappedPoint;
import com.google.maps.model.TravelMode;
import com.google.maps.model.Unit;
import com.elnonex.commonlib.utils.L;
import com.elnonex.postprocess.gen.ListImportantPointsInterface;
import com.elnonex.postprocess.gen.PointType;
import com.elnonex.postprocess.gen.TripDirectionSettings;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.exception.DailyRetryLaterException;
import com.elnonex.view.exception.NoResultException;
import com.elnonex.view.exception.RetryLaterException;
import com.elnonex.view.exception.SecondRetryLaterException;
import com.elnonex.view.jobs.LoadUpdateTripParamsJob;
import com.elnonex.view.models.Point;
import com.elnonex.view.models.RoadEventPoint;
import com.elnonex.view.models.Trip;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class GoogleMapServices {


    /**
     * Upper bound on refinement rounds in both trip-direction pipelines; each round costs one or
     * two full sets of batched Directions requests.
     */
    private static final int MAX_COUNT_OF_TRIP_IMPROVMENT = 15;
    /**
     * Inner points allowed per Directions request: buildDirectionUrl samples down to this many,
     * and getPointsByDirectionApi sends at most this many between origin and destination.
     */
    private static final int MAX_WAYPOINTS = 8;
    /**
     * Points in one batch, origin and destination included; splitSpanningPoints overlaps
     * consecutive batches by one point, so each batch after the first adds 9 new points.
     */
    private static final int MAX_POINTS_PER_REQUEST = 10;
    /**
     * Most batches splitSpanningPoints will build, so one round routes at most 5 * 9 + 1 = 46
     * points; it also sizes the response lists.
     */
    private static final int MAX_REQUEST_COUNT = 5;
    /**
     * Pause before resending a batch that failed with SecondRetryLaterException; the batch loops
     * resend the same batch after each pause, with no retry counter.
     */
    private static final long SLEEP_BEFORE_RETRY_TIME_MILISEC = 800;

    /**
     * A leg is suspect when its routed length exceeds the estimate times 1.7; an estimate of 1000
     * m flags any leg longer than 1700 m.
     */
    private static final double SIGNIFICANTLY_BIGGER_KOOF = 1.7;
    /**
     * Stretch applied in calcApproximateDistance when the straight-line distance beats the
     * speed-based estimate: 800 m becomes 1040 m.
     */
    private static final double COORD_DISTANCE_ADDITIONAL_KOOF = 1.3;

    /**
     * Compared for exact equality with the OverQueryLimitException message to tell a spent daily
     * quota from a short-term rate limit.
     */
    private static final String DAILY_QUOTA_EXPIRED_TEST = "You have exceeded your daily request quota for this API.";

    /**
     * Shared instance handed out by get(); the constructor is public, so other instances can still
     * be created.
     */
    private static GoogleMapServices instance;
    /**
     * Parses the raw JSON of the HTTP-based lookups into plain maps and lists, with every JSON
     * number arriving as Double.
     */
    private Gson gson = new Gson();
    /**
     * Client behind fetch; each call is a blocking request on the calling thread.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    /* Singleton
 */
    public static GoogleMapServices get() {
        // The outer check skips locking once the instance exists; the inner check, under the class
        // lock, stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (GoogleMapServices.class) {
                if (instance == null) {
                    instance = new GoogleMapServices();
                }
            }
        }
        return instance;
    }

    /**
     * Context shared by every google-maps-services request below; the key is read from the
     * maps.api.key system property when the instance is built.
     */
    private final GeoApiContext mGeoApiContext = new GeoApiContext()
            .setApiKey(System.getProperty("maps.api.key", ""));

    /**
     * Process-wide flag, so only the first constructed instance loads the native libraries and
     * sets TripDirectionSettings.
     */
    private static boolean isNativeLibraryLoaded = false;

    public GoogleMapServices() {
        if (isNativeLibraryLoaded == false) {
            Context context = UIlib.get().getApplicationContext();
            if (context != null){
                // crystax is loaded first, so it is already present when elnonex-postprocess is
                // linked. Without an application context, ReLinker cannot be used, and only the
                // postprocess library is loaded through System.loadLibrary.
                ReLinker.loadLibrary(context, "crystax");
                ReLinker.loadLibrary(context, "elnonex-postprocess");
            }else{
                System.loadLibrary("elnonex-postprocess");
            }
            // Set right after loading so later instances skip both the loading and the settings
            // below.
            isNativeLibraryLoaded = true;
            // Tuning values for the native point selection, applied once per process; they are
            // separate from the Java-side 1.3 and 1.7 constants used by getTripDirection.
            TripDirectionSettings.setCoordDistanceCoef(1.2);
            TripDirectionSettings.setSignificantlyBigCoef(1.4);

            TripDirectionSettings.setCorneringCoordDistanceCoef(1.5);
            TripDirectionSettings.setCorneringSignificantlyBigCoef(1.7);

            TripDirectionSettings.setEdgePriorityPointsCount(8);

            TripDirectionSettings.setStraightRoadMaxTurnScore(3.05);
            TripDirectionSettings.setCorneringPointCount(2);
        }
    }

    /**
     * Result of getTimezone: the zone id string and the raw offset from the service, truncated to
     * int.
     */
    public static class Timezone {
        public final String id;
        public final int offset;

        public Timezone(String timezone, int timezoneOffset) {
            this.id = timezone;
            this.offset = timezoneOffset;
        }
    }

    /**
     * Returns the formatted address of the given location using the geocode web service.
     *
     * @param lat
     * @param lng
     * @return
     */
    public String getAddress(final double lat, final double lng) throws IOException {
        // Coordinates are written with six decimals and Locale.US, so the decimal separator is a
        // dot whatever the device locale.
        final StringBuilder url = new StringBuilder(GEOCODE_URL_BASE);
        url.append("latlng=").append(String.format(Locale.US, "%.6f", lat)).append(',').append(String.format(Locale.US, "%.6f", lng));
        // A non-2xx HTTP status arrives as IOException from fetch; a successful body goes on to
        // parsing.
        final String response = fetch(url.toString());
        if (response != null) {
            try {
                final Type type = new TypeToken<Map<String, Object>>() {
                }.getType();
                // Only the first result's formatted_address is used; an absent or empty results
                // array gives null, and unparsable JSON is caught below and also ends in null.
                Map<String, Object> map = gson.fromJson(response, type);
                List<Object> results = (List<Object>) map.get("results");
                if (results == null || results.isEmpty()) {
                    return null;
                }
                String address = (String) ((Map<String, Object>) results.get(0)).get("formatted_address");
                return address;
            } catch (final JsonSyntaxException ex) {
                L.e(ex);
            }
        }
        return null;
    }


    /**
     * Reverse-geocodes through the google-maps-services client and returns the first result's
     * formatted address. Zero results become NoResultException; daily limit, query limit and
     * network failures become RetryLaterException; any other failure or an empty result array
     * returns null.
     */
    public String getAddressByGeoLibrary(double lat, double lng) throws NoResultException, RetryLaterException {
        LatLng latLng = new LatLng(lat, lng);
        try {
            GeocodingResult[] fullAddress = GeocodingApi.reverseGeocode(mGeoApiContext, latLng).await();
            if (fullAddress != null && fullAddress.length > 0) {
                return fullAddress[0].formattedAddress;
            }
        } catch (ZeroResultsException e) {
            throw new NoResultException();
        } catch (OverDailyLimitException e) {
            throw new RetryLaterException();
        } catch (OverQueryLimitException e) {
            throw new RetryLaterException();
        } catch (IOException e) {
            throw new RetryLaterException();
        } catch (Exception e) {
            L.e(e);
            return null;
        }
        return null;
    }


    /**
     * Timezone get
     */
    public Timezone getTimezone(final double lat, final double lng) throws IOException {
        // Asks the time zone service for the offset valid at the current moment.
        final StringBuilder url = new StringBuilder(TIMEZONE_URL_BASE);
        url.append("location=").append(String.format(Locale.US, "%.6f", lat)).append(',').append(String.format(Locale.US, "%.6f", lng));
        // The timestamp is the current time in whole seconds since the epoch, as the division by
        // 1000 drops milliseconds.
        url.append("&timestamp=").append(new Date().getTime() / 1000L);
        final String response = fetch(url.toString());
        if (response != null) {
            try {
                final Type type = new TypeToken<Map<String, Object>>() {
                }.getType();
                Map<String, Object> map = gson.fromJson(response, type);
                // Gson stores JSON numbers in an untyped map as Double, so rawOffset is unboxed as
                // double and then truncated to int.
                double rawOffset = (double) map.get("rawOffset");
                String timezoneID = (String) map.get("timeZoneId");
                return new Timezone(timezoneID, (int) rawOffset);
            } catch (final JsonSyntaxException ex) {
                L.e(ex);
            }
        }
        return null;
    }


    /**
     * Converts map-library LatLng values to coordinate pairs and returns the Directions URL from
     * buildDirectionUrl without sending any request.
     */
    public String buildDirection(List<com.google.android.gms.maps.model.LatLng> points) {
        List<Pair<Double, Double>> httpPoints = new ArrayList<Pair<Double, Double>>();
        for (com.google.android.gms.maps.model.LatLng latLng : points) {
            httpPoints.add(new Pair<Double, Double>(latLng.latitude, latLng.longitude));
        }
        String url = buildDirectionUrl(httpPoints);
        return url;
    }

    /**
     * Same as buildDirection, for the app's Point model with lat and lng fields.
     */
    public String buildDirectionWithPoints(List<Point> points) {
        List<Pair<Double, Double>> httpPoints = new ArrayList<Pair<Double, Double>>();
        for (Point latLng : points) {
            httpPoints.add(new Pair<Double, Double>(latLng.lat, latLng.lng));
        }
        String url = buildDirectionUrl(httpPoints);
        return url;
    }

    /**
     * Builds a driving Directions URL from an ordered list: the first point is the origin, the
     * last the destination, and the rest are waypoints. The list is copied, so the removals below
     * leave the caller's list unchanged; with fewer than two points the second removal throws
     * IndexOutOfBoundsException.
     */
    public String buildDirectionUrl(List<Pair<Double, Double>> points) {
        final List<Pair<Double, Double>> inputPoint = new ArrayList<Pair<Double, Double>>(points);

        Pair<Double, Double> originPoint = inputPoint.remove(0);
        Pair<Double, Double> destinationPoint = inputPoint.remove(inputPoint.size() - 1);
        int inputPointCount = inputPoint.size();
        List<Pair<Double, Double>> waypointsToProcess = new ArrayList<Pair<Double, Double>>();
        if (inputPointCount > MAX_WAYPOINTS) {
            // The step is a fraction, so the waypoints spread over all inner points. With 20 inner
            // points the step is 2.5, so inner indices 0, 2, 5, 7 … 17 are sent.
            double oneProcessedStep = (double) inputPointCount / MAX_WAYPOINTS;
            for (int i = 0; i < MAX_WAYPOINTS; i++) {
                // Floor keeps each index inside inputPoint, since i * step is at most 7/8 of
                // inputPointCount; the first inner point is always sent.
                int currentStep = (int) Math.floor((double) i * oneProcessedStep);
                waypointsToProcess.add(inputPoint.get(currentStep));
            }
        } else {
            waypointsToProcess.addAll(inputPoint);
        }

        final StringBuilder url = new StringBuilder(DIRECTIONS_URL_BASE);
        url.append("mode=driving");
        url.append("&origin=").append(formatPair(originPoint));
        url.append("&destination=").append(formatPair(destinationPoint));
        // A single route is asked for, which matches getDirection reading only routes[0].
        url.append("&alternatives=").append("false");
        url.append("&units=").append("metric");
        if (!waypointsToProcess.isEmpty()) {
            StringBuilder waypoints = new StringBuilder();
            for (Pair<Double, Double> waypoint : waypointsToProcess) {
                if (waypoints.length() > 0) {
                    // %7C is the URL-encoded pipe that separates waypoints in the query string.
                    waypoints.append("%7C");
                }
                waypoints.append(formatPair(waypoint));
            }
            url.append("&waypoints=").append(waypoints.toString());
        }
        return url.toString();
    }


    /**
     * Same as getDirection with coordinate pairs, after converting map-library LatLng values.
     */
    public Direction getDirectionLatLng(List<com.google.android.gms.maps.model.LatLng> points) throws IOException {
        List<Pair<Double, Double>> httpPoints = new ArrayList<Pair<Double, Double>>();
        for (com.google.android.gms.maps.model.LatLng latLng : points) {
            httpPoints.add(new Pair<Double, Double>(latLng.latitude, latLng.longitude));
        }
        return getDirection(httpPoints);
    }

    /**
     * Direction get. Destination can be up to 8 waypoints
     *
     * @param points
     * @return
     * @throws IOException
     */
    public Direction getDirection(List<Pair<Double, Double>> points) throws IOException, IllegalStateException {
        // The URL is built here and fetched in getDirection(String), so the eight-waypoint
        // sampling of buildDirectionUrl applies.
        final String url = buildDirectionUrl(points);
        Direction direction = getDirection(url);
        return direction;
    }

    /**
     * Fetches a Directions JSON response and sums distance and duration over every leg of the
     * first route. The start address comes from the first leg, the end address from the last, and
     * the path from the route's overview polyline.
     */
    public Direction getDirection(String url) throws IOException {
        final String response = fetch(url);
        if (response != null) {
            // Any occurrence of NOT_FOUND in the body, whether in a status field or elsewhere,
            // aborts with IllegalStateException before parsing.
            if (response.contains("NOT_FOUND")) {
                throw new IllegalStateException("Google maps directions service returns NOT_FOUND status");
            }

            Map<String, Object> map = null;
            try {
                // Parsed as a raw Map, so nested objects arrive as maps and numbers as Double,
                // which path walks by key.
                map = gson.fromJson(response, Map.class);
            } catch (final JsonSyntaxException ex) {
                L.e(ex);
                throw new IllegalStateException("Google maps directions service failed");
            }
            List<Object> resultList;
            List<Object> legsList;
            double duration = 0;
            double distance = 0;
            String startAddress = null;
            String endAddress = null;

            resultList = (List<Object>) map.get("routes");
            // Only the first route is read; an empty routes array fails here with
            // IndexOutOfBoundsException.
            Map<String, Object> routesMap = (Map<String, Object>) resultList.get(0);
            legsList = (List<Object>) routesMap.get("legs");

            for (int i = 0; i < legsList.size(); i++) {
                Map<String, Object> legsMap = (Map<String, Object>) legsList.get(i);

                if (i == 0) {
                    startAddress = (String) legsMap.get("start_address");
                }
                if (i == legsList.size() - 1) {
                    endAddress = (String) legsMap.get("end_address");
                }
                // distance.value is metres and duration.value seconds, summed over legs; legs of
                // 1200 m and 800 m give 2000 m.
                distance += (double) path(legsMap, Arrays.asList("distance", "value"));
                duration += (double) path(legsMap, Arrays.asList("duration", "value"));// seconds
            }
            routesMap = (Map<String, Object>) resultList.get(0);
            Map<String, Object> pathList = (Map<String, Object>) routesMap.get("overview_polyline");
            List<Pair<Double, Double>> points = decodePolyline((String) pathList.get("points"));
            // The summed duration is truncated to whole seconds by the int cast.
            Direction direction = new Direction(startAddress, endAddress, distance, (int) duration, points);
            return direction;
        }
        return null;
    }

    /**
     * Same parsing as getDirection(String), but also builds one Leg per JSON leg with its start
     * and end coordinates, distance and duration. It then queues a LoadUpdateTripParamsJob
     * carrying the new direction and the trip's start time before returning.
     */
    public Pair<Direction, List<Leg>> getTripDirection(final String url, Trip trip) throws IOException {

        final String response = fetch(url);
        if (response != null) {
            if (response.contains("NOT_FOUND")) {
                throw new IllegalStateException("Google maps directions service returns NOT_FOUND status");
            }

            Map<String, Object> map = null;
            try {
                map = gson.fromJson(response, Map.class);
            } catch (final JsonSyntaxException ex) {
                L.e(ex);
                throw new IllegalStateException("Google maps directions service failed");
            }
            List<Object> resultList;
            List<Object> legsList;
            double duration = 0;
            double distance = 0;
            List<Leg> legs = new ArrayList<Leg>();
            String startAddress = null;
            String endAddress = null;

            resultList = (List<Object>) map.get("routes");
            Map<String, Object> routesMap = (Map<String, Object>) resultList.get(0);
            legsList = (List<Object>) routesMap.get("legs");

            for (int i = 0; i < legsList.size(); i++) {
                Map<String, Object> legsMap = (Map<String, Object>) legsList.get(i);

                if (i == 0) {
                    startAddress = (String) legsMap.get("start_address");
                }
                if (i == legsList.size() - 1) {
                    endAddress = (String) legsMap.get("end_address");
                }
                // Each leg's values are kept for its own Leg and also added to the route totals.
                Double dist = (double) path(legsMap, Arrays.asList("distance", "value"));
                Double dura = (double) path(legsMap, Arrays.asList("duration", "value"));
                distance += dist;
                duration += dura;
                // Leg endpoints come from start_location and end_location rather than the
                // polyline, so they match the JSON leg boundaries.
                Double startLat = (double) path(legsMap, Arrays.asList("start_location", "lat"));
                Double startLng = (double) path(legsMap, Arrays.asList("start_location", "lng"));
                Double endLat = (double) path(legsMap, Arrays.asList("end_location", "lat"));
                Double endLng = (double) path(legsMap, Arrays.asList("end_location", "lng"));
                Leg leg = new Leg(
                        new com.google.android.gms.maps.model.LatLng(startLat, startLng),
                        new com.google.android.gms.maps.model.LatLng(endLat, endLng),
                        dist, dura
                );
                legs.add(leg);
            }
            routesMap = (Map<String, Object>) resultList.get(0);

            Map<String, Object> pathList = (Map<String, Object>) routesMap.get("overview_polyline");
            List<Pair<Double, Double>> points = decodePolyline((String) pathList.get("points"));
            Direction direction = new Direction(startAddress, endAddress, distance, (int) duration, points);

            // Save result direction to trip
            UIlib.get().getJobManager().addJob(
                    new LoadUpdateTripParamsJob(UIlib.get().getApplicationNumber(),
                            trip.getStartTime(), direction, 0));
            // The Direction and the per-leg list are returned together; legs keep the order of the
            // JSON legs array.
            return new Pair<Direction, List<Leg>>(direction, legs);
        }
        return null;
    }

    /**
     * Iterative pipeline: each round picks spanning points from the current trip list, routes them
     * in batches and either accepts the merged route or drops points whose legs came out far
     * longer than the movement between them suggests, then tries again. The result is null when a
     * round gets no route at all or when every one of the 15 rounds still found points to drop.
     */
    public Direction getTripDirection(@NonNull List<RoadEventPoint> tripPoints) throws Exception {
        // NonNull is only an annotation, so null is still checked here; fewer than two points
        // cannot form a route.
        if (tripPoints == null || tripPoints.size() < 2) {
            throw new InvalidParameterException("Invalid points");
        }

        Direction direction = null;
        DirectionRequestResult result = null;

        // Starts as the caller's own list; excludeIncorrectPoints removes from it in place, so
        // dropped points are also gone from the caller's list afterwards.
        List<RoadEventPoint> remameinTripPoints = tripPoints;

        for (int i = 0; i < MAX_COUNT_OF_TRIP_IMPROVMENT; i++) {
            // A fresh algorithm object each round is given the batch size and batch count limits;
            // the indices it returns refer to positions in the list passed in.
            HighestPrioritySpanningPointsAlgorithm spanningPointAlgorithm = new HighestPrioritySpanningPointsAlgorithm(MAX_POINTS_PER_REQUEST, MAX_REQUEST_COUNT);
            List<IndexingLatLng> latLngImportantPoints = spanningPointAlgorithm.getSpanningPoints(remameinTripPoints);
            // The points are cut into overlapping batches of at most 10, and a batch whose
            // Directions request has zero results is left out of responseList.
            List<List<LatLng>> latLngRequests = splitSpanningPoints(latLngImportantPoints, MAX_POINTS_PER_REQUEST, MAX_REQUEST_COUNT);
            List<DirectionsRoute> responseList = getResponseListByDirectionApi(latLngRequests);

            // Null here means no batch returned any route, which ends the loop with whatever
            // direction is set.
            result = getResultDirectionByDirection(responseList);
            if (result == null) {
                break;  /** exit immediately from procedure without any result */
            }

            if (latLngImportantPoints.size() <= 2) {
                /** 1. if direction is built from two points only then just use it and exit from procedure */
                direction = result.getDirection();
                break;
            } else {
                /** 2. if direction is built from more than 2 points then we can filter points */
                List<Integer> incorrectPointList = getIncorrectPointsIndex(
                        result.getLegsDistance(), calcApproximateDistance(tripPoints, latLngImportantPoints), latLngImportantPoints);
                // Leg i is compared with the estimate for important points i and i + 1; when a
                // batch was skipped for zero results, the two counts differ and
                // getIncorrectPointsIndex throws.
                if (incorrectPointList.isEmpty()) {
                    direction = result.getDirection();
                    break;
                } else {
                    /** 3. check that now there are incorrect points */
                    int beforeTripPointsCount = tripPoints.size();
                    // Removes the flagged points from tripPoints in place and returns that same
                    // list, which the next round samples again.
                    remameinTripPoints = excludeIncorrectPoints(tripPoints, latLngImportantPoints, incorrectPointList);
                    if (beforeTripPointsCount == remameinTripPoints.size()) {
                        /** 4. This situation occurs in the case of two points, when excluding the first and last point is not possible */
                        direction = result.getDirection();
                        break;
                    }
                }
            }
        }
        // Null when no round produced an accepted route.
        return direction;
    }

    /**
     * Native-library pipeline: trip points are copied into the library's own type and the library
     * picks the important points. Each round routes them, lets the library flag legs whose lengths
     * look wrong, routes those suspect stretches on their own and feeds the distances back to
     * refine the points. It is synchronized so that two calls on one instance do not interleave
     * their calls on the library object.
     */
    public synchronized Direction getTripDirection2(@NonNull List<RoadEventPoint> tripPoints) throws Exception {
        if (tripPoints == null || tripPoints.size() < 2) {
            throw new InvalidParameterException("Invalid points");
        }


        /**
         * Map trip points to the post-processing library class
         */
        ArrayList<com.elnonex.postprocess.gen.RoadEventPoint> tripPointsNew = new ArrayList<com.elnonex.postprocess.gen.RoadEventPoint>(tripPoints.size());
        // A point flagged as both start/end and corner is passed as START_OR_END_POINT, because
        // that test comes first.
        for(RoadEventPoint tripPoint: tripPoints){
            PointType pointType = PointType.TRIP_POINT;
            if(tripPoint.isStartOrEndPoint() == true){
                pointType = PointType.START_OR_END_POINT;
            }
            else if(tripPoint.isCornerPoint() == true){
                pointType = PointType.CORNER_POINT;
            }
            com.elnonex.postprocess.gen.RoadEventPoint point = new com.elnonex.postprocess.gen.RoadEventPoint(
                    tripPoint.getLat(), tripPoint.getLng(), tripPoint.getTimeInMilisec(), tripPoint.getSpeedMetersPerSec(), pointType
            );
            tripPointsNew.add(point);
        }


        ArrayList<ArrayList<com.elnonex.postprocess.gen.LatLng>> importantPoints = null;

        ListImportantPointsInterface lipi = ListImportantPointsInterface.get();
        ArrayList<Long> importantPointsDistances = new ArrayList<Long>();

        // The converted points are handed to the library before any query on it.
        lipi.setRoadEventPoints(tripPointsNew);
        importantPoints = lipi.getImportantPoints();
        // Each library call is followed by this error check; any reported error ends the whole
        // request with NoResultException.
        if(lipi.hasError() == true){
            L.e(lipi.getErrorMessage());
            throw new NoResultException();
        }
        // No important points means nothing to route, which is reported as null rather than as an
        // exception.
        if(importantPoints.isEmpty()){
            return null;
        }
        // First routing pass, used only to feed leg distances and turn scores into the turn filter
        // below.
        List<DirectionsRoute> responseList = getResponseListByDirectionApi2(importantPoints);
        DirectionRequestResult result = getResultDirectionByDirection(responseList);
        if(result == null){
            throw new NoResultException();
        }
        // Leg distances and turn scores are copied into new ArrayLists, the type the library call
        // takes.
        lipi.refinePointsWithTurnFilter(new ArrayList<Long>(result.getLegsDistance()), new ArrayList<Double>(result.getLegsTurns()));

        if(lipi.hasError() == true){
            L.e(lipi.getErrorMessage());
            throw new NoResultException();
        }
        // Each round re-reads the important points and routes them, then routes any suspect
        // stretches separately and refines the library's points with those distances. The loop
        // stops once no suspect remains or after 15 rounds, and the route from the last full pass
        // stays in result.
        for (int i = 0; i < MAX_COUNT_OF_TRIP_IMPROVMENT; i++) {
            importantPoints = lipi.getImportantPoints();
            if(lipi.hasError() == true){
                L.e(lipi.getErrorMessage());
                throw new NoResultException();
            }

            responseList = getResponseListByDirectionApi2(importantPoints);
            result = getResultDirectionByDirection(responseList);

            if(result == null){
                throw new NoResultException();
            }

            // The list is reused, so it is cleared before each fill and leg distances from an
            // earlier request never carry over.
            importantPointsDistances.clear();
            importantPointsDistances.addAll(result.getLegsDistance());

            ArrayList<ArrayList<com.elnonex.postprocess.gen.LatLng>> importantPointsCheck = lipi.getPointsOfSuspectedDistances(importantPointsDistances);

            if(lipi.hasError() == true){
                L.e(lipi.getErrorMessage());
                throw new NoResultException();
            }

            // No suspect stretches remain, so the route already in result is final.
            if(importantPointsCheck == null || importantPointsCheck.isEmpty()){
                break;
            }


            // Suspect stretches get their own Directions requests, and their leg distances, not
            // those of the full route, go to refineRoadEventPoints.
            List<DirectionsRoute> responseListCheck = getResponseListByDirectionApi2(importantPointsCheck);
            DirectionRequestResult resultCheck = getResultDirectionByDirection(responseListCheck);
            if(resultCheck == null){
                throw new NoResultException();
            }

            importantPointsDistances.clear();
            importantPointsDistances.addAll(resultCheck.getLegsDistance());

            lipi.refineRoadEventPoints(importantPointsDistances);

            if(lipi.hasError() == true){
                L.e(lipi.getErrorMessage());
                throw new NoResultException();
            }
        }


        /**
         * Final direction calculation
         */

        List<Long> indices =  lipi.getImportantPointIndices();
        // The route from the last pass is kept, tagged with the library's important-point indices.
        Direction direction = result.getDirection();
        direction.importants = new ArrayList<Long>(indices);
        // calculatedDistance is the polyline length over the valid raw points, independent of the
        // routed distance.
        direction.calculatedDistance = calculatePathDistance(tripPoints);

        // Directions only ran between important points, so raw points before the first and after
        // the last are joined to the route here.
        Direction directionFull = addMissingPointsToDirection(tripPointsNew, indices, direction);
        return directionFull;
    }

    /**
     * Extends a routed direction with the raw trip points outside its first and last important
     * points. Head points go in front of the routed polyline and tail points after it, distance
     * grows by the straight-line gaps between them, and a moved start or end is reverse-geocoded
     * again. Duration and importants are carried over unchanged.
     */
    private Direction addMissingPointsToDirection(@NonNull List<com.elnonex.postprocess.gen.RoadEventPoint> tripPoints, List<Long>indices, @NonNull Direction direction) throws Exception {
        List<Pair<Double, Double>> points = new ArrayList<Pair<Double, Double>>(direction.points);
        double distance = direction.distance;
        String startAddress = direction.startAddress;
        String endAddress = direction.endAddress;

        /**
         * Add first points
         */
        long startIndex = indices.get(0);
        // Head points are added only when the first important index is above 0 and below size - 3;
        // with 20 trip points, startIndex 4 adds raw points 0 to 3.
        if(startIndex > 0 && startIndex < (tripPoints.size() - 3)){
            // The routed points are cleared and re-added after the head, so the order runs from
            // trip start to route end.
            points.clear();
            com.google.android.gms.maps.model.LatLng prev = null;
            for(int i = 0; i<startIndex; i++){
                com.elnonex.postprocess.gen.RoadEventPoint tripPoint = tripPoints.get(i);
                // Points with 0 or -1 in either coordinate are skipped: neither added nor
                // measured.
                if(isPointValid(tripPoint) == true){
                    points.add(new Pair<Double, Double>(tripPoint.getLat(), tripPoint.getLng()));
                    com.google.android.gms.maps.model.LatLng curr = new com.google.android.gms.maps.model.LatLng(tripPoint.getLat(), tripPoint.getLng());
                    if(prev != null){
                        // Great-circle metres between consecutive kept head points; the first kept
                        // point adds nothing because prev is still null.
                        distance += SphericalUtil.computeDistanceBetween(curr, prev);
                    }
                    prev = curr;
                }
            }
            // The prepended raw points come first, then the routed polyline, joined by one more gap.
            if(prev != null){
                distance += SphericalUtil.computeDistanceBetween(prev, new com.google.android.gms.maps.model.LatLng(
                        direction.points.get(0).first, direction.points.get(0).second));
            }
            points.addAll(direction.points);
            Pair<Double, Double> newStart = points.get(0);
            // The start address is looked up for the first point now in the list; a
            // NoResultException or RetryLaterException from the lookup leaves this method, and a
            // null lookup replaces the old address with null.
            String newStartAddress = getAddressByGeoLibrary(newStart.first, newStart.second);
            startAddress = newStartAddress;
        }

        /**
         * Add final points
         */
        long finishIndex = indices.get(indices.size() - 1);
        // Tail points are added only when the last important index is above 3 and below size - 2;
        // with 20 trip points, finishIndex 15 appends raw points 16 to 19.
        if(finishIndex > 3 && finishIndex < (tripPoints.size() - 2)){
            // The first appended point is measured from the routed end.
            Pair<Double, Double> routeEnd = points.get(points.size() - 1);
            com.google.android.gms.maps.model.LatLng prev = new com.google.android.gms.maps.model.LatLng(routeEnd.first, routeEnd.second);
            // The loop starts just past the last important point, since that point is already the
            // end of the routed polyline.
            for(int i = (int)(finishIndex+1); i<tripPoints.size(); i++){
                com.elnonex.postprocess.gen.RoadEventPoint tripPoint = tripPoints.get(i);
                if(isPointValid(tripPoint) == true){
                    points.add(new Pair<Double, Double>(tripPoint.getLat(), tripPoint.getLng()));
                    com.google.android.gms.maps.model.LatLng curr = new com.google.android.gms.maps.model.LatLng(tripPoint.getLat(), tripPoint.getLng());
                    if(prev != null){
                        distance += SphericalUtil.computeDistanceBetween(curr, prev);
                    }
                    prev = curr;
                }
            }
            // The end address is looked up again for the last point now in the list, with the same
            // exception behaviour as the start lookup.
            Pair<Double, Double> newFinish = points.get(points.size() - 1);
            String newFinishAddress = getAddressByGeoLibrary(newFinish.first, newFinish.second);
            endAddress = newFinishAddress;
        }

        // Built from the updated points, distance and addresses; duration stays the routed value.
        return new Direction(startAddress, endAddress, distance, direction.duration, points, direction.importants);
    }

    /**
     * Rejects a point when either coordinate is exactly 0 or exactly -1; (0, 30.5) is rejected,
     * while (0.0001, 30.5) passes.
     */
    private boolean isPointValid(com.elnonex.postprocess.gen.RoadEventPoint p){
        if(p.getLat() == 0 || p.getLng() == 0 || p.getLat() == -1 || p.getLng() == -1){
            return false;
        }
        return true;
    }

    /**
     * Same test for the app's own RoadEventPoint type.
     */
    private boolean isPointValid(RoadEventPoint p){
        if(p.getLat() == 0 || p.getLng() == 0 || p.getLat() == -1 || p.getLng() == -1){
            return false;
        }
        return true;
    }

    /**
     * Removes the trip points at the given indices from tripPoints itself and returns that same
     * list; latLngImportantPoints is not read. Walking the index list backwards keeps the earlier
     * positions valid during removal, provided the indices ascend.
     */
    private List<RoadEventPoint> excludeIncorrectPoints(List<RoadEventPoint> tripPoints,
                                                        List<IndexingLatLng> latLngImportantPoints,
                                                        List<Integer> incorrectPointsIndex) {
        for (int i = incorrectPointsIndex.size() - 1; i >= 0; --i) {
            int indexToDelete = incorrectPointsIndex.get(i);
            // indexToDelete is a primitive int, so List.remove(int) removes by position, not by
            // value.
            tripPoints.remove(indexToDelete);
        }
        return tripPoints;
    }

    /**
     * Flags the trip-point indices at the ends of each leg that is over 1.7 times its estimate.
     * The first leg flags only its end and the last leg only its start, so origin and destination
     * are not flagged, while inner legs flag both ends. With legs of 3000, 900 and 500 m against
     * estimates of 1000 each, only leg 0 exceeds 1700 and it flags important point 1.
     */
    private List<Integer> getIncorrectPointsIndex(List<Long> legsMetersDistances, List<Long> approximateDistanceByEvents,
                                                  List<IndexingLatLng> latLngImportantPoints) {
        int legsCount = legsMetersDistances.size();
        if (legsCount != approximateDistanceByEvents.size()) {
            throw new RuntimeException("legs distances count and approximate distances size are different");
        }

        List<Integer> incorrectPointsIndex = new ArrayList<>();
        for (int i = 0; i < legsCount; ++i) {
            long distanceBetweenDirectionPoints = legsMetersDistances.get(i);
            long approximateDistanceBetweenEvents = approximateDistanceByEvents.get(i);
            boolean isDistanceSignificantlyBigger = isDirectionDistanceSignificantlyBigger(
                    distanceBetweenDirectionPoints, approximateDistanceBetweenEvents);
            if (isDistanceSignificantlyBigger) {
                if (i == 0) {
                    addIncorrectPointIndex(incorrectPointsIndex, latLngImportantPoints.get(i + 1).getIndex());
                } else if (i == (legsCount - 1)) {
                    addIncorrectPointIndex(incorrectPointsIndex, latLngImportantPoints.get(i).getIndex());
                } else {
                    addIncorrectPointIndex(incorrectPointsIndex, latLngImportantPoints.get(i).getIndex());
                    addIncorrectPointIndex(incorrectPointsIndex, latLngImportantPoints.get(i + 1).getIndex());
                }
            }
        }

        return incorrectPointsIndex;
    }

    /**
     * Skips an index equal to the last one added, so two adjacent suspect legs that share a point
     * list it once; legs 1 and 2 both flag important point 2, which is stored once. Only the last
     * entry is compared.
     */
    private void addIncorrectPointIndex(List<Integer> incorrectPointsIndex, int index) {
        boolean pointAlreadyExistInList = false;
        if (!incorrectPointsIndex.isEmpty()) {
            int indexOfLastItem = incorrectPointsIndex.get(incorrectPointsIndex.size() - 1);
            pointAlreadyExistInList = (indexOfLastItem == index);
        }

        if (pointAlreadyExistInList == false) {
            incorrectPointsIndex.add(index);
        }
    }

    @SuppressWarnings("unused")
    private double getDistanceRatio(Long distanceBetweenDirectionPoints, Long approximateDistanceBetweenEvents) {
        return (double) distanceBetweenDirectionPoints / approximateDistanceBetweenEvents;
    }

    /**
     * The comparison is strict, so a leg exactly 1.7 times its estimate is not flagged.
     */
    private boolean isDirectionDistanceSignificantlyBigger(double distanceBetweenDirectionPoints,
                                                           double approximateDistanceBetweenEvents) {
        boolean result = distanceBetweenDirectionPoints > (approximateDistanceBetweenEvents * SIGNIFICANTLY_BIGGER_KOOF);
        return result;
    }

    /**
     * Sums great-circle lengths along the valid raw points in order; skipping an invalid point
     * joins its two neighbours directly.
     */
    private double calculatePathDistance(List<RoadEventPoint> tripPoints) {
        List<com.google.android.gms.maps.model.LatLng> points = new ArrayList<com.google.android.gms.maps.model.LatLng>();
        for (int i = 0; i < tripPoints.size(); i++) {
            RoadEventPoint e = tripPoints.get(i);
            if (isPointValid(e) == true) {
                points.add(new com.google.android.gms.maps.model.LatLng(e.getLat(), e.getLng()));
            }
        }
        return SphericalUtil.computeLength(points);
    }

    private List<Long> calcApproximateDistance(List<RoadEventPoint> tripPoints, List<IndexingLatLng> latLngImportantPoints) {
        int pointsCount = latLngImportantPoints.size() - 1;
        List<Long> approximateDistance = new ArrayList<>(pointsCount);

        for (int i = 0; i < pointsCount; ++i) {
            RoadEventPoint pointA = tripPoints.get(latLngImportantPoints.get(i).getIndex());
            RoadEventPoint pointB = tripPoints.get(latLngImportantPoints.get(i + 1).getIndex());
            // Integer division drops milliseconds; a zero or negative span makes the speed
            // estimate zero or below for non-negative speeds, so any positive straight-line
            // distance wins.
            long spentTimeInSec = (pointB.getTimeInMilisec() - pointA.getTimeInMilisec()) / 1000;

            if (spentTimeInSec <= 0) {
                L.e("error spentTimeInSec = " + spentTimeInSec);
            }

            double avgSpeed = 0.0d;
            // When point A has no positive speed, B's speed is used alone if it is higher instead
            // of averaging with zero; 0 and 12 m/s give 12, not 6.
            if (pointA.getSpeedMetersPerSec() <= 0.0d) {
                avgSpeed = Math.max(pointB.getSpeedMetersPerSec(), pointA.getSpeedMetersPerSec());
            } else {
                avgSpeed = (pointB.getSpeedMetersPerSec() + pointA.getSpeedMetersPerSec()) / 2.0d;
            }
            double distanceForTimeBetweenPoint = avgSpeed * spentTimeInSec;

            com.google.android.gms.maps.model.LatLng oneLatLng = new com.google.android.gms.maps.model.LatLng(pointA.getLat(), pointA.getLng());
            com.google.android.gms.maps.model.LatLng secondLatLng = new com.google.android.gms.maps.model.LatLng(pointB.getLat(), pointB.getLng());
            double computeDistanceBetween = SphericalUtil.computeDistanceBetween(oneLatLng, secondLatLng);

            if (computeDistanceBetween > distanceForTimeBetweenPoint) {
                // The result is truncated to whole metres by the long cast, as is the speed-based
                // branch below.
                approximateDistance.add(Long.valueOf((long) (computeDistanceBetween * COORD_DISTANCE_ADDITIONAL_KOOF)));
            } else {
                approximateDistance.add(Long.valueOf((long) distanceForTimeBetweenPoint));
            }
        }

        return approximateDistance;
    }

    /**
     * Sends one Directions request per inner list of library points, converted to the client's
     * LatLng, and collects the first route of each. Zero-result lists are skipped, a
     * SecondRetryLaterException resends the same list after a pause, and any other exception
     * leaves the method.
     */
    private List<DirectionsRoute> getResponseListByDirectionApi2(ArrayList<ArrayList<com.elnonex.postprocess.gen.LatLng>> latLngImportantPoints2Dim)
            throws Exception {
        List<DirectionsRoute> responseList = new ArrayList<>(MAX_REQUEST_COUNT);
        int i = 0;
        while (i < latLngImportantPoints2Dim.size()) {
            ArrayList<com.elnonex.postprocess.gen.LatLng> latLngImportantPoints = latLngImportantPoints2Dim.get(i);
            List<LatLng> points = new ArrayList<LatLng>();
            for(com.elnonex.postprocess.gen.LatLng p: latLngImportantPoints){
                points.add(new LatLng(p.getLat(), p.getLng()));
            }
            try {
                DirectionsRoute responseOneRequest = getPointsByDirectionApi(points);
                responseList.add(responseOneRequest);
                i++;
            } catch (NoResultException e) {
                /*Zero result just ignore, maybe next request will be successful*/
                i++;
            } catch (SecondRetryLaterException e) {
                /*short sleep before repeating the same request*/
                Thread.sleep(SLEEP_BEFORE_RETRY_TIME_MILISEC, 0);
            }
        }
        return responseList;
    }


    /**
     * Same batch loop as getResponseListByDirectionApi2, for points already in the client's LatLng
     * type.
     */
    private List<DirectionsRoute> getResponseListByDirectionApi(List<List<LatLng>> latLngRequests)
            throws Exception {
        List<DirectionsRoute> responseList = new ArrayList<>(MAX_REQUEST_COUNT);
        int i = 0;
        while (i < latLngRequests.size()) {
            List<LatLng> latLngImportantPoints = latLngRequests.get(i);
            try {
                DirectionsRoute responseOneRequest = getPointsByDirectionApi(latLngImportantPoints);
                responseList.add(responseOneRequest);
                i++;
            } catch (NoResultException e) {
                /*Zero result just ignore, maybe next request will be successful*/
                i++;
            } catch (SecondRetryLaterException e) {
                /*short sleep before repeating the same request*/
                Thread.sleep(SLEEP_BEFORE_RETRY_TIME_MILISEC, 0);
            }
        }

        return responseList;
    }

    @SuppressWarnings("unused")
    private List<SnappedPoint[]> getResponseListByRoadsApi(List<List<LatLng>> latLngRequests)
            throws Exception {
        List<SnappedPoint[]> responseList = new ArrayList<SnappedPoint[]>(MAX_REQUEST_COUNT);
        int i = 0;
        while (i < latLngRequests.size()) {
            List<LatLng> latLngImportantPoints = latLngRequests.get(i);
            try {
                SnappedPoint[] responseOneRequest = getPointsByRoasdApi(latLngImportantPoints);
                responseList.add(responseOneRequest);
                i++;
            } catch (NoResultException e) {
                /*Zero result just ignore, maybe next request will be successful*/
                i++;
            } catch (SecondRetryLaterException e) {
                /*short sleep before repeating the same request*/
                Thread.sleep(SLEEP_BEFORE_RETRY_TIME_MILISEC, 0);
            }
        }

        return responseList;
    }

    /**
     * Merges batch routes into one Direction: leg distances and durations are summed, each leg
     * gets a turn score, and the overview polylines are chained in order. Returns null for an
     * empty list; the start address comes from the first leg of the first route and the end
     * address from the last leg of the last route.
     */
    private DirectionRequestResult getResultDirectionByDirection(List<DirectionsRoute> responseList) {
        Direction direction = null;
        int reqResponseListSize = responseList.size();
        if (reqResponseListSize != 0) {
            double totalDistance = 0.0;
            double cumulativeDuration = 0.0;
            List<Long> legsDistance = new ArrayList<>();
            List<Double> legsTurns = new ArrayList<>();

            List<Pair<Double, Double>> allPoints = new ArrayList<Pair<Double, Double>>();
            for (int i = 0; i < reqResponseListSize; i++) {
                DirectionsRoute directionApiResponse = responseList.get(i);
                DirectionsLeg[] legs = directionApiResponse.legs;
                for (int k = 0; k < legs.length; ++k) {
                    DirectionsLeg oneLegInfo = legs[k];
                    // legsDistance keeps one entry per leg across every batch in order, which is
                    // what the refinement steps compare leg by leg.
                    legsDistance.add(oneLegInfo.distance.inMeters);
                    totalDistance += oneLegInfo.distance.inMeters;
                    cumulativeDuration += oneLegInfo.duration.inSeconds;

                    // A leg's turn score sums getDirectionStepScore over each step and over each
                    // nested step one level down.
                    double legTurns = 0;
                    for (DirectionsStep step : oneLegInfo.steps) {
                        legTurns += getDirectionStepScore(step);
                        if (step.steps != null && step.steps.length > 0) {
                            for(DirectionsStep innerStep : step.steps) {
                                legTurns += getDirectionStepScore(innerStep);

                            }
                        }
                    }
                    legsTurns.add(legTurns);
                }

                String encodedPoints = directionApiResponse.overviewPolyline.getEncodedPath();
                List<Pair<Double, Double>> points = decodePolyline(encodedPoints);
                // Batches overlap by one point, so each later polyline drops its first point,
                // which lies at the previous batch's end.
                if (i > 0) {
                    points.remove(0);
                }

                allPoints.addAll(points);
            }
            String startAddress = responseList.get(0).legs[0].startAddress;
            // The last leg of the last route supplies the end address, whatever the number of
            // batches.
            String endAddress = responseList.get(reqResponseListSize - 1).legs[responseList.get(reqResponseListSize - 1).legs.length - 1].endAddress;

            direction = new Direction(startAddress, endAddress, totalDistance, (int) cumulativeDuration, allPoints);
            return new DirectionRequestResult(direction, legsDistance, legsTurns);
        }
        return null;
    }

    /**
     * Keywords searched case-insensitively in step instructions, each with the weight it adds.
     * Patterns are not exclusive, so 'Make a U-turn' matches both turn and u-turn for 3.0, and
     * 'Turn sharp left' scores 1.0 + 1.7 = 2.7.
     */
    private static final Map<Pattern, Double> TURN_PATTERNS;
    static {
        TURN_PATTERNS = new HashMap<Pattern, Double>() {{
            put(Pattern.compile("turn", Pattern.CASE_INSENSITIVE),      1.0);
            put(Pattern.compile("u-turn",Pattern.CASE_INSENSITIVE),     2.0);
            put(Pattern.compile("slight", Pattern.CASE_INSENSITIVE),    0.6);
            put(Pattern.compile("ramp", Pattern.CASE_INSENSITIVE),      0.7);
            put(Pattern.compile("exit", Pattern.CASE_INSENSITIVE),      0.8);
            put(Pattern.compile("sharp", Pattern.CASE_INSENSITIVE),     1.7);
        }};
    }

    /**
     * Adds the weight of each pattern found anywhere in the step's HTML instructions, each pattern
     * counted once however often it occurs; null or empty text scores 0. 'Take the exit onto the
     * ramp' scores 0.8 + 0.7 = 1.5.
     */
    private double getDirectionStepScore(DirectionsStep step) {
        if (step.htmlInstructions == null || step.htmlInstructions.isEmpty())
            return 0;

        double score = 0;
        for(Map.Entry<Pattern, Double> p : TURN_PATTERNS.entrySet()) {
            if (p.getKey().matcher(step.htmlInstructions).find())
                score += p.getValue();
        }
        return score;
    }

    /**
     * Merges road-snapping batches: distance is the great-circle length of each batch's snapped
     * points, and duration adds a flat 20 per batch. Addresses come from geocoding the place ids
     * of the first and last snapped points, and a failed lookup leaves that address null.
     */
    private Direction getResultDirectionByRoads(List<SnappedPoint[]> responseList) {
        Direction direction = null;
        int reqResponseListSize = responseList.size();
        if (reqResponseListSize != 0) {
            double totalDistance = 0.0;
            double cumulativeDuration = 0.0;

            List<Pair<Double, Double>> allPoints = new ArrayList<Pair<Double, Double>>();
            for (int i = 0; i < reqResponseListSize; i++) {
                SnappedPoint[] directionApiSnappedPoints = responseList.get(i);
                List<com.google.android.gms.maps.model.LatLng> latLngPoints = new ArrayList<com.google.android.gms.maps.model.LatLng>(directionApiSnappedPoints.length);
                for (int k = 0; k < directionApiSnappedPoints.length; k++) {
                    SnappedPoint onroadPoint = directionApiSnappedPoints[k];
                    latLngPoints.add(new com.google.android.gms.maps.model.LatLng(onroadPoint.location.lat, onroadPoint.location.lng));
                }
                double distanceInRequest = SphericalUtil.computeLength(latLngPoints);
                totalDistance += distanceInRequest;
                cumulativeDuration += 20;
                List<Pair<Double, Double>> points = new ArrayList<Pair<Double, Double>>(latLngPoints.size());
                for (int h = 0; h < latLngPoints.size(); h++) {
                    com.google.android.gms.maps.model.LatLng googlePolylineLatLngPoint = latLngPoints.get(h);
                    points.add(new Pair<>(googlePolylineLatLngPoint.latitude, googlePolylineLatLngPoint.longitude));
                }

                // Batches overlap by one point, so the first snapped point of each later batch is
                // dropped.
                if (i > 0) {
                    points.remove(0);
                }

                allPoints.addAll(points);
            }
            String startAddress = null;
            try {
                GeocodingResult geocodeSnappedPoint = geocodeSnappedPoint(mGeoApiContext, responseList.get(0)[0]);
                startAddress = geocodeSnappedPoint.formattedAddress;
            } catch (Exception e) {
                e.printStackTrace();
            }


            String endAddress = null;
            try {
                GeocodingResult geocodeSnappedPoint = geocodeSnappedPoint(mGeoApiContext, responseList.get(reqResponseListSize - 1)[responseList.get(reqResponseListSize - 1).length - 1]);
                endAddress = geocodeSnappedPoint.formattedAddress;
            } catch (Exception e) {
                e.printStackTrace();
            }

            direction = new Direction(startAddress, endAddress, totalDistance, (int) cumulativeDuration, allPoints);
            return direction;
        }
        return null;
    }

    /**
     * Looks up a snapped point by its place id and returns the first geocoding result, or null
     * when the result array is empty.
     */
    private GeocodingResult geocodeSnappedPoint(GeoApiContext mGeoApiContext, SnappedPoint snappedPoint) throws Exception {
        GeocodingResult geocodeResult = null;
        GeocodingResult[] geocodeResultArray = GeocodingApi.newRequest(mGeoApiContext)
                .place(snappedPoint.placeId)
                .await();

        if (geocodeResultArray.length > 0) {
            return geocodeResultArray[0];
        }
        return geocodeResult;

    }

    /**
     * Cuts the points into at most maxRequestCount windows of up to maxPointsPerRequest, each
     * starting on the last point of the previous window so the chained routes stay connected. 25
     * points with 10 per request give windows 0-9, 9-18 and 18-24, while points past the last
     * allowed window are not sent; an empty input gives an empty list.
     */
    private List<List<LatLng>> splitSpanningPoints(List<? extends LatLng> latLngImportantPoints,
                                                   int maxPointsPerRequest, int maxRequestCount) {
        List<List<LatLng>> latLngListRequests = new LinkedList<>();
        int importantPointsSize = latLngImportantPoints.size();
        int fromIndex = 0;
        int toIndex = 0;
        for (int i = 0; i < maxRequestCount && toIndex < importantPointsSize; ++i) {
            List<LatLng> latLngImportantPointsSublist = new ArrayList<>(maxPointsPerRequest);
            fromIndex = i * (maxPointsPerRequest - 1);
            toIndex = fromIndex + maxPointsPerRequest;
            if (toIndex > importantPointsSize) {
                toIndex = importantPointsSize;
            }
            latLngImportantPointsSublist.addAll(latLngImportantPoints.subList(fromIndex, toIndex));
            latLngListRequests.add(latLngImportantPointsSublist);
        }

        return latLngListRequests;
    }

    @SuppressWarnings("unused")
    private Pair<Direction, List<Leg>> getDirectionAndLegsStub(List<LatLng> points) {
        if (points == null) {
            return null;
        }

        String startAddress = "";
        String endAddress = "";
        List<Pair<Double, Double>> googlePoints = new ArrayList<Pair<Double, Double>>(points.size());
        for (LatLng latLng : points) {
            googlePoints.add(new Pair<>(latLng.lat, latLng.lng));
        }

        double distance = 0.0;
        int duration = 0;

        Direction direction = new Direction(startAddress, endAddress, distance, duration, googlePoints);

        return new Pair<Direction, List<Leg>>(direction, null);
    }

    /**
     * Converts one client-library route into a Direction and its Leg list, summing leg distances
     * and durations; a route whose legs array is null yields null.
     */
    private Pair<Direction, List<Leg>> getResultDirection(DirectionsRoute directionApiResult) {
        Direction direction = null;

        DirectionsLeg[] legs = directionApiResult.legs;
        if (legs == null)
            return null;

        List<Leg> resultLegs = new ArrayList<Leg>();
        String startAddress = legs[0].startAddress;
        String endAddress = legs[legs.length - 1].endAddress;
        double totalDistance = 0.0;
        double cumulativeDuration = 0.0;

        for (int i = 0; i < legs.length; i++) {
            DirectionsLeg oneLegInfo = legs[i];

            Double distance = (double)oneLegInfo.distance.inMeters;
            Double duration = (double)oneLegInfo.duration.inSeconds;
            totalDistance += distance;
            cumulativeDuration += duration;

            Double startLat = oneLegInfo.startLocation.lat;
            Double startLng = oneLegInfo.startLocation.lng;
            Double endLat = oneLegInfo.endLocation.lat;
            Double endLng = oneLegInfo.endLocation.lng;

            Leg leg = new Leg(
                    new com.google.android.gms.maps.model.LatLng(startLat, startLng),
                    new com.google.android.gms.maps.model.LatLng(endLat, endLng),
                    distance, duration
            );
            resultLegs.add(leg);
        }

        String encodedPoints = directionApiResult.overviewPolyline.getEncodedPath();
        List<Pair<Double, Double>> points = decodePolyline(encodedPoints);

        direction = new Direction(startAddress, endAddress, totalDistance, (int) cumulativeDuration, points);

        return new Pair<Direction, List<Leg>>(direction, resultLegs);
    }

    /**
     * Requests a driving route through 2 to 10 points; the inner points are used as waypoints.
     */
    public DirectionsRoute getPointsByDirectionApi(@NonNull List<LatLng> points) throws Exception {
        if (points == null || points.size() < 2) {
            throw new InvalidParameterException("Too little points");
        }

        if (points.size() > MAX_POINTS_PER_REQUEST) {
            throw new InvalidParameterException("Too many points");
        }

        DirectionsRoute result = null;
        // The inner points become waypoints through toUrlValue; 10 points give 8, exactly
        // MAX_WAYPOINTS, so within the size check above the cap never cuts a point.
        String[] waypoints = new String[Math.min(points.size() - 2, MAX_WAYPOINTS)];
        for (int i = 0; i < waypoints.length; i++) {
            waypoints[i] = (points.get(i + 1).toUrlValue());
        }

        try {
            // Only the first returned route is kept; alternatives are off, so one route is
            // expected.
            result = DirectionsApi.newRequest(mGeoApiContext)
                    .destination(points.get(points.size() - 1))
                    .origin(points.get(0))
                    .mode(TravelMode.DRIVING)
                    .alternatives(false)
                    .units(Unit.METRIC)
                    .waypoints(waypoints)
                    .await()[0];
        } catch (ZeroResultsException e) {
            throw new NoResultException();
        } catch (OverDailyLimitException e) {
            throw new DailyRetryLaterException();
        } catch (OverQueryLimitException e) {
            // An over-query-limit with exactly the daily-quota message becomes
            // DailyRetryLaterException; any other message means a short wait and a resend by the
            // batch loops.
            String message = e.getMessage();
            if (message != null && DAILY_QUOTA_EXPIRED_TEST.contentEquals(message)) {
                throw new DailyRetryLaterException();
            }
            throw new SecondRetryLaterException();
        } catch (IOException e) {
            // Network failures map to RetryLaterException.
            throw new RetryLaterException();
        }

        return result;
    }


    /**
     * Asks for transit routes with alternatives on and returns every route; errors map to the same
     * exceptions as getPointsByDirectionApi.
     */
    public DirectionsRoute[] getPublicTransportionRoutes(@NonNull LatLng origin, @NonNull LatLng destination) throws Exception {
        DirectionsRoute[] result = null;
        try {
            result = DirectionsApi.newRequest(mGeoApiContext)
                    .destination(destination)
                    .origin(origin)
                    .mode(TravelMode.TRANSIT)
                    .alternatives(true)
                    .units(Unit.METRIC)
                    .await();
        } catch (ZeroResultsException e) {
            throw new NoResultException();
        } catch (OverDailyLimitException e) {
            throw new DailyRetryLaterException();
        } catch (OverQueryLimitException e) {
            String message = e.getMessage();
            if (message != null && DAILY_QUOTA_EXPIRED_TEST.contentEquals(message)) {
                throw new DailyRetryLaterException();
            }
            throw new SecondRetryLaterException();
        } catch (IOException e) {
            throw new RetryLaterException();
        }

        return result;
    }

    /**
     * Snaps 2 to 10 points to roads with interpolation on; unlike the directions call, every
     * over-query-limit becomes SecondRetryLaterException.
     */
    private SnappedPoint[] getPointsByRoasdApi(@NonNull List<LatLng> points) throws Exception {
        if (points == null || points.size() < 2) {
            throw new InvalidParameterException("Too little points");
        }

        if (points.size() > MAX_POINTS_PER_REQUEST) {
            throw new InvalidParameterException("Too many points");
        }

        SnappedPoint[] result = null;
        try {
            LatLng[] latLngArray = new LatLng[points.size()];
            points.toArray(latLngArray);
            result = RoadsApi.snapToRoads(mGeoApiContext, true, latLngArray).await();

        } catch (ZeroResultsException e) {
            throw new NoResultException();
        } catch (OverDailyLimitException e) {
            throw new DailyRetryLaterException();
        } catch (OverQueryLimitException e) {
            throw new SecondRetryLaterException();
        } catch (IOException e) {
            throw new RetryLaterException();
        }

        return result;
    }

    /**
     * Distance in metres between two map points, computed by android.location.Location.distanceTo.
     */
    public static float getDistanceTo(final com.google.android.gms.maps.model.LatLng start, final com.google.android.gms.maps.model.LatLng end) {
        final Location startLoc = new Location("");
        startLoc.setLatitude(start.latitude);
        startLoc.setLongitude(start.longitude);
        final Location endLoc = new Location("");
        endLoc.setLatitude(end.latitude);
        endLoc.setLongitude(end.longitude);
        return startLoc.distanceTo(endLoc);
    }

    // Returns a nested value inside a Json object returned from the Google API
    @SuppressWarnings("unchecked")
    private Object path(Map<String, Object> json, List<String> path) {
        Object result = null;
        for (int i = 0; i < path.size(); i++) {
            result = json.get(path.get(i));
            if (i == path.size() - 1) {
                break;
            }
            json = (Map<String, Object>) result;
        }
        return result;
    }

    /**
     * Six decimals with Locale.US, so no comma decimal separator can appear inside the lat,lng
     * pair.
     */
    private String formatPair(final Pair<Double, Double> val) {
        return String.format(Locale.US, "%.6f,%.6f", val.first, val.second);
    }

    /**
     * Blocking GET: a non-2xx status closes the body and throws IOException naming the code and
     * URL; otherwise the whole body is read as a string.
     */
    private String fetch(final String url) throws IOException {
        final Request request = new Request.Builder().url(url).build();
        final Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException(String.format("HTTP code: %d for %s", response.code(), url));
        } else {
            return response.body().string();
        }
    }

    private static final String GEOCODE_URL_BASE = "https://maps.googleapis.com/maps/api/geocode/json?";

    private static final String TIMEZONE_URL_BASE = "https://maps.googleapis.com/maps/api/timezone/json?";

    private static final String DIRECTIONS_URL_BASE = "https://maps.googleapis.com/maps/api/directions/json?";

    /**
     * Decodes the Encoded Polyline Algorithm Format: each coordinate is a signed delta stored in
     * 5-bit chunks offset by 63, where the 0x20 bit means more chunks follow, and the result is
     * scaled by 1e5. A raw value of 5 has bit 0 set, so it decodes to ~(5 >> 1) = -3, a delta of
     * -0.00003 degrees.
     */
    public static List<Pair<Double, Double>> decodePolyline(String encoded) {

        List<Pair<Double, Double>> poly = new ArrayList<Pair<Double, Double>>();
        // lat and lng accumulate across points, because every point after the first is stored as
        // an offset from the previous one.
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 32);
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 32);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            double latitude = lat / 100000d;
            double longitude = lng / 100000d;
            Pair<Double, Double> point = new Pair<>(latitude, longitude);
            poly.add(point);
        }
        return poly;
    }

    /**
     * Route result passed between the services and the update job: addresses, distance, duration,
     * polyline points and important-point indices. writeObject and readObject write the points as
     * raw doubles instead of relying on default serialization.
     */
    public static class Direction implements Serializable {
        public String startAddress;
        public String endAddress;
        /**
         * Metres when built from Directions data, since leg distances are summed in metres.
         */
        public double distance;
        /**
         * Not written by writeObject, so it is 0 after deserialization.
         */
        public double calculatedDistance;
        public int duration;
        public List<Pair<Double, Double>> points;
        /**
         * Indices of important trip points; the five-argument constructor sets a new empty list.
         */
        public List<Long> importants = new ArrayList<>();

        public Direction(String startAddress, String endAddress, double distance, int duration,
                         List<Pair<Double, Double>> points, List<Long> importants) {
            super();
            this.startAddress = startAddress;
            this.endAddress = endAddress;
            this.distance = distance;
            this.duration = duration;
            this.points = points;
            this.importants = importants;
        }

        public Direction(String startAddress, String endAddress, double distance, int duration, List<Pair<Double, Double>> points) {
            this (startAddress, endAddress, distance, duration, points, new ArrayList<Long>());
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Direction{");
            sb.append("startAddress='").append(startAddress).append('\'');
            sb.append(", endAddress='").append(endAddress).append('\'');
            sb.append(", distance=").append(distance);
            sb.append(", duration=").append(duration);
            sb.append(", points=").append(points);
            sb.append(", importants=").append(importants);
            sb.append('}');
            return sb.toString();
        }

        /**
         * Checked against the stream's class version on reading, so a change to the written layout
         * needs a new value.
         */
        private static final long serialVersionUID = 4L;

        /**
         * Field order here must match readObject exactly: points go out as a count followed by lat
         * and lng doubles, then importants as a count followed by longs. A null points or
         * importants list throws NullPointerException.
         */
        private void writeObject(ObjectOutputStream oos) throws IOException{
            oos.writeObject(startAddress);
            oos.writeObject(endAddress);
            oos.writeDouble(distance);
            oos.writeInt(duration);
            oos.writeInt(points.size());
            for(Pair<Double, Double> point : points){
                oos.writeDouble(point.first);
                oos.writeDouble(point.second);
            }
            oos.writeInt(importants.size());
            for(Long point : importants){
                oos.writeLong(point);
            }
        }

        @SuppressWarnings("unchecked")
        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException{
            startAddress = (String) ois.readObject();
            endAddress = (String) ois.readObject();
            distance = ois.readDouble();
            duration = ois.readInt();
            int count = ois.readInt();
            points = new ArrayList<>(count);
            for(int i = 0; i< count; i++){
                // Java evaluates arguments left to right, so the first double read becomes the
                // latitude, as it was written.
                points.add(new Pair<Double, Double>(ois.readDouble(), ois.readDouble()));
            }
            count = ois.readInt();
            importants = new ArrayList<>(count);
            for(int i = 0; i< count; i++){
                importants.add(ois.readLong());
            }
        }
    }

    /**
     * One leg of a routed trip, with its start and end points and the distance and duration taken
     * from the service response or JSON.
     */
    public static class Leg {
        public final com.google.android.gms.maps.model.LatLng start;
        public final com.google.android.gms.maps.model.LatLng end;
        public final double distance;
        public final double duration;

        public Leg(final com.google.android.gms.maps.model.LatLng start, final com.google.android.gms.maps.model.LatLng end, final double distance, final double duration) {
            this.start = start;
            this.end = end;
            this.distance = distance;
            this.duration = duration;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Leg{");
            sb.append("start=").append(start);
            sb.append(", end=").append(end);
            sb.append(", distance=").append(distance);
            sb.append(", duration=").append(duration);
            sb.append('}');
            return sb.toString();
        }
    }
}
